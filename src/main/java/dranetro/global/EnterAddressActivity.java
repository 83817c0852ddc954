/*
 * Lets the user edit a street, house and entrance for either the main address (id_address 0, kept
 * in Global_vars.url_*) or extra address N (kept in MainActivity.Addresses[N-1], with its button
 * in AddressButtons[N-1]). onCreate fills the street suggestion list, prefills the three fields
 * from the chosen slot and makes list taps fill the street field. Going back writes the fields to
 * that same slot and rebuilds the matching button label before finishing. All state, including
 * id_address, lives in static fields shared with MainActivity, so only the latest instance is
 * reachable through them.
 */
package dranetro.global;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import dranetro.global.data.GetHTTPStreetList;
import dranetro.global.data.Global_vars;

public class EnterAddressActivity extends Activity {
   /**
    * Set in onCreate to the newest instance; onBackPressed finishes the screen through it.
    */
   public static Activity enterAddressActivity;
   /**
    * Slot selector: 0 is the main address and N>=1 is extra address N. It is static, so it keeps
    * its last value when an intent carries no extras.
    */
   public static int id_address;
   /**
    * Street names read from the streets file, one per line, and cleared before each read.
    */
   public static ArrayList<String> streets = new ArrayList<String>();
   public static ArrayAdapter<String> adapter=null;
   public static EditText street, home, entrance;
   public static ListView streetList;
   public static Context context;

   @Override  
   protected void onCreate(Bundle savedInstanceState) {  
     super.onCreate(savedInstanceState);  
     requestWindowFeature(Window.FEATURE_NO_TITLE);  
     setContentView(R.layout.enter_street);
     context=this;
     enterAddressActivity=this;
     street=(EditText) findViewById(R.id.street);
     home=(EditText) findViewById(R.id.home);
     entrance=(EditText) findViewById(R.id.entrance);
     streetList=(ListView) findViewById(R.id.streetList);
     
     // On the first open the street list comes from the server (GetHTTPStreetList caches it to the
     // file), or from the file when the host lookup fails. The flag is then cleared, so every later
     // open reads the file.
     if (MainActivity.getStreetListFirstTime) {
        if (!isInternetAvailable()) {
            loadStreetListFromFile();
        } else {
            new GetHTTPStreetList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        MainActivity.getStreetListFirstTime = false;
     } else {
        loadStreetListFromFile();
     }
     
     // The watcher's callbacks are all empty, so typing in the street field triggers nothing else
     // here.
     street.addTextChangedListener(new editTextWatcher(street));

     // id_address is overwritten only when extras exist; with no extras the value from an earlier
     // open is reused.
     Bundle bundle = getIntent().getExtras();
     if (bundle!=null) 
     	id_address = bundle.getInt("ID_ADDRESS");

     if (id_address==0) {
    	 if (!Global_vars.url_street.equals("")) {
    		 // A leading dot is dropped and the shortened value is stored back, so ".Lenina"
    		 // becomes "Lenina" both in the field and in Global_vars.
    		 if (Global_vars.url_street.charAt(0)=='.')
    			 Global_vars.url_street = Global_vars.url_street.substring(1,Global_vars.url_street.length());
    		 street.setText(Global_vars.url_street);
    	 }
    	 if (!Global_vars.url_home.equals(""))
    		 home.setText(Global_vars.url_home);
    	 if (!Global_vars.url_entrance.equals(""))
    		 entrance.setText(Global_vars.url_entrance);
     } else if (id_address>=1) {
       // Extra addresses from the second one on need coordinate slots; initializeCoords makes
       // add_lat and add_lon hold at least id_address-1 entries.
       if (id_address>=2)
          initializeCoords();
       // Empty stored parts are skipped, so the layout's own text stays in that field.
       if (!MainActivity.Addresses[id_address-1][0].equals(""))
           street.setText(MainActivity.Addresses[id_address-1][0]);
       if (!MainActivity.Addresses[id_address-1][1].equals(""))
           home.setText(MainActivity.Addresses[id_address-1][1]);
       if (!MainActivity.Addresses[id_address-1][2].equals(""))
           entrance.setText(MainActivity.Addresses[id_address-1][2]);
     }
     // Puts the cursor after any prefilled text so that typing appends to it.
     street.setSelection(street.getText().length());
     home.setSelection(home.getText().length());
     
     streetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int id, long arg3) {
           // The id argument is the row position. The tapped street replaces the field text, and
           // the cursor moves to its end.
           street.setText(streetList.getItemAtPosition(id).toString());
           street.setSelection(street.getText().toString().length());
        }
    });
   }
  
    @Override  
    public void onBackPressed() {
      // Going back always saves the edits; this screen has no path that discards them.
      if (id_address==0) {
            Global_vars.url_street = street.getText().toString();
            Global_vars.url_home   = home.getText().toString();
            Global_vars.url_entrance = entrance.getText().toString();
            // The label is built in steps from the button's current text: the street, then ",
            // home", then ", КВ" or ", П" plus the entrance, chosen by s_entrance. For example,
            // street Lenina, home 5 and entrance 3 with s_entrance "кв" give "Lenina, 5, КВ3".
            if (!Global_vars.url_street.equals(""))
                MainActivity.btn_enter_address.setText(Global_vars.url_street);
            
            if (!Global_vars.url_home.equals(""))
                MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", " + Global_vars.url_home);
            
            if (!Global_vars.url_entrance.equals(""))
                if (Global_vars.s_entrance.equals("кв"))
                    MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", КВ" + Global_vars.url_entrance);
                else
                    MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", П" + Global_vars.url_entrance);
        }
        else if (id_address>=1) {
            // Writes back to the same row onCreate read from, so Addresses must have at least
            // id_address rows.
            MainActivity.Addresses[id_address-1][0] = street.getText().toString();
            MainActivity.Addresses[id_address-1][1] = home.getText().toString();
            MainActivity.Addresses[id_address-1][2] = entrance.getText().toString();
           if (!MainActivity.Addresses[id_address-1][0].equals(""))
              MainActivity.AddressButtons[id_address-1].setText(MainActivity.Addresses[id_address-1][0]);
           if (!MainActivity.Addresses[id_address-1][1].equals(""))
              MainActivity.AddressButtons[id_address-1].setText(MainActivity.AddressButtons[id_address-1].getText().toString() + ", "  + MainActivity.Addresses[id_address-1][1]);
           if (!MainActivity.Addresses[id_address-1][2].equals(""))
               if (Global_vars.s_entrance.equals("кв"))
                  MainActivity.AddressButtons[id_address-1].setText(MainActivity.AddressButtons[id_address-1].getText().toString() + ", КВ" + MainActivity.Addresses[id_address-1][2]);
               else
                   MainActivity.AddressButtons[id_address-1].setText(MainActivity.AddressButtons[id_address-1].getText().toString() + ", П" + MainActivity.Addresses[id_address-1][2]);
        }
        // Finishes through the static reference, which onCreate set to this instance.
        enterAddressActivity.finish();
    }
    
    /**
     * Repeats the save-and-relabel steps of onBackPressed for the same slot, then finishes.
     */
    private void confirmAddress()
    {
      if (id_address==0) {
    	  Global_vars.url_street = street.getText().toString();
    	  Global_vars.url_home	 = home.getText().toString();
    	  Global_vars.url_entrance = entrance.getText().toString();
    	  if (!Global_vars.url_street.equals(""))
    	     MainActivity.btn_enter_address.setText(Global_vars.url_street);
     	  if (!Global_vars.url_home.equals(""))
     		 MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", " + Global_vars.url_home);
     	  if (!Global_vars.url_entrance.equals(""))
              if (Global_vars.s_entrance.equals("кв"))
                  MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", КВ" + Global_vars.url_entrance);
              else
                  MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", П" + Global_vars.url_entrance);
       }
      else if (id_address>=1) {
         MainActivity.Addresses[id_address-1][0] = street.getText().toString();
         MainActivity.Addresses[id_address-1][1] = home.getText().toString();
         MainActivity.Addresses[id_address-1][2] = entrance.getText().toString();
         if (!MainActivity.Addresses[id_address-1][0].equals(""))
             MainActivity.AddressButtons[id_address-1].setText(MainActivity.Addresses[id_address-1][0]);
         if (!MainActivity.Addresses[id_address-1][1].equals(""))
            MainActivity.AddressButtons[id_address-1].setText(MainActivity.AddressButtons[id_address-1].getText().toString() + ", "  + MainActivity.Addresses[id_address-1][1]);
         if (!MainActivity.Addresses[id_address-1][2].equals(""))
             if (Global_vars.s_entrance.equals("кв"))
                MainActivity.AddressButtons[id_address-1].setText(MainActivity.AddressButtons[id_address-1].getText().toString() + ", КВ" + MainActivity.Addresses[id_address-1][2]);
             else
                MainActivity.AddressButtons[id_address-1].setText(MainActivity.AddressButtons[id_address-1].getText().toString() + ", П" + MainActivity.Addresses[id_address-1][2]);
      }
      enterAddressActivity.finish();        
    }

    /**
     * Grows Global_vars.add_lat and add_lon together to id_address-1 entries and never shrinks
     * them; each new slot starts at 0.0.
     */
    private void initializeCoords()
    {
       // For example, id_address 3 with both arrays null creates two zero entries in each.
       if (Global_vars.add_lat==null && Global_vars.add_lon==null) {
          Global_vars.add_lat = new double[id_address-1];
          Global_vars.add_lon = new double[id_address-1];
          for (int i=0; i<Global_vars.add_lat.length; i++) {
             Global_vars.add_lat[i]=0.0;
             Global_vars.add_lon[i]=0.0;
          }
       } else if (Global_vars.add_lat.length<id_address-1) {
          // For example, length 1 with id_address 4 copies the one entry aside and reallocates to
          // length 1+(3-1)=3. It then restores index 0 and zeroes indexes 1 and 2. Arrays that are
          // already long enough are left untouched.
          double[] t_add_lat = new double[Global_vars.add_lat.length];
          double[] t_add_lon = new double[Global_vars.add_lon.length];
          int i;
          for (i=0; i<t_add_lat.length; i++) {
             t_add_lat[i] = Global_vars.add_lat[i];
             t_add_lon[i] = Global_vars.add_lon[i];
          }
          Global_vars.add_lat   = new double[t_add_lat.length+(id_address-1-Global_vars.add_lat.length)];
          Global_vars.add_lon   = new double[t_add_lon.length+(id_address-1-Global_vars.add_lon.length)];
          for (i=0; i<t_add_lat.length; i++) {
             Global_vars.add_lat[i]=t_add_lat[i];
             Global_vars.add_lon[i]=t_add_lon[i];
          }
          for (i=t_add_lat.length; i<Global_vars.add_lat.length; i++) {
             Global_vars.add_lat[i]=0.0;
             Global_vars.add_lon[i]=0.0;
          }
     }
    }
    
    /**
     * Available means the host name resolved without an exception. Any exception yields false.
     * The lookup runs on a pool thread, since Android refuses network access on the UI thread.
     */
    public boolean isInternetAvailable() {
        InetAddress ip;
        boolean isAvailable = false;
       try {
         FutureTask<InetAddress> lookup = new FutureTask<InetAddress>(() -> InetAddress.getByName("google.com"));
         AsyncTask.THREAD_POOL_EXECUTOR.execute(lookup);
         // get() blocks the calling thread until the pool thread finishes the lookup. A failed
         // lookup arrives as an ExecutionException and is caught below.
         ip = lookup.get();
         // Any returned address passes this test, so a lookup that completes yields true.
         if (!ip.equals(""))
           isAvailable = true;
        } catch (Exception e) {
        }
        return isAvailable;
    }
    
    public void loadStreetListFromFile() {
       try {
          // A single loading row is set first. It stays in the list if the read fails with an
          // IOException other than a missing file.
          String [] load = {getResources().getString(R.string.t_load_streets)};
          adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, load);
          streetList.setAdapter(adapter);
          String streetsFileFullPath = Global_vars.f_streets;
          // openFileInput opens a file by name in the app's private files directory. A missing
          // file throws FileNotFoundException, which is handled below.
          BufferedReader streetsLoad = new BufferedReader(new InputStreamReader(openFileInput(streetsFileFullPath)));
          // Clearing first keeps repeated opens from duplicating streets in the shared static
          // list.
          streets.clear();
          String line;
          while ((line=streetsLoad.readLine())!=null)
             streets.add(line);
          streetsLoad.close();
          adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, streets);
          streetList.setAdapter(adapter);
       } catch (FileNotFoundException fe) {
          // With no cached file yet, one empty row replaces the loading row.
          String [] empty = {""};
          adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, empty);
          streetList.setAdapter(adapter);
       } catch(IOException e) {
          e.printStackTrace();
       }
    }
    
    /**
     * Keeps the watched view; beforeTextChanged, onTextChanged and afterTextChanged all have empty
     * bodies.
     */
    public class editTextWatcher implements TextWatcher {
        private View view;
        private editTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
