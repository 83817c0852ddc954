package org.osmdroid.bonuspack.overlays;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * Marker overlay, with a label drawn to the right of the main marker icon. 
 * It can be straighforwardly used instead of "classic" osmroid Marker overlay (usage is quite the same), 
 * but it's slower, with no real benefit if its icon has no label.
 * <br> In addition to the original features, you can set:
 * <br>- a background color for the label (default: transparent)
 * <br>- a foreground (text) color for the label (default: black)
 * <br>- the label font size (default: 18)
 * <br> 
 * 
 */
public class MarkerLabeled extends Marker {

  protected Bitmap mMarkerIcon;
  protected int labelBackgroundColor = Color.TRANSPARENT;
  protected int labelForegroundColor = Color.BLACK;
  protected int mFontSize = 18;
  
  protected Resources mResource;

	public MarkerLabeled(MapView mapView) {
		super(mapView);
		//Construct this object with a reference to the work resources. 
		//Needed to create drawables. 
		mResource = mapView.getContext().getResources();
	}
	
	/**
	 * Builds one bitmap with the icon at the top-left and the label drawn to the right of it,
	 * starting at x = iconWidth. The height is the larger of the icon and text heights. With no
	 * icon, only the label is drawn; with no icon and no label, the bitmap is one pixel wide.
	 */
	protected void updateIcon(){
		int iconWidth = 0;
		int iconHeight = 0;
		if (mMarkerIcon != null) {
			iconWidth = mMarkerIcon.getWidth();
			iconHeight = mMarkerIcon.getHeight();
		}
		Paint background = new Paint();
		background.setColor( labelBackgroundColor);
		Paint p = new Paint();
		p.setTextSize(mFontSize);
		p.setColor(labelForegroundColor);
		p.setAntiAlias(true);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextAlign(Paint.Align.LEFT);
		String label = getTitle();
		if (label == null)
			label = "";
		//measure label bounds:
		int labelWidth = (int)(p.measureText(label)+0.5f);
		// Ascent is negative, so negating it gives the distance from the top to the baseline. For
		// example, an ascent of -14.3 gives a baseline of 14.
		float baseline = (int) (-p.ascent() + 0.5f);
		// This is the full text height. For example, baseline 14 plus descent 3.8 gives 18.
		int baselineDescent = (int) (baseline + p.descent() + 0.5f);
		//create a new bitmap with icon + text:
		Bitmap image = Bitmap.createBitmap(Math.max(iconWidth+labelWidth, 1), Math.max(iconHeight, baselineDescent), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(image);
		//draw both icon + text:
		c.drawPaint(background);
		if (mMarkerIcon != null)
			c.drawBitmap(mMarkerIcon, 0, 0, null);
		c.drawText(label, iconWidth, baseline, p);
		//use the bitmap:
		super.setIcon(new BitmapDrawable(mResource, image));
	}

	/**
	 * This only stores the bitmap. It shows up after the next setTitle or setLabelFontSize call,
	 * since those rebuild the composite.
	 */
	public void setIcon(Bitmap icon) {
		mMarkerIcon = icon;
	}
	
	/** set the title to be displayed in the label*/
	@Override public void setTitle(String title){
		// The title must be stored first because updateIcon reads it through getTitle().
		super.setTitle(title);
		updateIcon();
	}
	
	public void setLabelFontSize(int fontSize){
		mFontSize = fontSize;
		updateIcon();
	}
	
	
	@Override public void onDetach(MapView mapView) {
		//be sure to free all resources
		mResource = null;
		mMarkerIcon = null;
		super.onDetach(mapView);
	}

}
