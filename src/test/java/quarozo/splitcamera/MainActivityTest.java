/*
 * Starts MainActivity under Robolectric and checks that its list holds the nine mode labels and
 * that tapping a row starts the activity at that index in MODES.
 */
package quarozo.splitcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheNineModesAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the only child of android.R.id.content because onCreate hands it to
        // setContentView.
        ListView modes = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(9, modes.getCount());
        assertEquals("Split", modes.getItemAtPosition(0));
        assertEquals("Star", modes.getItemAtPosition(8));

        // getNextStartedActivity returns started intents one at a time, so each tap is checked
        // before the next.
        shadowOf(modes).performItemClick(1);
        assertEquals(HeartActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        shadowOf(modes).performItemClick(0);
        assertEquals(CameraActivity.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
