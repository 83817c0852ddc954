/*
 * Draws an osmdroid map marker with its call label as text centered above the icon, unless
 * Global_vars.show_calls is "f". PointsCar creates these markers and tracks their status strings.
 */
package dranetro.global;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import dranetro.global.data.Global_vars;

public class MarkerCar extends Marker {

   Paint textPaint = null;
   String mLabel=null;
   String mStatus="0";

   /**
    * Labels longer than three characters get a smaller font here, but draw recomputes the size on
    * every pass.
    */
   public MarkerCar(final MapView osmv, final String label)
   {
        super(osmv);
        mLabel=label;
        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        float tSize=12;
        if (label.length()>3)
           tSize=9;
                  
        textPaint.setTextSize(tSize);
        textPaint.setAntiAlias(true);
        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
        textPaint.setTypeface(tf); 
        textPaint.setTextAlign(Paint.Align.CENTER);
   }
   
   @Override
   public void draw(Canvas c, MapView osmv, boolean shadow) {
      draw(c, osmv);
      return;
   }

   
   public void draw(Canvas c, MapView osmv) {
        super.draw(c, osmv, false);
        Point p = mPositionPixels;
        // Sizes scale with canvas density over 160. At density 320 the text is 22 px, or 18 px for
        // long labels, and it sits 86 px above the position.
        float tSize = 11f*c.getDensity()/160f;
        if (mLabel.length()>3)
           tSize = 9f*c.getDensity()/160f;
        
        textPaint.setTextSize(tSize);
        if (!Global_vars.show_calls.equals("f")) {
           int my = (43*c.getDensity())/160;
           c.drawText(mLabel, p.x, p.y-my, textPaint);
        }
        return;
    }
   
   public String getCall()
   {
      return mLabel;
   }
   
   public void setStatus(String status)
   {
      mStatus=status;
   }
   
   public String getStatus()
   {
      return mStatus;
   }
}
