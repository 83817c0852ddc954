/*
 * Takes MainActivity from a clean state through its permission request, the grant and a first
 * location fix, then looks at the SetupActivity it launches. The second test denies location. It
 * then checks that destroying a started MainActivity drops its location listener and its pending
 * map redraws. collect walks a view tree depth-first, gathering visible non-empty texts.
 */
package dranetro.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the README runs it: MainActivity with permissions granted and one GPS fix, nothing
 * saved, so registration is in front. Prints its texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	@Test
	public void startBuildsTabsAndOpensRegistration() throws Exception {
		App.reset();
		// setup() runs create, start and resume, so the permission request has already been made
		// when the asserts below run.
		App.controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = App.controller.get();
		// the permissions are asked first; the tabs come once they are granted
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
				shadowOf(main).getLastRequestedPermission().requestedPermissions);
		// Robolectric records the permission request as a started activity. Taking it off here
		// leaves SetupActivity next in the queue.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		// Granting in the shadow does not call back the activity, so onRequestPermissionsResult is
		// called by hand. It gets both results granted and the request code 2222 the tests use.
		main.onRequestPermissionsResult(2222, shadowOf(main).getLastRequestedPermission().requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		App.fix(main, 46.9731, 31.9946);
		// The four tabs show in the TabWidget because ShadowRealTabHost lets the real TabHost run.
		assertEquals(4, MainActivity.mTabHost.getTabWidget().getTabCount());
		assertEquals(main.getString(R.string.t_get_taxi), MainActivity.textStatus.getText().toString());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());

		Activity front = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
		StringBuilder texts = new StringBuilder();
		collect(front.getWindow().getDecorView(), texts);
		StringBuilder tabs = new StringBuilder();
		collect(MainActivity.mTabHost.getTabWidget(), tabs);
		System.out.println("Screen in front (" + front.getClass().getSimpleName() + "):" + texts + "\nBehind it, MainActivity's tabs:" + tabs);
		assertTrue(texts.toString().contains(main.getString(R.string.t_enter_phone)));

		View decor = front.getWindow().getDecorView();
		// The exact 480 by 800 measure and layout give the decor view the bitmap's size before it
		// is drawn.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// FileOutputStream creates no folders, so target/ must already exist.
		try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void deniedLocationClosesAndClosingStopsUpdates() throws Exception {
		App.reset();
		App.controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = App.controller.get();
		// Only location is denied, and that alone brings the toast and the finish.
		main.onRequestPermissionsResult(2222, shadowOf(main).getLastRequestedPermission().requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals("We Need permissions!", App.toast());
		assertTrue(main.isFinishing());
		App.close();

		// a started screen, once destroyed, leaves no location listener and no map redraw behind
		main = App.main(null, null);
		LocationManager lm = main.getSystemService(LocationManager.class);
		// Both are present while the screen runs, so finding both gone after App.close shows
		// teardown removed them.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertTrue(MainActivity.handler_invalidate_map.hasMessages(0));
		App.close();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		assertFalse(MainActivity.handler_invalidate_map.hasMessages(0));
	}

	static void collect(View view, StringBuilder texts) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out, and each text gets its own indented line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
