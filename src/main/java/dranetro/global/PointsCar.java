/*
 * Keeps the car markers for a map and finds each one by call through a linear search. addPoint
 * creates a marker. update changes a marker's icon when the status string differs. When the
 * position object changes, update queues an [old, new] point pair in
 * MainActivity.update_points_coords and the call in update_points, added in matching order.
 */
package dranetro.global;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import dranetro.global.data.GetHTTPDriverInfoMap;

public class PointsCar {
   List<MarkerCar> markers;
   
   public PointsCar()
   {
      markers = new ArrayList<MarkerCar>();
   }
   public void addPoint(MapView mapView, String call, Drawable icon, String status, GeoPoint point)
   {
      markers.add(new MarkerCar(mapView, call));
      // Anchors the marker horizontally centered and 90% down the icon; with a null info window,
      // nothing opens on tap.
      markers.get(markers.size()-1).setAnchor(Marker.ANCHOR_CENTER, 0.90f);
      markers.get(markers.size()-1).setIcon(icon);
      markers.get(markers.size()-1).setInfoWindow(null);
      markers.get(markers.size()-1).setPosition(point);
   }
   //update icon and queue the trajectory
   public void update(String call, Drawable icon, String status, GeoPoint point)
   {
      // The call must already be added: otherwise getIndex returns -1 and markers.get(-1) throws.
      int i = getIndex(call);
      if (!markers.get(i).getStatus().equals(status)) {
         markers.get(i).setStatus(status);
         markers.get(i).setIcon(icon);
      }
      // Compares object identity, so a new GeoPoint with equal coordinates still queues a move.
      if (markers.get(i).getPosition()!=point) {
         GeoPoint[] points = new GeoPoint[2];
         points[0]=markers.get(i).getPosition();
         points[1]=point;
         MainActivity.update_points_coords.add(points);
         MainActivity.update_points.add(call);
      }
   }
   
   public int size()
   {
      return markers.size();
   }
   
   public int getIndex(String call)
   {
      int i;
      for (i=0; i<markers.size(); i++)
         if (markers.get(i).getCall().equals(call)) {
           return i;
         }
      return -1;
   }
   
   public String getCall(int index)
   {
      return markers.get(index).getCall();
   }
   
   public void remove(int index, MapView mapView)
   {
     // Detaches the marker from the map before dropping the entry; later indexes shift down by
     // one.
     markers.get(index).remove(mapView);
     markers.remove(index);
   }
   
   public MarkerCar get(int index)
   {
      return markers.get(index);
   }
   
   private class MyInfoWindow extends MarkerInfoWindow {
      DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
             // Every button falls to the default branch and does nothing.
             switch(which) {
             default:
                return;
             }
         }
      };
      String myIndex;
      String myAddress;
      String myComment;

      public MyInfoWindow(String index, int layoutResId, MapView mapView, String address, String comment) {
         super(layoutResId, mapView);
         myIndex=index;
         myAddress=address;
         myComment=comment;
      }

      @Override
      public void onClose() {
      }

      @Override
      public void onOpen(Object arg0) {
         TextView txtTitle = (TextView) mView.findViewById(R.id.bubble_title);
         TextView txtDescription = (TextView) mView.findViewById(R.id.bubble_description);
         
         // Shows the address as the title, and the comment as the description or hides it when
         // empty. It then starts GetHTTPDriverInfoMap with the comment and closes the window right
         // away.
         txtTitle.setText(myAddress);
         if (myComment.length()>0)
            txtDescription.setText(myComment);
         else txtDescription.setVisibility(View.GONE); 
         
         GetHTTPDriverInfoMap get_driver_info = new GetHTTPDriverInfoMap(myComment);
         get_driver_info.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         close();
      }      
   }
}
