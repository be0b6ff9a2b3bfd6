// Stand-in for AwesomeDialog, which no registry serves: its info dialog with a positive and a
// negative button, written from this program's calls.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.content.Context;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a;

public class c extends Base<c> {
    public c(Context context) {
        super(context);
    }

    /** The positive button's text. */
    public c u(String text) {
        positiveText = text;
        return this;
    }

    /** The positive button's colour (a colour resource). */
    public c w(int colorRes) {
        positiveColor = colorRes;
        return this;
    }

    /** The positive button's text colour (a colour resource). */
    public c v(int colorRes) {
        positiveTextColor = colorRes;
        return this;
    }

    /** What the positive button runs. */
    public c t(a action) {
        positiveAction = action;
        return this;
    }

    /** The negative button's text. */
    public c q(String text) {
        negativeText = text;
        return this;
    }

    /** The negative button's colour (a colour resource). */
    public c s(int colorRes) {
        negativeColor = colorRes;
        return this;
    }

    /** The negative button's text colour (a colour resource). */
    public c r(int colorRes) {
        negativeTextColor = colorRes;
        return this;
    }

    /** What the negative button runs. */
    public c p(a action) {
        negativeAction = action;
        return this;
    }
}
