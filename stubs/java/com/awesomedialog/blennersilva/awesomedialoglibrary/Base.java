// Stand-in for AwesomeDialog, which no registry serves: what its error (b), info (c) and success (d)
// dialogs share, written from this program's calls. A platform AlertDialog under a coloured header
// with the tinted icon and the title; its buttons take the given colours and run the given closures.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a;

@SuppressWarnings("unchecked")
public abstract class Base<T extends Base<T>> {
    final Context context;
    private String title = "";
    private String message = "";
    private int headerColor;
    private int icon;
    private int iconTint;
    private boolean cancelable = true;
    String positiveText;
    int positiveColor;
    int positiveTextColor;
    a positiveAction;
    String negativeText;
    int negativeColor;
    int negativeTextColor;
    a negativeAction;

    Base(Context context) {
        this.context = context;
    }

    /** The title. */
    public T m(String title) {
        this.title = title;
        return (T) this;
    }

    /** The message. */
    public T k(String message) {
        this.message = message;
        return (T) this;
    }

    /** The header's colour (a colour resource). */
    public T h(int colorRes) {
        headerColor = colorRes;
        return (T) this;
    }

    /** The icon (a drawable resource) and its tint (a colour resource). */
    public T j(int drawableRes, int tintRes) {
        icon = drawableRes;
        iconTint = tintRes;
        return (T) this;
    }

    /** Whether the back key or a touch outside closes the dialog. */
    public T g(boolean cancelable) {
        this.cancelable = cancelable;
        return (T) this;
    }

    /** Shows the dialog. */
    public void n() {
        LinearLayout header = new LinearLayout(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad);
        if (headerColor != 0) {
            header.setBackgroundColor(ContextCompat.getColor(context, headerColor));
        }
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTextColor(headerColor != 0 ? Color.WHITE : Color.BLACK);
        titleView.setCompoundDrawablePadding(pad / 2);
        if (icon != 0) {
            Drawable drawable = ContextCompat.getDrawable(context, icon).mutate();
            if (iconTint != 0) {
                drawable.setTint(ContextCompat.getColor(context, iconTint));
            }
            titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        header.addView(titleView);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCustomTitle(header)
                .setMessage(message)
                .setCancelable(cancelable);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (dialog, which) -> run(positiveAction));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (dialog, which) -> run(negativeAction));
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        paint(dialog.getButton(DialogInterface.BUTTON_POSITIVE), positiveColor, positiveTextColor);
        paint(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), negativeColor, negativeTextColor);
    }

    private void paint(Button button, int colorRes, int textColorRes) {
        if (button == null || colorRes == 0) {
            return;
        }
        button.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        button.setTextColor(textColorRes != 0 ? ContextCompat.getColor(context, textColorRes) : Color.WHITE);
    }

    private static void run(a action) {
        if (action != null) {
            action.a();
        }
    }
}
