/*
 * Tests the address history kept in Global_vars.f_favorites: lines of pipe-separated fields (city,
 * street, house, a field shown as П, latitude, longitude, precision and a favourite flag).
 * App.write seeds the file before MainActivity starts. On start, short lines are padded to full
 * width. MainActivity.listAddress then lists the lines, and a star rewrites the file with
 * favourites first. Edit mode shows the delete buttons, and tapping an address fills the order
 * form from its fields.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dranetro.global.data.Global_vars;

/** The address history, its repair on start, favourites, delete and reuse. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	/**
	 * Builds a new row view from the adapter on every call, so the view reflects the data after
	 * each change; the view is not attached to the list.
	 */
	static View row(int position) {
		ListAdapter adapter = MainActivity.listAddress.getAdapter();
		return adapter.getView(position, null, MainActivity.listAddress);
	}

	static String text(int position) {
		return ((TextView) row(position).findViewById(R.id.address)).getText().toString();
	}

	@Test
	public void historyIsRepairedListedStarredDeletedAndReused() throws Exception {
		App.reset();
		App.write(Global_vars.f_favorites, "Николаев|Соборная|5||46.9731|31.9946|5|0|\r\n"
				+ "Николаев|.Московская|7|2|0.0|0.0|0|\r\n"
				+ "Николаев|Пушкинская|1||");
		MainActivity main = App.main(null, null);
		// The first line is complete and kept, the second gains its missing flag 0, and the third
		// gains 0.0|0.0|0|0. Line ends are rewritten from \r\n to \n.
		assertEquals("Николаев|Соборная|5||46.9731|31.9946|5|0|\n"
				+ "Николаев|.Московская|7|2|0.0|0.0|0|0|\n"
				+ "Николаев|Пушкинская|1||0.0|0.0|0|0|\n", App.read(Global_vars.f_favorites));
		assertEquals(3, MainActivity.listAddress.getAdapter().getCount());
		// A row reads street, house, then "П" with the fourth field, a newline and the city. The
		// dot before Московская stays in the file but is not shown.
		assertEquals("Московская 7 П2\nНиколаев", text(1));

		// a star makes a favourite, and favourites come first
		row(2).findViewById(R.id.favorite).performClick();
		assertEquals("Пушкинская 1\nНиколаев", text(0));
		assertEquals("Соборная 5\nНиколаев", text(1));
		// After the star the file is written with \r\n separators and no trailing one. Пушкинская
		// moves first, with flag 1.
		assertEquals("Николаев|Пушкинская|1||0.0|0.0|0|1|\r\nНиколаев|Соборная|5||46.9731|31.9946|5|0|\r\nНиколаев|.Московская|7|2|0.0|0.0|0|0|",
				App.read(Global_vars.f_favorites));

		main.findViewById(R.id.buttonEditHistory).performClick();
		assertEquals(main.getString(R.string.b_complete), ((TextView) main.findViewById(R.id.buttonEditHistory)).getText().toString());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.delete).getVisibility());
		// Deleting row 2 (Московская after the reorder) asks for confirmation, and the positive
		// button confirms it; idle lets the list refresh.
		row(2).findViewById(R.id.delete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertEquals(2, MainActivity.listAddress.getAdapter().getCount());
		assertEquals("Соборная 5\nНиколаев", text(1));
		main.findViewById(R.id.buttonEditHistory).performClick();
		assertEquals(View.GONE, row(0).findViewById(R.id.delete).getVisibility());

		// Row 1 is now Соборная. Its house, coordinates and precision go into the globals,
		// url_step becomes 2 and tab 3 opens.
		row(1).findViewById(R.id.address).performClick();
		assertEquals("Соборная", Global_vars.url_street);
		assertEquals("5", Global_vars.url_home);
		assertEquals("Соборная, 5", MainActivity.btn_enter_address.getText().toString());
		assertEquals(46.9731, Global_vars.lat, 1e-9);
		assertEquals(5, MainActivity.coords_precision);
		assertEquals(2, Global_vars.url_step);
		assertEquals(3, MainActivity.mTabHost.getCurrentTab());
	}

	@Test
	public void starOnALineWithoutTheFlagLeavesIt() throws Exception {
		App.reset();
		// The flag field after the precision is empty here. The star click is expected to leave
		// the single row in place without failing.
		App.write(Global_vars.f_favorites, "Николаев|Соборная|5||46.9731|31.9946|5||");
		App.main(null, null);
		row(0).findViewById(R.id.favorite).performClick();
		assertEquals("Соборная 5\nНиколаев", text(0));
	}
}
