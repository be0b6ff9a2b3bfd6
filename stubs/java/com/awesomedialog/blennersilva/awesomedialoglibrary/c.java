// Stand-in for AwesomeDialog, which no registry serves: the info dialog under the member names its
// callers use (title, message, icon on a coloured circle, coloured Yes/No buttons that run closures).
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.widget.Button;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a;

public class c {
    private final Context context;
    private final AlertDialog.Builder builder;
    private int circleColor, iconRes, iconColor, positiveColor, positiveTextColor, negativeColor, negativeTextColor;
    private String positiveText, negativeText;
    private a positive, negative;

    public c(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
    }

    /** The title. */
    public c m(String title) { builder.setTitle(title); return this; }

    /** The message. */
    public c k(String message) { builder.setMessage(message); return this; }

    /** The colour (resource) of the circle behind the icon. */
    public c h(int colorRes) { circleColor = colorRes; return this; }

    /** The icon (drawable resource) and its colour (resource). */
    public c j(int drawableRes, int colorRes) { iconRes = drawableRes; iconColor = colorRes; return this; }

    /** Whether back or a touch outside closes the dialog. */
    public c g(boolean cancelable) { builder.setCancelable(cancelable); return this; }

    /** The positive button's text, its colour and text colour (resources), and its closure. */
    public c u(String text) { positiveText = text; return this; }
    public c w(int colorRes) { positiveColor = colorRes; return this; }
    public c v(int colorRes) { positiveTextColor = colorRes; return this; }
    public c t(a closure) { positive = closure; return this; }

    /** The negative button's text, its colour and text colour (resources), and its closure. */
    public c q(String text) { negativeText = text; return this; }
    public c s(int colorRes) { negativeColor = colorRes; return this; }
    public c r(int colorRes) { negativeTextColor = colorRes; return this; }
    public c p(a closure) { negative = closure; return this; }

    /** Shows the dialog; a button closes it and runs its closure. */
    public c n() {
        if (iconRes != 0) {
            Drawable icon = context.getDrawable(iconRes).mutate();
            if (iconColor != 0) icon.setTint(context.getColor(iconColor));
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(circleColor != 0 ? context.getColor(circleColor) : 0);
            LayerDrawable layers = new LayerDrawable(new Drawable[] {circle, icon});
            layers.setLayerInset(1, 12, 12, 12, 12);
            builder.setIcon(layers);
        }
        if (positiveText != null) builder.setPositiveButton(positiveText, (d, w) -> { if (positive != null) positive.a(); });
        if (negativeText != null) builder.setNegativeButton(negativeText, (d, w) -> { if (negative != null) negative.a(); });
        AlertDialog dialog = builder.show();
        colour(dialog.getButton(AlertDialog.BUTTON_POSITIVE), positiveColor, positiveTextColor);
        colour(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), negativeColor, negativeTextColor);
        return this;
    }

    private void colour(Button button, int colorRes, int textColorRes) {
        if (button == null) return;
        if (colorRes != 0) button.setBackgroundColor(context.getColor(colorRes));
        if (textColorRes != 0) button.setTextColor(context.getColor(textColorRes));
    }
}
