/*
 * Tests the three ways EditLocationActivity picks the pickup address: text with a suggestion list,
 * a map moved under the marker, and typed text confirmed with OK. The tests read results through
 * static fields on the activities and on Global_vars. open() builds the activity with an
 * ID_ADDRESS extra, makes it visible and lets queued work run before returning it. Geocoding
 * answers come from background threads, so coordinates and detected addresses are awaited with
 * App.waitFor.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dranetro.global.data.Global_vars;

/** Choosing the pickup address by search, by moving the map, and by typed text. */
@RunWith(RobolectricTestRunner.class)
public class EditLocationTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	/**
	 * Both tests pass ID_ADDRESS 0, and the results land in the pickup fields, url_street and
	 * MainActivity.btn_enter_address.
	 */
	static EditLocationActivity open(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditLocationActivity.class).putExtra("ID_ADDRESS", id);
		EditLocationActivity edit = Robolectric.buildActivity(EditLocationActivity.class, intent).setup().visible().get();
		// Lets work posted during setup run before the test touches the static views.
		App.idle();
		return edit;
	}

	@Test
	public void suggestionPickedIsGeocodedAndMovesTheMarker() throws Exception {
		App.main(null, null);
		EditLocationActivity edit = open(0);
		// Each setText fires the field's text handling in turn. Only the last text, "Николаев
		// Морск", is expected to produce the single suggestion row.
		for (String text : new String[] {"Н", "Ни", "Николаев Морск"}) EditLocationActivity.btn_confirm.setText(text);
		ListView list = EditLocationActivity.auto_complete_list;
		// only the "searching" row is shown, and it can't be picked
		assertFalse(list.isEnabled());
		// The search is over once OK is enabled again and the list is visible, which is when the
		// list can be picked from.
		App.waitFor(() -> EditLocationActivity.btn_ok.isEnabled() && list.getVisibility() == View.VISIBLE);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The pick copies the street into url_street and onto the main screen at once. Coordinates
		// arrive later from geocoding, hence the wait on lat.
		list.performItemClick(row, 0, 0);
		assertEquals("Большая Морская", Global_vars.url_street);
		assertEquals("Большая Морская", MainActivity.btn_enter_address.getText().toString());
		App.waitFor(() -> Math.abs(Global_vars.lat - 46.9762) < 1e-4);
		assertEquals(31.9884, EditLocationActivity.startMarker.getPosition().getLongitude(), 1e-4);
	}

	@Test
	public void movedMapFillsTheFieldAndTypedTextIsGeocodedOnOk() throws Exception {
		App.main(null, null);
		EditLocationActivity edit = open(0);
		MapView map = edit.findViewById(R.id.editLocationMap);
		map.getController().setCenter(new GeoPoint(46.9759, 31.9962));
		App.idle();
		// An ACTION_UP touch at 0,0 ends the map gesture. The activity then reverse-geocodes the
		// map centre and sets detected_address when done.
		edit.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		App.waitFor(() -> EditLocationActivity.detected_address);
		assertEquals("Соборная, 12", EditLocationActivity.btn_confirm.getText().toString());
		assertEquals("12", Global_vars.url_home);
		// map_or_manual_entry is true after the address came from the moved map.
		assertTrue(Global_vars.map_or_manual_entry);
		edit.findViewById(R.id.btn_ok).performClick();
		assertEquals("Соборная, 12", MainActivity.btn_enter_address.getText().toString());

		edit = open(0);
		// Typed text with no suggestion picked is geocoded when OK is pressed. The whole typed
		// text becomes url_street, and the activity finishes.
		EditLocationActivity.btn_confirm.setText("Адмиральская 20");
		edit.findViewById(R.id.btn_ok).performClick();
		assertEquals("Адмиральская 20", Global_vars.url_street);
		App.waitFor(() -> Math.abs(Global_vars.lat - 46.9735) < 1e-4);
		assertEquals(31.996, Global_vars.lon, 1e-4);
		assertTrue(edit.isFinishing());
	}
}
