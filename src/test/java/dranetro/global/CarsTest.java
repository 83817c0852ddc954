/*
 * Checks the car layer of the map. Server answers are fed straight to MainActivity.handler_map,
 * and the tests cover the markers PointsCar keeps, MoveAnimation gliding, the route and distance
 * text for the ordered car, Processing's parsing and the label MarkerCar draws. Icons and painted
 * pixels are read back from real bitmaps, which the native graphics mode makes possible.
 */
package dranetro.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import dranetro.global.data.Global_vars;
import dranetro.global.data.Processing;

/** Live cars on the map, the route to the ordered car, and the parts they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarsTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	/** A server answer handed to the map handler as GetHTTPCarsData does. */
	static void answer(String... rows) {
		// answer("a", "b") builds {"s":"1","cars_position":["a","b"]} and handles it
		// synchronously, so assertions right after the call see its effect without idling the
		// looper.
		StringBuilder json = new StringBuilder("{\"s\":\"1\",\"cars_position\":[");
		for (int i = 0; i < rows.length; i++) json.append(i > 0 ? "," : "").append('"').append(rows[i]).append('"');
		MainActivity.handler_map.handleMessage(MainActivity.handler_map.obtainMessage(1, json + "]}"));
	}

	static MarkerCar car(String call) {
		return MainActivity.points.get(MainActivity.points.getIndex(call));
	}

	static Drawable icon(Marker marker) throws Exception {
		// Marker keeps its icon in the private field mIcon, which is read by reflection so the
		// test compares the exact Drawable that was set.
		Field icon = Marker.class.getDeclaredField("mIcon");
		icon.setAccessible(true);
		return (Drawable) icon.get(marker);
	}

	static int colour(MarkerCar car) throws Exception {
		// The centre pixel is enough to tell the green, red and yellow car icons apart.
		Bitmap icon = ((BitmapDrawable) icon(car)).getBitmap();
		return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
	}

	@Test
	public void carsFromTheServerAppearColouredGoAndGlide() throws Exception {
		App.main(null, null);
		// The server's first answer is expected to hold three cars, with 103 in status 2.
		App.waitFor(() -> MainActivity.points.size() == 3 && car("103").getStatus().equals("2"));
		assertTrue(MainActivity.myOpenMapView.getOverlays().contains(car("101")));
		assertEquals(Color.rgb(0x2e, 0xa0, 0x3c), colour(car("101")));
		assertEquals(Color.rgb(0xd0, 0x20, 0x20), colour(car("103")));

		MarkerCar gone = car("103");
		GeoPoint from = car("101").getPosition();
		answer("101|46.9800|31.9950|3", "102|46.97|32.001|1");
		// A car missing from the new answer is removed both from the list and from the map
		// overlays.
		assertEquals(2, MainActivity.points.size());
		assertFalse(MainActivity.myOpenMapView.getOverlays().contains(gone));
		assertEquals(Color.rgb(0xf0, 0xc0, 0x00), colour(car("101")));
		// the marker moves only through MoveAnimation, in steps
		assertEquals(from, car("101").getPosition());
		List<Double> seen = new ArrayList<>();
		// Latitudes are sampled on each looper pass until the car reaches 46.98. At least one must
		// lie strictly between the two positions, which shows the car passed through intermediate
		// frames instead of jumping.
		App.waitFor(() -> {
			seen.add(car("101").getPosition().getLatitude());
			return Math.abs(car("101").getPosition().getLatitude() - 46.98) < 1e-9;
		});
		assertTrue(seen.stream().anyMatch(lat -> lat > from.getLatitude() + 1e-6 && lat < 46.98 - 1e-6));
	}

	@Test
	public void routeToTheOrderedCarShowsItsDistanceInKmOrMiles() throws Exception {
		App.main(null, null);
		Global_vars.url_step = 3;
		Global_vars.id_order = "7";
		Global_vars.call = "102";
		Global_vars.lat = 46.95;
		Global_vars.lon = 32.0;
		answer("102|46.97|32.0|3");
		answer("102|46.9725|32.0|3");
		// MyRoadManager builds the route off the main thread, so the test waits for roadOverlay
		// instead of asserting at once.
		App.waitFor(() -> MainActivity.roadOverlay != null);
		assertTrue(MainActivity.myOpenMapView.getOverlays().contains(MainActivity.roadOverlay));
		assertEquals(2, MainActivity.roadOverlay.getPoints().size());
		// The client at latitude 46.95 and the car at 46.9725 on the same meridian are 0.0225
		// degrees apart, which is about 2.5 km.
		assertEquals("Расстояние: 2.5 км", MainActivity.orderDistance.getText().toString());

		Global_vars.dist_coef = "0.621";
		answer("102|46.9725|32.0|3");
		// With dist_coef 0.621 the same 2.5 km reads as 1.6 miles. A car at 46.9575, about 834 m
		// away, reads as 0.52 miles, and with the coefficient back at 1 that distance is shown in
		// metres.
		assertEquals("Расстояние: 1.6 миль", MainActivity.orderDistance.getText().toString());
		answer("102|46.9575|32.0|3");
		assertEquals("Расстояние: 0.52 мили", MainActivity.orderDistance.getText().toString());
		Global_vars.dist_coef = "1";
		answer("102|46.9575|32.0|3");
		assertEquals("Расстояние: 834 м", MainActivity.orderDistance.getText().toString());
	}

	@Test
	public void processingReadsRowsAndRefusesNoAnswer() {
		Processing processing = new Processing();
		assertFalse(processing.parser_check("s", null));
		assertFalse(processing.parser_check("cars_position", "{\"s\":\"1\"}"));
		// Text before the first brace is skipped, and each row splits on "|" into its four fields.
		String answer = "<br>{\"s\":\"1\",\"cars_position\":[\"101|46.97|31.99|1\",\"7|1|2|3\"]}";
		assertTrue(processing.parser_check("cars_position", answer));
		assertArrayEquals(new String[][] {{"101", "46.97", "31.99", "1"}, {"7", "1", "2", "3"}}, processing.parser("cars_position", answer));
	}

	@Test
	public void pointsCarQueuesMovesChangesIconsAndRemoves() throws Exception {
		MainActivity main = App.main(null, null);
		PointsCar points = new PointsCar();
		BitmapDrawable green = (BitmapDrawable) main.getResources().getDrawable(R.drawable.car_green);
		BitmapDrawable red = (BitmapDrawable) main.getResources().getDrawable(R.drawable.car_red);
		GeoPoint start = new GeoPoint(46.97, 31.99), next = new GeoPoint(46.98, 31.99);
		points.addPoint(MainActivity.myOpenMapView, "55", green, "1", start);
		MainActivity.myOpenMapView.getOverlays().add(points.get(0));
		assertEquals(0, points.getIndex("55"));
		assertEquals(-1, points.getIndex("56"));
		MainActivity.update_points.clear();
		MainActivity.update_points_coords.clear();
		// update changes icon and status at once but leaves the position for MoveAnimation,
		// queueing the call with its old and new point.
		points.update("55", red, "2", next);
		assertEquals(red, icon(points.get(0)));
		assertEquals("2", points.get(0).getStatus());
		assertEquals(start, points.get(0).getPosition());
		assertEquals("55", MainActivity.update_points.get(0));
		assertArrayEquals(new GeoPoint[] {start, next}, MainActivity.update_points_coords.get(0));
		// With the status unchanged, the icon is expected to stay red.
		points.update("55", green, "2", next);
		assertEquals(red, icon(points.get(0)));
		points.remove(0, MainActivity.myOpenMapView);
		assertEquals(0, points.size());
		assertFalse(MainActivity.myOpenMapView.getOverlays().contains(points));
	}

	@Test
	public void carLabelIsHiddenWhenCallsAreNotShown() throws Exception {
		App.main(null, null);
		// Making the activity visible and showing tab 1 lays out the map view, so drawn gets a
		// non-zero size for its bitmap.
		App.controller.visible();
		MainActivity.mTabHost.setCurrentTab(1);
		App.idle();
		MarkerCar car = new MarkerCar(MainActivity.myOpenMapView, "101");
		car.setIcon(MainActivity.context.getResources().getDrawable(R.drawable.car_green));
		car.setPosition((GeoPoint) MainActivity.myOpenMapView.getMapCenter());
		// Hiding calls must paint fewer pixels, because the call label is the part left out.
		assertTrue(drawn(car) > drawnWith("f", car));
	}

	static int drawnWith(String showCalls, MarkerCar car) {
		Global_vars.show_calls = showCalls;
		try {
			return drawn(car);
		} finally {
			// Restored in finally so later drawing and later tests see calls shown again.
			Global_vars.show_calls = "t";
		}
	}

	/** Painted pixels when the marker draws itself on a canvas of the map's size. */
	static int drawn(MarkerCar car) {
		Bitmap bitmap = Bitmap.createBitmap(MainActivity.myOpenMapView.getWidth(), MainActivity.myOpenMapView.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.setDensity(160);
		car.draw(new Canvas(bitmap), MainActivity.myOpenMapView);
		// Counts each pixel that is not fully transparent black, the blank value of a fresh
		// ARGB_8888 bitmap.
		int painted = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) != 0) painted++;
		return painted;
	}
}
