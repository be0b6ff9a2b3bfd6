// Stand-in for DxLoadingButton, which no registry serves: a button that shows loading, success and
// failure on its label, written from this program's calls.
package com.dx.dxloadingbutton.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoadingButton extends Button {
    private CharSequence label;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts loading: the button waits, disabled. */
    public void startLoading() {
        setEnabled(false);
        setText(label() + " …");
    }

    /** Loading succeeded: the button shows it, still disabled until reset. */
    public void loadingSuccessful() {
        setText("✓ " + label());
    }

    /** Loading failed: the button shows it and can be pressed again. */
    public void loadingFailed() {
        setText("✗ " + label());
        setEnabled(true);
    }

    /** Back to the button as it was. */
    public void reset() {
        setText(label());
        setEnabled(true);
    }

    private CharSequence label() {
        if (label == null) {
            label = getText();
        }
        return label;
    }
}
