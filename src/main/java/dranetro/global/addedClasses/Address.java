/*
 * Holds one address (country, city, street, home, entrance) with its coordinates, and can check,
 * format, copy and overwrite it. Validity needs a non-empty city and a non-null LatLng, and
 * isValid also needs a non-empty street. getCopy builds an independent copy with its own LatLng,
 * while remakeFrom overwrites this object in place and shares the source's LatLng object.
 */
package dranetro.global.addedClasses;

import android.content.Context;

public class Address {
    private String country="";
    private String city="";
    private String street="";
    private String home="";
    private String entrance="";
    /**
     * Only the six-argument constructor stores the context; the other constructors leave it null.
     */
    private Context context;
    private LatLng latLng;
    public Address(Context context){}
    public Address(Context context, String street){
        this.street=street;
    }
    public Address(Context context, String city, String street, String home, String entrance, LatLng latLng){
        this.context=context;
        this.city=city;
        this.street=street;
        this.home=home;
        this.entrance=entrance;
        this.latLng=latLng;
    }
    public Address(Context context, String street, LatLng latLng){
        this.street=street;
        this.latLng=latLng;
    }
    public String getCity(){
        return city;
    }
    public String getHome(){
        return home;
    }
    public String getEntrance(){return entrance;}
    public LatLng getLatLng(){return latLng;}
    public void setStreet(String street){
        this.street=street;
    }
    public void setCity(String city){
        this.city=city;
    }
    public void setHome(String home){this.home=home;}
    public void setEntrance(String entrance){this.entrance=entrance;}
    public void setLatLng(LatLng latLng){this.latLng=latLng;}
    public void setCountry(String country){this.country=country;}
    public String getCountry(){return country;}

    /**
     * False when street or city is null or empty, or when there are no coordinates.
     */
    public boolean isValid(){
        boolean res=true;
        if(street==null || street.equals("") || city==null || city.equals(""))res=false;
        if(latLng==null)res=false;
        return res;
    }
    /**
     * Same as isValid except the street may be empty, so a city plus coordinates is enough.
     */
    public boolean isValidWithoutStreet(){
        boolean res=true;
        if(city==null || city.equals(""))res=false;
        if(latLng==null)res=false;
        return res;
    }
    public String getStreet() {
        return street;
    }
    /**
     * Appends each non-empty part after ", ": street "Main", home "5", entrance "" gives "Main,
     * 5". Home and entrance must be non-null, since equals is called on them.
     */
    public String getStreetWithHomeEntrance(){
        String homeS;
        String s;
        if(home.equals(""))homeS=""; else homeS=", "+home;
        if(entrance.equals(""))s=""; else s=", "+entrance;
        return street+homeS+s;
    }
    //true if either name contains the other, ignoring case
    private boolean contains(String city, String taxiCity){
        return city.toUpperCase().contains(taxiCity.toUpperCase() ) || taxiCity.toUpperCase().contains(city.toUpperCase() ) ;
    }
    public Address getCopy(){
        //возвращает полную копию себя
        LatLng latLngT=null;
        // A null latLng stays null in the copy; otherwise a new LatLng is made, so moving the
        // copy's point leaves this one unchanged.
        if(latLng!=null)latLngT=latLng.getCopy();
        Address copy=new Address(context, city, street, home, entrance, latLngT);
        // Country is not a constructor argument, so it is copied separately.
        copy.country=country;
        return copy;
    }
    public void remakeFrom(Address address){
        this.country=address.country;
        this.city=address.city;
        this.street=address.street;
        this.home=address.home;
        this.entrance=address.entrance;
        // The LatLng reference is shared, not copied, so later changes to its public fields show
        // in both addresses.
        this.latLng=address.latLng;
    }
}
