/*
 * Checks the launcher home page by clicking every child of its button list and recording the class
 * each click starts. The expected result is the eight screens in SCREENS, in that order.
 */
package com.nornenix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NPHomePageTest {
    /** The screens that the launcher offers, in its order. */
    private static final List<String> SCREENS = Arrays.asList(
            "com.nornenix.NPUtilityCategory",
            "com.nornenix.FinoMATM",
            "com.nornenix.NPReportList",
            "com.nornenix.NPEditeProfile",
            "com.solritra.nppmoneytransfer.NPPMTSend",
            "com.selsatix.FancyNumber",
            "com.selsatix.FancyNumberReport",
            "com.solritra.ntdmoneytransfer.NTDMTSend");

    @Test
    public void listsOneButtonPerScreenAndEachOpensIt() {
        NPHomePage home = Robolectric.buildActivity(NPHomePage.class).setup().get();
        ViewGroup content = home.findViewById(android.R.id.content);
        // The button list is the first child of the content view's first child, so a layout change
        // there breaks this lookup.
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is paired with
            // its own start.
            opened.add(shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(SCREENS, opened);
    }
}
