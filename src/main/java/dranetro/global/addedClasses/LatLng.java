/*
 * Stores a latitude/longitude pair in public fields and converts it to an osmdroid GeoPoint and to
 * and from "lat;lng" text.
 */
package dranetro.global.addedClasses;

import org.osmdroid.util.GeoPoint;

public class LatLng {
    public double lat;
    public double lng;
    public LatLng(double lat, double lng){
        this.lat=lat;
        this.lng=lng;
    }
    public LatLng(){
        lat=0;
        lng=0;
    }
    /**
     * Parses the form toString writes: "55.5;37.25" gives lat 55.5, lng 37.25. Without ";" it
     * throws ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
     */
    public LatLng(String stringWithSemicolonSeparator){
        String[] coordsS=stringWithSemicolonSeparator.split(";");
        lat=Double.parseDouble(coordsS[0]);
        lng=Double.parseDouble(coordsS[1]);
    }
    public GeoPoint getAsGeoPoint() {
        return new GeoPoint(lat, lng);
    }
    @Override
    public String toString(){
        return String.valueOf(lat)+";"+String.valueOf(lng);
    }
    public LatLng getCopy(){
        return new LatLng(lat, lng);
    }
}
