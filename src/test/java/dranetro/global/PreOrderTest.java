/*
 * Tests the pre-order date and time pickers of MainActivity and the url_advanced text they build.
 * The check box sets is_advanced and url_advanced. The date may be up to three days ahead: a date
 * four days ahead is refused with a toast, and today's label is kept. Labels read "DD • MM • YYYY"
 * and "HH:MM", and url_advanced reads "YYYY-MM-DD HH:MM:00". A time earlier than now moves the
 * date to the next day. The helpers pick a date through the real dialog and format the expected
 * label.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dranetro.global.data.Global_vars;

/** A pre-order's date (up to three days ahead) and time, carried by the order. */
@RunWith(RobolectricTestRunner.class)
public class PreOrderTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	/**
	 * For 7 March 2026 this gives "07 • 03 • 2026". One is added to the month because Calendar
	 * months start at 0.
	 */
	static String label(Calendar day) {
		return String.format("%02d \u2022 %02d \u2022 %d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
	}

	static void date(MainActivity main, Calendar day) {
		main.btn_date_picker(null);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate only moves the picker; the positive button passes the date to the activity,
		// and idle runs what it posts.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	/**
	 * Counted from the clock at the moment of the call.
	 */
	static Calendar inDays(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}

	@Test
	public void preOrderDateAndTimeGoWithTheOrder() throws Exception {
		MainActivity main = App.registeredMain();
		((CheckBox) main.findViewById(R.id.checkBoxPreOrder)).setChecked(true);
		assertTrue(Global_vars.is_advanced);
		assertEquals(main.getAdvancedURLParameter(), Global_vars.url_advanced);

		// Four days ahead is refused and the label stays at today; two days ahead is accepted.
		date(main, inDays(4));
		assertEquals(main.getString(R.string.t_pre_order_limit), App.toast());
		assertEquals(label(inDays(0)), MainActivity.date.getText().toString());
		Calendar day = inDays(2);
		date(main, day);
		assertEquals(label(day), MainActivity.date.getText().toString());
		// The parameter starts with the chosen day as year-month-day, then a space.
		assertTrue(Global_vars.url_advanced.startsWith(String.format("%d-%02d-%02d ", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH))));

		main.btn_time_picker(null);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(21, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals("21:30", MainActivity.time_picker.getText().toString());
		assertTrue(Global_vars.url_advanced.endsWith(" 21:30:00"));

		Global_vars.url_street = "Соборная";
		main.findViewById(R.id.buttonAddAddress).performClick();
		MainActivity.Addresses[0][0] = "Московская";
		main.findViewById(R.id.buttonOrder).performClick();
		App.waitFor(() -> Global_vars.url_step == 3);
		// A pre-order shows t_wait_car_at with its time instead of the car search text.
		assertEquals(main.getString(R.string.t_wait_car_at) + " 21:30", MainActivity.orderStatus.getText().toString());
	}

	@Test
	public void timeBeforeNowMovesTheDateToTomorrowAndTheUrlFollowsTheLabels() throws Exception {
		MainActivity main = App.main(null, null);
		((CheckBox) main.findViewById(R.id.checkBoxPreOrder)).setChecked(true);
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
		// a minute before now, or just after midnight when there is none today
		boolean earlier = hour > 0 || minute > 0;
		// At 14:07 this picks 14:06, and at 14:00 it picks 13:59. At 00:00 there is no earlier
		// minute, so it picks 00:01 and the date stays today.
		int pickHour = earlier ? (minute > 0 ? hour : hour - 1) : 0, pickMinute = earlier ? (minute > 0 ? minute - 1 : 59) : 1;
		main.btn_time_picker(null);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(pickHour, pickMinute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		// Tomorrow when the picked time was before now, otherwise today.
		Calendar expected = inDays(earlier ? 1 : 0);
		if (earlier && expected.get(Calendar.DAY_OF_MONTH) == 1) {
			// the code moves to day 1 of the next month number within the same year
			assertEquals(String.format("01 \u2022 %02d \u2022 %d", now.get(Calendar.MONTH) + 2, now.get(Calendar.YEAR)), MainActivity.date.getText().toString());
		} else {
			assertEquals(label(expected), MainActivity.date.getText().toString());
		}

		MainActivity.time_picker.setText("09:05");
		MainActivity.date.setText("07 \u2022 03 \u2022 2026");
		// The year comes from MainActivity.year, not from the label. With labels "07 • 03 • 2026"
		// and "09:05" the result is that year, then "-03-07 09:05:00".
		assertEquals(MainActivity.year + "-03-07 09:05:00", main.getAdvancedURLParameter());
	}
}
