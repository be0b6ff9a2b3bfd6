// Stand-in for BottomDialogs, which no registry serves: a dialog at the bottom of the screen with a
// title, an icon and a custom view, written from this program's calls.
package com.github.javiersantos.bottomdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class BottomDialog {
    private final AlertDialog dialog;
    private final View view;

    BottomDialog(Builder builder) {
        view = builder.view;
        dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setIcon(builder.icon)
                .setCancelable(builder.cancelable)
                .create();
    }

    /** Shows the dialog. The custom view leaves a dialog it was shown in before. */
    public void show() {
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            dialog.setView(view);
        }
        dialog.show();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /** Dismisses the dialog. */
    public void dismiss() {
        dialog.dismiss();
    }

    /** Builds a dialog. */
    public static class Builder {
        final Context context;
        String title = "";
        int icon;
        boolean cancelable = true;
        View view;

        public Builder(Context context) {
            this.context = context;
        }

        /** The title. */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /** The icon (a drawable resource). */
        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        /** Whether the back key or a touch outside closes the dialog. */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** The custom view shown under the title. */
        public Builder setCustomView(View view) {
            this.view = view;
            return this;
        }

        public BottomDialog build() {
            return new BottomDialog(this);
        }
    }
}
