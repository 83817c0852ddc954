/*
 * Adds, edits and deletes stop rows of MainActivity and checks its parallel static arrays.
 * Addresses holds the texts, AddressButtons and AddressImageButtons hold the edit and delete
 * controls, and insertPoint holds the row views. Coordinates sit in Global_vars: end_lat for row
 * 0, and add_lat and add_lon indexed row - 1 for the rest.
 */
package dranetro.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import dranetro.global.data.Global_vars;

/** Destination and further stops are added, edited and deleted with texts, buttons and coordinates in step. */
@RunWith(RobolectricTestRunner.class)
public class StopsTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	/** Edits stop row i through its button: EditLocationActivity with typed text and OK. */
	static void edit(MainActivity main, int row, String text, double lat) throws Exception {
		MainActivity.AddressButtons[row].performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// ID_ADDRESS is the row index plus one, so the destination row 0 is sent as 1.
		assertEquals(row + 1, intent.getIntExtra("ID_ADDRESS", -1));
		ActivityController<EditLocationActivity> edit = Robolectric.buildActivity(EditLocationActivity.class, intent).setup();
		// The text is put straight on the static confirm button. After OK, the row's latitude must
		// come within 1e-4 of lat.
		EditLocationActivity.btn_confirm.setText(text);
		edit.get().findViewById(R.id.btn_ok).performClick();
		App.waitFor(() -> Math.abs((row == 0 ? Global_vars.end_lat : Global_vars.add_lat[row - 1]) - lat) < 1e-4);
		// Destroyed before the next edit, so only one screen uses the static btn_confirm at a
		// time.
		edit.pause().stop().destroy();
	}

	@Test
	public void stopsAreAddedEditedAndDeletedInStep() throws Exception {
		MainActivity main = App.main(null, null);
		Button add = main.findViewById(R.id.buttonAddAddress);
		add.performClick();
		assertEquals(main.getString(R.string.b_enter_first_address), App.toast());
		assertNull(MainActivity.Addresses);

		Global_vars.url_street = "Соборная";
		// With a street set, the first click adds the destination row without a dialog, relabels
		// the button and shows textCity2. Each stop after it needs the dialog.
		add.performClick();
		assertEquals(main.getString(R.string.b_add_another_address), add.getText().toString());
		assertEquals(View.VISIBLE, MainActivity.textCity2.getVisibility());
		for (int i = 0; i < 2; i++) {
			add.performClick();
			yes();
		}
		assertEquals(3, MainActivity.Addresses.length);
		assertEquals(3, MainActivity.AddressButtons.length);
		assertEquals(3, MainActivity.AddressImageButtons.length);
		// There are four children for three rows. The extra child stays while any row does and
		// goes with the last row, as the count of 0 below shows.
		assertEquals(4, MainActivity.insertPoint.getChildCount());

		edit(main, 0, "Московская 7", 46.9695);
		edit(main, 1, "Наваринская 15", 46.9681);
		edit(main, 2, "Большая Морская 41", 46.977);
		assertEquals("Наваринская 15", MainActivity.AddressButtons[1].getText().toString());
		assertEquals(46.9681, Global_vars.add_lat[0], 1e-4);
		assertEquals(32.0001, Global_vars.add_lon[1], 1e-4);

		// the middle stop goes: its row, button, icon, text and coordinates
		Button last = MainActivity.AddressButtons[2];
		View lastRow = MainActivity.insertPoint.getChildAt(3);
		// Deleting row 1 moves the later row's button and view down one instead of rebuilding
		// them, so the same objects turn up at the lower index.
		MainActivity.AddressImageButtons[1].performClick();
		yes();
		assertEquals(2, MainActivity.Addresses.length);
		assertEquals("Большая Морская 41", MainActivity.Addresses[1][0]);
		assertEquals(last, MainActivity.AddressButtons[1]);
		assertEquals(2, MainActivity.AddressImageButtons.length);
		assertEquals(lastRow, MainActivity.insertPoint.getChildAt(2));
		assertArrayEquals(new double[] {46.977}, Global_vars.add_lat, 1e-4);

		// the destination goes only when it is the last address
		MainActivity.AddressImageButtons[0].performClick();
		assertEquals(main.getString(R.string.t_please_delete), App.toast());
		MainActivity.AddressImageButtons[1].performClick();
		yes();
		MainActivity.AddressImageButtons[0].performClick();
		yes();
		assertEquals(0, MainActivity.Addresses.length);
		assertEquals(0, MainActivity.insertPoint.getChildCount());
		assertEquals(0, Global_vars.end_lat, 0);
		assertEquals(main.getString(R.string.b_add_end_address), add.getText().toString());
		main.findViewById(R.id.buttonOrder).performClick();
		assertEquals(main.getString(R.string.b_enter_address), App.toast());
	}
}
