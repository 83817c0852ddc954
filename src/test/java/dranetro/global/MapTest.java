/*
 * Tests which tile source MainActivity.updateTileSourceOfMap picks for each Global_vars.map_type,
 * and that MarkerLabeled draws its title beside the icon. NATIVE graphics mode gives real bitmap
 * pixels, which the label check reads. url() asks a source for the address of one fixed tile, so
 * the URL templates can be compared. The settings from the server can switch the source back
 * through GetHTTPOrderData.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.MarkerLabeled;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import dranetro.global.data.GetHTTPOrderData;
import dranetro.global.data.Global_vars;

/** The map's tile source, MarkerLabeled. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	/**
	 * Asks for the tile at zoom 14, x 9500, y 5700. The cast throws for any source that is not an
	 * OnlineTileSourceBase.
	 */
	static String url(ITileSource source) {
		return ((OnlineTileSourceBase) source).getTileURLString(new MapTile(14, 9500, 5700));
	}

	@Test
	public void tileSourceFollowsMapTypeAndTheServersSettings() throws Exception {
		MainActivity main = App.registeredMain();
		// A newly registered main screen starts on MAPNIK.
		assertEquals(TileSourceFactory.MAPNIK, MainActivity.myOpenMapView.getTileProvider().getTileSource());
		Global_vars.map_type = 2;
		MainActivity.updateTileSourceOfMap();
		ITileSource google = MainActivity.myOpenMapView.getTileProvider().getTileSource();
		assertEquals("Google-Map", google.name());
		// The host number may be any of mt0 to mt3, so the regex accepts each of them.
		assertTrue(url(google).matches("http://mt[0-3]\\.google\\.com/vt/lyrs=m&hl=x-local&x=9500&y=5700&z=14&s=Galileo"));
		Global_vars.map_type = 4;
		MainActivity.updateTileSourceOfMap();
		// map_type 4 loads tiles from the server host's osm_tiles folder by zoom/x/y.png, here on
		// localhost.
		assertEquals("http://localhost/osm_tiles/14/9500/5700.png", url(MainActivity.myOpenMapView.getTileProvider().getTileSource()));

		// the server's settings (map_type 0) arrive with step -2
		Global_vars.url_step = -2;
		// With url_step -2, GetHTTPOrderData brings the server's settings. These set map_type 0,
		// which is expected to restore MAPNIK.
		new GetHTTPOrderData(main).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		App.waitFor(() -> Global_vars.map_type == 0);
		assertEquals(TileSourceFactory.MAPNIK, MainActivity.myOpenMapView.getTileProvider().getTileSource());
	}

	@Test
	public void markerLabeledIconCarriesItsLabel() throws Exception {
		MarkerLabeled marker = new MarkerLabeled(new MapView(RuntimeEnvironment.getApplication()));
		Bitmap icon = Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.RED);
		marker.setIcon(icon);
		marker.setTitle("101");
		// The labelled bitmap is stored in Marker's private mIcon, so reflection reads it.
		Field field = Marker.class.getDeclaredField("mIcon");
		field.setAccessible(true);
		Bitmap labeled = ((BitmapDrawable) field.get(marker)).getBitmap();
		// The width passes 20 because the label is added to the right of the icon.
		assertTrue(labeled.getWidth() > 20);
		// the label stands beside the icon: the icon's height, so its bottom is the marker's point
		assertEquals(40, labeled.getHeight());
		// Pixel (10,10) lies inside the original 20 by 40 icon, so it keeps its red.
		assertEquals(Color.RED, labeled.getPixel(10, 10));
		int dark = 0;
		// Counts pixels that are not transparent from column 20 onward, right of the icon. One or
		// more means label text was drawn.
		for (int x = 20; x < labeled.getWidth(); x++)
			for (int y = 0; y < labeled.getHeight(); y++)
				if (Color.alpha(labeled.getPixel(x, y)) > 0) dark++;
		assertTrue(dark > 0);

		// a font size before any icon or title
		new MarkerLabeled(new MapView(RuntimeEnvironment.getApplication())).setLabelFontSize(12);
	}
}
