/*
 * Drives MainActivity's phone buttons and back key on a freshly reset app and checks the intents
 * and toasts they produce. tearDown closes the activity after each test.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dranetro.global.data.Global_vars;

/** Calls to the taxi and the driver, leaving with back twice. */
@RunWith(RobolectricTestRunner.class)
public class CallsAndExitTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	@Test
	public void taxiPhoneChosenOrDriverPhoneOpensTheDialer() throws Exception {
		MainActivity main = App.main(null, null);
		// Drops activities started during setup, so getNextStartedActivity returns the dial
		// intent.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.button_phone).performClick();
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, choice.getListView().getAdapter().getCount());
		shadowOf(choice).clickOnItem(1);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The plus sign is URL-encoded as %2B in the tel: URI.
		assertEquals("tel:%2B380000000002", dial.getDataString());

		Global_vars.phone_driver = "+380671234567";
		// The driver button dials Global_vars.phone_driver directly, with no choice dialog.
		main.findViewById(R.id.button_driver_phone).performClick();
		assertEquals("tel:%2B380671234567", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void backAsksOnceThenTheAskExpiresAfterThreeSeconds() throws Exception {
		MainActivity main = App.main(null, null);
		// onKeyDown returns true, so the first press is consumed and only shows the toast.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(main.getString(R.string.t_press_again_to_exit), App.toast());
		// a second press within three seconds would end the process; after them it asks again
		Thread.sleep(3300);
		// Clearing the shown toasts makes App.toast report the second press's toast rather than
		// the first.
		App.toasts().clear();
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(main.getString(R.string.t_press_again_to_exit), App.toast());
	}
}
