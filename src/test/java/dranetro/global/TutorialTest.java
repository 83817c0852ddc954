/*
 * Presses the tutorial's Continue button and checks MainActivity's current tab after each press,
 * so MainActivity is started first through App.main.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tutorial's four steps switch the main tabs, then it closes on the first tab. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	@Test
	public void fourStepsSwitchTabsThenClose() throws Exception {
		App.main(null, null);
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		Button next = tutorial.findViewById(R.id.btn_continue);
		// These are the expected tabs after each of the four presses. The fourth press stays on 3
		// and only relabels the button, and a fifth returns to tab 0 and finishes.
		int[] tabs = {1, 2, 3, 3};
		for (int tab : tabs) {
			next.performClick();
			assertEquals(tab, MainActivity.mTabHost.getCurrentTab());
		}
		assertEquals(tutorial.getString(R.string.t_lets_ride), next.getText().toString());
		next.performClick();
		assertEquals(0, MainActivity.mTabHost.getCurrentTab());
		assertTrue(tutorial.isFinishing());
	}
}
