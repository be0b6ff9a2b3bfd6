// Stand-in for AwesomeDialog, which no registry serves: its error dialog with one button, written
// from this program's calls.
package com.awesomedialog.blennersilva.awesomedialoglibrary;

import android.content.Context;

import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.a;

public class b extends Base<b> {
    public b(Context context) {
        super(context);
    }

    /** The button's text. */
    public b q(String text) {
        positiveText = text;
        return this;
    }

    /** The button's colour (a colour resource). */
    public b p(int colorRes) {
        positiveColor = colorRes;
        return this;
    }

    /** What the button runs. */
    public b r(a action) {
        positiveAction = action;
        return this;
    }
}
