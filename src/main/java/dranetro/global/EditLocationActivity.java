/*
 * Lets the user pick a location for one address slot, either by dragging a map whose center
 * becomes the point or by typing text that is searched for suggestions, and then writes the chosen
 * text back into MainActivity and Global_vars. The slot comes from the ID_ADDRESS extra: 0 uses
 * Global_vars.lat/lon and url_street, 1 uses end_lat/end_lon, and 2 or more use the
 * add_lat/add_lon arrays at index id_address-2. The map, the marker, the text field and the
 * suggestion list are static fields, so the async tasks this class starts and other classes can
 * reach them. Static flags such as firstTime and was_scrolled outlive one activity instance, so
 * the back, destroy and confirm paths reset them.
 */
package dranetro.global;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import dranetro.global.data.AddressListAdapter;
import dranetro.global.data.DetectingAddress;
import dranetro.global.data.GetHTTPPreCalculation;
import dranetro.global.data.GettingAddressCoordinates;
import dranetro.global.data.Global_vars;
import dranetro.global.data.PlacesAutocomplete;
import dranetro.global.data.myTileSource;

public class EditLocationActivity extends Activity {
	
	/**
	 * Delays the suggestion search; each qualifying keystroke replaces the timer, so the search
	 * runs only after one second without further typing.
	 */
	private MyTimerTask mMyTimerTask;
	private Timer mTimer;

	private static MapView myOpenMapView;
	private static MapController myMapController;
	private static GeoPoint defPoint;
	public static Marker startMarker;
	public static ListView auto_complete_list;

	public static EditText btn_confirm;
	public static ImageView btn_ok;

	/**
	 * True until the first layout has centered the map; while true, text changes, scroll flags and
	 * timer runs are ignored.
	 */
	private static boolean firstTime = true;
	/**
	 * Set by a map scroll and read on the next finger lift to start one address lookup for the new
	 * center.
	 */
	private static boolean scrolled = false;

	/**
	 * While true, text changes made by code or after a map move do not schedule a search.
	 */
	public static boolean was_scrolled = false;
	public static boolean selected_address = false;
	public static boolean detected_address = false;
	/**
	 * Counts text changes since the last reset (scroll, list pick or finger lift); a search is
	 * scheduled only once it exceeds 2.
	 */
	private int textChanged = 0;
	private DetectingAddress detecting = null;
	private PlacesAutocomplete places = null;

	public static int id_address;
	public static int index;
	public static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.enter_address);
	    
	    context=this;
	    
	    btn_ok = (ImageView) findViewById(R.id.btn_ok);
        
        //Get ID_ADDRESS
        Bundle extras = getIntent().getExtras();
        if(extras !=null) {
        	// If the extra is missing, id_address keeps its static value from an earlier instance,
        	// or 0 on first use.
        	id_address = extras.getInt("ID_ADDRESS");
        }
        
        // Makes sure add_lat/add_lon have at least id_address-1 slots; for example id_address 4
        // needs 3 slots and uses index 2.
        if (id_address >= 2) {
        	if (Global_vars.add_lat == null && Global_vars.add_lon == null) {
	        	Global_vars.add_lat = new double[(id_address-1)];
	        	Global_vars.add_lon = new double[(id_address-1)];
	    		for (int i=0; i<Global_vars.add_lat.length; i++) {
	    			Global_vars.add_lat[i] = 0;
	    			Global_vars.add_lon[i] = 0;
	    		}
	    		index = id_address-2;
        	} else {
        		// The arrays are grown, never shrunk. Example: length 1 and id_address 4 copies
        		// slot 0 into new arrays of length 1+(3-1)=3 and zeroes slots 1 and 2.
        		if (Global_vars.add_lat.length < (id_address-1)) {
        			double[] t_add_lat = new double[Global_vars.add_lat.length];
        			double[] t_add_lon = new double[Global_vars.add_lon.length];
        			for (int i=0; i<t_add_lat.length; i++) {
        				t_add_lat[i] = Global_vars.add_lat[i];
        				t_add_lon[i] = Global_vars.add_lon[i];
        			}
        			Global_vars.add_lat = new double[t_add_lat.length+((id_address-1)-Global_vars.add_lat.length)];
        			Global_vars.add_lon = new double[t_add_lon.length+((id_address-1)-Global_vars.add_lon.length)];
        			for (int i=0; i<t_add_lat.length; i++) {
        				Global_vars.add_lat[i] = t_add_lat[i];
        				Global_vars.add_lon[i] = t_add_lon[i];
        			}
        			for (int i=t_add_lat.length; i<Global_vars.add_lat.length; i++) {
        				Global_vars.add_lat[i] = 0;
        				Global_vars.add_lon[i] = 0;
        			}
        		}
        		index = id_address-2;
        	}
        }
	    
        auto_complete_list = (ListView) findViewById(R.id.auto_complete);
        auto_complete_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	TextView textView = (TextView) view.findViewById(R.id.label);
		    	TextView textView2 = (TextView) view.findViewById(R.id.labe2);
		    	auto_complete_list.setVisibility(View.GONE);
		    	textChanged = 0;
		    	selected_address = true;
		    	detected_address = false;
		    	// The first label is split into street and house-number parts and the second
		    	// label's first part is taken as the city. Example: "Main Street, 12" gives
		    	// addr[0]="Main Street" and addr[1]="12".
		    	String[] addr = textView.getText().toString().split(", ");
		    	String[] addr2 = textView2.getText().toString().split(", ");
		    	if (id_address == 0) {
		    		// A city other than the default s_city is remembered separately so later
		    		// requests can use it.
		    		if (!addr2[0].equals(Global_vars.s_city)) {
		    			Global_vars.url_city = addr2[0];
		    		}
		    		Global_vars.url_street = addr[0];
		    		// A numeric second part is a house number. Any other second part that isn't
		    		// the default city is joined into the street, and the house number is left
		    		// empty.
		    		if ((addr.length > 1) && StringUtils.isNumeric(addr[1])) {
		    			Global_vars.url_home = addr[1];
		    		} else {
		    			if ((addr.length > 1) && !Global_vars.s_city.equals(addr[1])) {
		    				Global_vars.url_street = addr[0] + ", " + addr[1];
		    			}
		    			Global_vars.url_home = "";
		    			if (addr.length > 1) {
		    				MainActivity.textCity.setText(addr[1]);
		    			}
		    		}
		    		if (!Global_vars.url_street.equals("")) {
		    			MainActivity.btn_enter_address.setText(Global_vars.url_street);
		    		}
		    		if (!Global_vars.url_home.equals("")) {
		    			MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", " + Global_vars.url_home);
		    		}
		    		Global_vars.map_or_manual_entry = true;
		    	}
		    	// Raised around the setText calls below so that these programmatic changes don't
		    	// start a new search through the text watcher.
		    	was_scrolled = true;
		    	if ((addr.length > 1) && !Global_vars.s_city.equals(addr[1])) {
		    		btn_confirm.setText(addr[0] + ", " + addr[1]);
		    	} else {
		    		btn_confirm.setText(addr[0]);
		    	}
		    	// Prefixes a non-default city. Example: s_city "Hometown", labels "Main Street,
		    	// 12" and "Othertown" give "Othertown, Main Street, 12".
		    	if (!addr2[0].equals(Global_vars.s_city)) {
		    		btn_confirm.setText(addr2[0] + ", " + btn_confirm.getText().toString());
		    	}
		    	btn_confirm.setSelection(btn_confirm.getText().length());
		    	was_scrolled = false;
		    	// The full text of both labels is sent to the coordinate lookup, with spaces
		    	// turned into '+'.
		    	String input = textView.getText().toString()+", "+textView2.getText().toString();
				input = input.replace(" ", "+");
				GettingAddressCoordinates get_coords = new GettingAddressCoordinates(EditLocationActivity.this, id_address, input);
				get_coords.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// Slot id_address is stored in row id_address-1 of MainActivity.Addresses using
				// the same street, number and city rules as above, then shown on the matching
				// button.
				if (id_address >= 1) {
					MainActivity.Addresses[id_address-1][0] = addr[0];
					if ((addr.length > 1) && StringUtils.isNumeric(addr[1])) {
						MainActivity.Addresses[id_address-1][1] = addr[1];
					} else {
						if ((addr.length > 1) && !Global_vars.s_city.equals(addr[1])) {
							MainActivity.Addresses[id_address-1][0] = addr[0] + ", " + addr[1];
		    			}
		    			MainActivity.Addresses[id_address-1][1] = "";
					}
					if (!addr2[0].equals(Global_vars.s_city)) {
						MainActivity.Addresses[id_address-1][0] = addr2[0] + ", " + MainActivity.Addresses[id_address-1][0];
		    		}
					if (!MainActivity.Addresses[id_address-1][0].equals("")) {
						MainActivity.AddressButtons[id_address-1].setText(MainActivity.Addresses[id_address-1][0]);
					}
					if (!MainActivity.Addresses[id_address-1][1].equals("")) {
						MainActivity.AddressButtons[id_address-1].setText(
								(MainActivity.AddressButtons[id_address-1].getText().toString() + ", " + MainActivity.Addresses[id_address-1][1]));
					}
				}
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		    }
		});	

        btn_confirm = (EditText) findViewById(R.id.btn_confirm); 
        
		// Prefills the field with the slot's current address, or with the select-address prompt
		// when none is stored.
		if (id_address == 0) {
			if (Global_vars.url_street.equals("")) {
				btn_confirm.setText(R.string.b_select_address);
			} else {
				btn_confirm.setText(MainActivity.btn_enter_address.getText().toString());
			}
		}
		if (id_address >= 1) {
			if (MainActivity.Addresses[id_address-1][0].equals("")) {
				btn_confirm.setText(R.string.b_select_address);
			} else {
				btn_confirm.setText(MainActivity.AddressButtons[id_address-1].getText().toString());
			}
		}
		// Puts the cursor at the end so that typing continues after the prefilled text.
		btn_confirm.setSelection(btn_confirm.getText().length());

		btn_confirm.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {}

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		    // Any edit hides the old suggestions. A new search is debounced only after the first
		    // layout, after more than two changes since the last reset, and when the change did
		    // not come from a map move or list pick.
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	textChanged++;
		    	auto_complete_list.setVisibility(View.GONE);
		    	if (!firstTime && textChanged > 2) {
		    		if (was_scrolled == false) { 
		    			if (mTimer != null) {
			    			mTimer.cancel();
			                //remove previous scheduled tasks 
			    			mTimer = null; 
			            }
			            // schedule new task
			            mTimer = new Timer();
			            mMyTimerTask = new MyTimerTask();
			            mTimer.schedule(mMyTimerTask, 1000);
			            
			            // While the search is pending, the OK button is disabled and the list
			            // shows a single disabled "searching" row.
			            btn_ok.setImageResource(R.drawable.checkbox_checked_trans);
						btn_ok.setEnabled(false);
						String[] t_addr_list = {getResources().getString(R.string.t_searching_for_address)};
			            String[] t_addr_list2 = {""};
				        AddressListAdapter adapter = new AddressListAdapter(context, t_addr_list, t_addr_list2);
				        auto_complete_list.setAdapter(adapter);
		    			auto_complete_list.setVisibility(View.VISIBLE);
		    			auto_complete_list.setEnabled(false);
		    	    }
		    	}
		    }
		}); 
		
		btn_confirm.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the event is a key-down event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
		          switch (keyCode)
		          {
		              case KeyEvent.KEYCODE_ENTER:
		                // Perform action on Enter key press
		            	btn_search_address(v);
		            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		                return true;
		              default:
		                break;
		          }
		        }
		        return false;
		    }
		});
		
		btn_confirm.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Tapping the field while it shows the prompt or the not-found message replaces
		    	// that text with the city name and a space (when view_city is "t") or clears it,
		    	// so the user can type an address straight away.
		    	if (btn_confirm.getText().toString().equals(getResources().getString(R.string.b_select_address)) || btn_confirm.getText().toString().equals(getResources().getString(R.string.t_address_no_finded))) {
		    		if (Global_vars.view_city.equals("t")) {
			    		if (Global_vars.current_city.equals("")) {
			    			btn_confirm.setText(Global_vars.s_city + " ");
			    		} else {
			    			btn_confirm.setText(Global_vars.current_city + " ");
			    		}
			    		btn_confirm.setSelection(btn_confirm.getText().length());
			    	} else {
			    		btn_confirm.setText("");
			    	}
		    	}
		    }
		});
		
		myOpenMapView = (MapView)findViewById(R.id.editLocationMap);
		myOpenMapView.setBuiltInZoomControls(false);
		myOpenMapView.setMultiTouchControls(true);
		
		// Picks the tile server by map_type: 2 uses a custom tile source with four numbered hosts,
		// 4 uses an XY source with zoom 1 to 18, and any other value uses the MAPNIK tiles.
		if (Global_vars.map_type == 2) {    	
	    	ITileSource tileSourceGoogleMap = new myTileSource("Google-Map", 0, 23, 256, ".png",
	                "http://mt0.google.com/vt/lyrs=m&hl=x-local&x=%s&y=%s&z=%s&s=Galileo",
	                "http://mt1.google.com/vt/lyrs=m&hl=x-local&x=%s&y=%s&z=%s&s=Galileo",
	                "http://mt2.google.com/vt/lyrs=m&hl=x-local&x=%s&y=%s&z=%s&s=Galileo",
	                "http://mt3.google.com/vt/lyrs=m&hl=x-local&x=%s&y=%s&z=%s&s=Galileo");
			myOpenMapView.setTileSource(tileSourceGoogleMap);
	    } else if (Global_vars.map_type == 4) {
	    	String[] tiles = {"http://203.0.113.10:81/osm_tiles/"};
	    	ITileSource tileSource = new XYTileSource("Iraq", 1, 18, 256, ".png", tiles);
			myOpenMapView.setTileSource(tileSource);
	    } else {
	    	myOpenMapView.setTileSource(TileSourceFactory.MAPNIK);
	    }

		myMapController = (MapController)myOpenMapView.getController();
		myMapController.setZoom(16);

		startMarker = new Marker(myOpenMapView);
		// The anchor puts the point near the icon's bottom center, at 89% of its height. A null
		// info window keeps taps on the marker from opening a popup.
		startMarker.setIcon(getResources().getDrawable(R.drawable.people));
		startMarker.setAnchor(0.5f, 0.89f);
		startMarker.setInfoWindow(null);
		myOpenMapView.getOverlays().add(startMarker);

		ViewTreeObserver vto = myOpenMapView.getViewTreeObserver();
		// Centering waits for layout, when the map has a size. The listener runs on every layout
		// pass, but firstTime limits the centering to once per opening.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (firstTime) {
					if (id_address == 0) {
						// A stored coordinate counts as unset if either part is exactly 0, and
						// then the default s_coords strings are parsed as latitude and longitude.
						if ((Global_vars.lat != 0) && (Global_vars.lon != 0)) {
					    	GeoPoint currPosition = new GeoPoint(Global_vars.lat, Global_vars.lon);
							myOpenMapView.getController().setCenter(currPosition);
							startMarker.setPosition(currPosition);
					    } else {
					    	defPoint = new GeoPoint(Double.parseDouble(Global_vars.s_coords[0]), Double.parseDouble(Global_vars.s_coords[1]));
		    				myOpenMapView.getController().setCenter(defPoint);
		    				startMarker.setPosition(defPoint);
					    }
					} else if (id_address == 1) {
						if ((Global_vars.end_lat != 0) && (Global_vars.end_lon != 0)) {
							GeoPoint currPosition = new GeoPoint(Global_vars.end_lat, Global_vars.end_lon);
							myOpenMapView.getController().setCenter(currPosition);
							startMarker.setPosition(currPosition);
						} else {
							defPoint = new GeoPoint(Double.parseDouble(Global_vars.s_coords[0]), Double.parseDouble(Global_vars.s_coords[1]));
		    				myOpenMapView.getController().setCenter(defPoint);
		    				startMarker.setPosition(defPoint);
						}
					} else if (id_address >= 2) {
						// Reads the slot chosen in onCreate; the arrays were sized there so index
						// is in range.
						if ((Global_vars.add_lat[index] != 0) && (Global_vars.add_lon[index] != 0)) {
							GeoPoint currPosition = new GeoPoint(Global_vars.add_lat[index], Global_vars.add_lon[index]);
							myOpenMapView.getController().setCenter(currPosition);
							startMarker.setPosition(currPosition);
						} else {
							defPoint = new GeoPoint(Double.parseDouble(Global_vars.s_coords[0]), Double.parseDouble(Global_vars.s_coords[1]));
							myOpenMapView.getController().setCenter(defPoint);
		    				startMarker.setPosition(defPoint);
						}
					}
					firstTime = false;
				}
			}
		});
		myOpenMapView.setMapListener(new MapListener() {
			@Override
			public boolean onZoom(final ZoomEvent e) {
				return false;
			}
			@Override
			public boolean onScroll(final ScrollEvent e) {
				// The suggestion list is cleared when the map is moved.
				auto_complete_list.setAdapter(null);
				auto_complete_list.setVisibility(View.GONE);
				// Scrolls caused by the first centering don't count as user moves.
				if (!firstTime) {
					was_scrolled = true;
				}
				textChanged = 0;
				if (id_address == 0) {
					if (Global_vars.url_street.equals("")) {
						btn_confirm.setText(R.string.b_select_address);
					}
				}
				if (id_address >= 1) {
					if (MainActivity.Addresses[id_address-1][0].equals("")) {
						btn_confirm.setText(R.string.b_select_address);
					}
				}
				btn_confirm.setSelection(btn_confirm.getText().length());
				
				if (id_address == 0) {
					// getLatitudeE6 returns micro-degrees as an int, so dividing by 1e6 gives
					// degrees. Example: 33312345 becomes 33.312345.
					Global_vars.lat = myOpenMapView.getMapCenter().getLatitudeE6()/1e6;
					Global_vars.lon = myOpenMapView.getMapCenter().getLongitudeE6()/1e6;
				} else if (id_address == 1) {
					Global_vars.end_lat = myOpenMapView.getMapCenter().getLatitudeE6()/1e6;
					Global_vars.end_lon = myOpenMapView.getMapCenter().getLongitudeE6()/1e6;
				} else if (id_address >= 2) {
					Global_vars.add_lat[index] = myOpenMapView.getMapCenter().getLatitudeE6()/1e6;
					Global_vars.add_lon[index] = myOpenMapView.getMapCenter().getLongitudeE6()/1e6;
				}
				// This GeoPoint takes the E6 integer values directly, so no division is needed
				// here.
				startMarker.setPosition(new GeoPoint(myOpenMapView.getMapCenter().getLatitudeE6(), myOpenMapView.getMapCenter().getLongitudeE6()));
				scrolled = true;
				return false;
			}
		});
	}
	
	/**
	 * Static so code without an activity reference can move the map and marker. It needs onCreate
	 * to have set myOpenMapView and startMarker, or it throws a NullPointerException.
	 */
	public static void setMarker(Double lat, Double lon) {
		GeoPoint currPosition = new GeoPoint(lat, lon);
		myOpenMapView.getController().setCenter(currPosition);
		startMarker.setPosition(currPosition);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_UP:
				// After the map was moved, look up the address at its new center
				if (scrolled) {
					if (detecting != null) {
						detecting.cancel(false);
					}
					detecting = new DetectingAddress(EditLocationActivity.this, id_address);
					detecting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					scrolled = false;
					textChanged = 0;
					View view = getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
				break;
		}
		// Every touch is reported as handled, whatever its action.
		return true;
	}

	@Override
    public void onBackPressed()
    {
		// The static flags would otherwise carry into the next opening and skip the initial
		// centering.
		firstTime = true;
		was_scrolled = false;
        super.onBackPressed();
        finish();
    }
	
	@Override
    protected void onDestroy(){
		firstTime = true;
		was_scrolled = false;
		// Stops a pending debounced search so it cannot run after the activity is gone.
		if (mTimer != null) mTimer.cancel();
        super.onDestroy();
        finish();
    }
	
	/**
	 * Starts the suggestion search at once, showing the same disabled "searching" row as the
	 * debounced path.
	 */
	public void btn_search_address(View v) {
		btn_ok.setImageResource(R.drawable.checkbox_checked_trans);
		btn_ok.setEnabled(false);
		String[] t_addr_list = {getResources().getString(R.string.t_searching_for_address)};
        String[] t_addr_list2 = {""};
        AddressListAdapter adapter = new AddressListAdapter(context, t_addr_list, t_addr_list2);
        auto_complete_list.setAdapter(adapter);
		auto_complete_list.setVisibility(View.VISIBLE);
		auto_complete_list.setEnabled(false);
		places = new PlacesAutocomplete(context, id_address);
		places.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Saves the field's text as the address for the slot and closes the screen. The coordinates
	 * come from the map center, a list pick or a geocoding request.
	 */
	public void btn_confirm_address(View v) {
		firstTime = true;
		was_scrolled = false;
		if (id_address == 0) {
			Global_vars.url_street = btn_confirm.getText().toString();
			Global_vars.url_home = "";
			if (!Global_vars.url_street.equals("")) {
				MainActivity.btn_enter_address.setText(Global_vars.url_street);
			}
		}
		// For slots 1 and up, the price label is set to the pre-calculation text and shown, the
		// typed text goes into Addresses[id_address-1][0], and the house number is cleared.
		if (id_address >= 1) {
			MainActivity.price.setText(getResources().getString(R.string.t_pre_calculation));
			MainActivity.price.setVisibility(View.VISIBLE);
			MainActivity.Addresses[id_address-1][0] = btn_confirm.getText().toString();
			MainActivity.Addresses[id_address-1][1] = "";
			if (!MainActivity.Addresses[id_address-1][0].equals("")) {
				MainActivity.AddressButtons[id_address-1].setText(MainActivity.Addresses[id_address-1][0]);
			}
		}
		// Text that was neither picked from the list nor detected from the map has no coordinates
		// yet, so it is geocoded with the country prefixed and spaces as '+'. Otherwise slots 1
		// and up go straight to the price pre-calculation.
		if (!selected_address && !detected_address) {
			String input = Global_vars.s_country+" "+btn_confirm.getText().toString();
			input = input.replace(" ", "+");
			GettingAddressCoordinates get_coords = new GettingAddressCoordinates(EditLocationActivity.this, id_address, input);
			get_coords.execute();
		} else {
			if (id_address >= 1) {
				GetHTTPPreCalculation preCalculation = new GetHTTPPreCalculation();
				preCalculation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
		// Both flags are static, so they are cleared for the next opening.
		selected_address = false;
		detected_address = false;
        View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		finish();
	}

	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread. It searches only if the screen has been laid out, and
			// cancels any earlier PlacesAutocomplete first so that only the newest query runs.
			if (!firstTime) {
				if (places != null) {
					places.cancel(false);
				}
				places = new PlacesAutocomplete(context, id_address);
				places.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
}
