package dranetro.global.data;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Тайлы по адресу, где в базовом URL стоят места под x, y и zoom (x=%s&y=%s&z=%s).
 */
public class myTileSource extends OnlineTileSourceBase {

	public myTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels,
			String aImageFilenameEnding, String... aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
	}

	@Override
	public String getTileURLString(MapTile aTile) {
		return String.format(getBaseUrl(), aTile.getX(), aTile.getY(), aTile.getZoomLevel());
	}
}
