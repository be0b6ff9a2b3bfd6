// Stand-in for AwesomeDialog, which no registry serves: its success dialog with one button, written
// from this program's calls.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.content.Context;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a;

public class d extends Base<d> {
    public d(Context context) {
        super(context);
    }

    /** The button's text. */
    public d s(String text) {
        positiveText = text;
        return this;
    }

    /** The button's colour (a colour resource). */
    public d u(int colorRes) {
        positiveColor = colorRes;
        return this;
    }

    /** The button's text colour (a colour resource). */
    public d t(int colorRes) {
        positiveTextColor = colorRes;
        return this;
    }

    /** What the button runs. */
    public d r(a action) {
        positiveAction = action;
        return this;
    }
}
