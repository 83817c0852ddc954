/*
 * Drives SetupActivity as a user would. open starts MainActivity with nothing saved and builds the
 * SetupActivity it launched. next types into the single editPhone field and presses Next, which
 * takes the phone first and the code after. Global_vars.url_step shows progress: 0 before a code
 * is asked, 1 while one is awaited, 2 once registered.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import dranetro.global.data.Global_vars;

/** Registration, its errors and the rules link; re-registration. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	MainActivity main;
	SetupActivity setup;

	@After
	public void tearDown() throws Exception {
		App.close();
	}

	void open() throws Exception {
		main = App.main(null, null);
		// The launched Intent is used, so the screen is built as MainActivity started it.
		setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	void next(String text) {
		((EditText) setup.findViewById(R.id.editPhone)).setText(text);
		setup.findViewById(R.id.btn_next).performClick();
	}

	@Test
	public void registersWithSmsCodeSavesSettingsAndOpensTutorial() throws Exception {
		open();
		String phone = App.newPhone();
		next(phone);
		App.waitFor(() -> Global_vars.url_step == 1);
		assertEquals(setup.getString(R.string.t_enter_code), ((TextView) setup.findViewById(R.id.textPhone)).getText().toString());
		String code = App.sms(phone);
		next(code);
		App.waitFor(() -> setup.isFinishing());
		assertEquals(2, Global_vars.url_step);
		// Phone and code, each followed by |.
		assertEquals(phone + "|" + code + "|", App.read(Global_vars.f_setup));
		// The car types came in the step 1 answer built by TaxiStub.settingsJson and are cached
		// one id|name per line.
		assertEquals("1|Эконом\n2|Комфорт\n3|Универсал\n", App.read(Global_vars.f_car_types));
		assertEquals("t", App.read(Global_vars.f_taxi_setup));
		assertEquals("Комфорт", MainActivity.spinner.getAdapter().getItem(1));
		assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortPhoneWrongCodeLengthAndLockedNumberAreRefused() throws Exception {
		open();
		next("38050");
		assertEquals(setup.getString(R.string.er_phone_error), App.toast());
		assertEquals(0, Global_vars.url_step);

		next(App.newPhone());
		App.waitFor(() -> Global_vars.url_step == 1);
		next("123");
		assertEquals(setup.getString(R.string.er_code_error), App.toast());
		// three wrong codes lock the number; the next answer is -1 and registration closes
		for (int i = 0; i < 3; i++) {
			int shown = App.toasts().size();
			// The code is four random digits, so sending whichever of 0000 and 1111 differs from
			// it is always a wrong code.
			next("0000".equals(App.sms(Global_vars.s_phone)) ? "1111" : "0000");
			App.waitFor(() -> !((TextView) setup.findViewById(R.id.textPhone)).getText().toString().isEmpty());
			// Each wrong code draws status 1. The pause and idle give a late toast time to show,
			// and the count check proves this refusal adds no toast, unlike the length error
			// above.
			Thread.sleep(300);
			App.idle();
			assertEquals(shown, App.toasts().size());
		}
		// The short 123 never reached the server, so the loop made exactly three counted wrong
		// codes. With wrongCodes at 3, TaxiStub answers this one with status -1, which closes
		// registration.
		next("0000".equals(App.sms(Global_vars.s_phone)) ? "1111" : "0000");
		App.waitFor(() -> setup.isFinishing());
		assertEquals(setup.getString(R.string.t_register_lock), App.toast());
	}

	@Test
	public void rulesLinkNeedsTheAgreeCheckbox() throws Exception {
		main = App.main(null, null);
		// The link must be set before the screen is built. Then the agreement row shows, and Next
		// stays disabled until the box is ticked.
		Global_vars.link = "http://127.0.0.1/rules.html";
		setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.agreement_with_rules).getVisibility());
		Button next = setup.findViewById(R.id.btn_next);
		assertFalse(next.isEnabled());
		((CheckBox) setup.findViewById(R.id.checkBoxPreOrder)).setChecked(true);
		assertTrue(next.isEnabled());
		setup.findViewById(R.id.rules).performClick();
		Intent browser = shadowOf(setup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Global_vars.link, browser.getDataString());
	}

	@Test
	public void menuAndUnknownUserOpenRegistrationAgain() throws Exception {
		main = App.registeredMain();
		// Clearing first makes the next started activity the one the menu item opened.
		shadowOf(main).clearNextStartedActivities();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.registration));
		assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		App.close();

		// a saved setup the server does not know
		main = App.main(App.newPhone(), "1234");
		App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
