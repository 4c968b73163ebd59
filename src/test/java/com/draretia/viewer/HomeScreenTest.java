/*
 * Checks under Robolectric that MainActivity opens on a home screen with a drawable icon, no
 * action bar, and visible name, Settings and connect-panel labels while Cancel stays hidden. find,
 * the depth-first view search behind these checks, is shared with SessionTest.
 */
package com.draretia.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: MainActivity opens on the home screen. Run alone, this is the app's start command.
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    @Test public void homeScreenShowsIconNameSettingsAndConnectPanel() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.findViewById(android.R.id.content);
        // With null text, find returns the first ImageView in depth-first order, so this checks
        // whichever image comes first in the layout.
        ImageView icon = find(root, ImageView.class, null);
        assertNotNull(icon.getDrawable());
        assertNull("the theme has no action bar", activity.getActionBar());
        for (String text : new String[]{"Draretia", "Settings", "Connect to a computer", "Computer ID", "Connect"})
            assertEquals(View.VISIBLE, find(root, TextView.class, text).getVisibility());
        // Cancel is in the tree but GONE on the home screen; find throws NullPointerException here
        // if it is absent.
        assertEquals(View.GONE, find(root, TextView.class, "Cancel").getVisibility());
    }

    /** The first view of that class under root, with that text when text isn't null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // The parent is tested before its children, so an outer match wins. With non-null text the
        // cast to TextView throws ClassCastException for a type that isn't a TextView.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup group)
            for (int index = 0; index < group.getChildCount(); ++index) {
                T found = find(group.getChildAt(index), type, text);
                if (found != null) return found;
            }
        // A null result fails callers that dereference it, such as those asserting visibility.
        return null;
    }
}
