/*
 * Builds the launcher, prints each list entry with its class name, and checks that the launcher
 * leaves itself out, shows the About screen under its title string, and lists the radio screen.
 * Clicking the About entry must start that screen; the screen is then built from the recorded
 * intent, and its home item must be handled and start the launcher again.
 */
package net.mivorio.dev278432.app406510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The start: the launcher lists the app's screens (run alone, it prints them), opens one, and Up comes back. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheScreensOpensOneAndUpComesBack() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(list.getAdapter().getItem(i) + "  (" + launcher.classNames.get(i) + ")");
        }
        assertFalse(launcher.classNames.contains(Activity000.class.getName()));
        int about = launcher.classNames.indexOf(About40683.class.getName());
        assertEquals(launcher.getString(R.string.About40683_activity_title), list.getAdapter().getItem(about).toString());
        assertTrue(launcher.classNames.contains(Radio112699.class.getName()));

        // The position and id passed are both the About entry's index.
        list.performItemClick(null, about, about);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(About40683.class.getName(), opened.getComponent().getClassName());
        // Robolectric only records started activities, so the screen is built from the recorded
        // intent.
        About40683 screen = Robolectric.buildActivity(About40683.class, opened).setup().get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
