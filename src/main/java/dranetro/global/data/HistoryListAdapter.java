/*
 * Shows saved addresses as list rows, each with an address text, a favorite icon and a delete
 * icon, and lets taps on them act on Global_vars.adress_list by row position. The position passed
 * to getView indexes both the display arrays given to the constructor and adress_list, so those
 * must keep the same order and length. Toggling a favorite or deleting a row changes adress_list
 * and then calls MainActivity.sortAddressesByFavorites. Tapping the text copies that row into
 * MainActivity's widgets and Global_vars and switches tab.
 */
package dranetro.global.data;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dranetro.global.MainActivity;
import dranetro.global.R;

public class HistoryListAdapter extends BaseAdapter{

    String result[];
    Context context;
    int imageId[];
    /**
     * Static, so each new adapter replaces the inflater used by every instance.
     */
    private static LayoutInflater inflater = null;
    /**
     * addresses and favoriteIcons are read at the same position, so favoriteIcons needs at least
     * as many entries as addresses.
     */
    public HistoryListAdapter(Context mainActivity, String[] addresses, int[] favoriteIcons) {
        result = addresses;
        context = mainActivity;
        imageId = favoriteIcons;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public class Holder
    {
        TextView tv;
        ImageView favorite;
        ImageView delete;
    }

    @Override
    public int getCount() {
        return result.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the address string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and ignores convertView, so no row view is reused while
        // scrolling, and the Holder is never stored on the view.
        Holder holder=new Holder();
        View rowView;

        rowView = inflater.inflate(R.layout.history_list_item, null);
        holder.tv = (TextView) rowView.findViewById(R.id.address);
        holder.favorite = (ImageView) rowView.findViewById(R.id.favorite);
        holder.delete = (ImageView) rowView.findViewById(R.id.delete);
        holder.tv.setText(result[position]);
        holder.favorite.setImageResource(imageId[position]);
        holder.delete.setImageResource(R.drawable.delete);

        // The delete icon is shown only if MainActivity.orderHistoryIsEditable is true when the
        // row is built.
        if(!MainActivity.orderHistoryIsEditable){
            holder.delete.setVisibility(View.GONE);
        }

        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the favorite flag in column 7. "0" becomes "1", and any other value,
                // including "1", becomes "0"; a row without column 7 is left as it is. The list is
                // then re-sorted by favorites.
                if (Global_vars.adress_list[position].length > 7 && Global_vars.adress_list[position][7].equals("0")){
                    Global_vars.adress_list[position][7] = "1";
                }else if (Global_vars.adress_list[position].length > 7){
                    Global_vars.adress_list[position][7] = "0";
                }
                MainActivity.sortAddressesByFavorites();

            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder ad = new AlertDialog.Builder(context);
                ad.setMessage(R.string.t_delete_address);  // сообщение
                ad.setPositiveButton(R.string.b_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {

                        // Removing the row at position shifts later rows down by one. With 4 rows
                        // and position 1, rows 0, 2 and 3 become 0, 1 and 2. Each slot receives
                        // the old row array itself, replacing the empty 8-column row allocated
                        // here.
                        String new_address_history[][] = new String[Global_vars.adress_list.length -1][8];

                        for (int i = 0; i < Global_vars.adress_list.length; i++){
                            if (i != position){
                                if (i < position){
                                    new_address_history[i] = Global_vars.adress_list[i];
                                }else if(i > position){
                                    new_address_history[i - 1] = Global_vars.adress_list[i];
                                }
                            }

                        }

                        Global_vars.adress_list = new_address_history;

                        MainActivity.sortAddressesByFavorites();

                    }
                });
                // The No button closes the dialog with adress_list unchanged.
                ad.setNegativeButton(R.string.b_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });

                ad.show();

            }
        });

        holder.tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each column is applied only when the row is long enough. A row of length 2 sets
                // just the city and street, and house, entrance, coordinates and precision keep
                // their previous values.
                if (Global_vars.adress_list != null){
                    if (Global_vars.adress_list[position].length > 0){

                        MainActivity.textCity.setText(Global_vars.adress_list[position][0]);
                        Global_vars.url_city = Global_vars.adress_list[position][0];

                    }
                    if (Global_vars.adress_list[position].length > 1){

                        // A street text starting with '.' is shown without that first character,
                        // while url_street keeps the full text including the dot.
                        if (Global_vars.adress_list[position][1].charAt(0) == '.'){
                            MainActivity.btn_enter_address.setText(Global_vars.adress_list[position][1].substring(1, Global_vars.adress_list[position][1].length()));
                        }else{
                            MainActivity.btn_enter_address.setText(Global_vars.adress_list[position][1]);
                        }
                        Global_vars.url_street = Global_vars.adress_list[position][1];

                    }
                    if (Global_vars.adress_list[position].length > 2){

                        if (!Global_vars.adress_list[position][2].equals("")){
                            // House and entrance are appended to the button text only when
                            // non-empty, and the entrance gets the prefix ", П".
                            MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", " + Global_vars.adress_list[position][2]);
                        }
                        Global_vars.url_home = Global_vars.adress_list[position][2];

                    }
                    if (Global_vars.adress_list[position].length > 3){

                        if (!Global_vars.adress_list[position][3].equals("")){
                            MainActivity.btn_enter_address.setText(MainActivity.btn_enter_address.getText().toString() + ", П" + Global_vars.adress_list[position][3]);
                        }
                        Global_vars.url_entrance = Global_vars.adress_list[position][3];

                    }
                    if (Global_vars.adress_list[position].length > 4){

                        // Columns 4 and 5 must parse as doubles and column 6 as an int; a
                        // NumberFormatException from parsing is not caught here.
                        Global_vars.lat = Double.parseDouble(Global_vars.adress_list[position][4]);

                    }
                    if (Global_vars.adress_list[position].length > 5){

                        Global_vars.lon = Double.parseDouble(Global_vars.adress_list[position][5]);

                    }
                    if (Global_vars.adress_list[position].length > 6){

                        MainActivity.coords_precision = Integer.parseInt(Global_vars.adress_list[position][6]);

                    }

                    // url_step 2 and tab 3 are set for every tapped row, even when some columns
                    // were missing.
                    Global_vars.url_step = 2;
                    MainActivity.mTabHost.setCurrentTab(3);

                }

            }
        });

        // The whole row gets a listener that does nothing, so only the text and the two icons
        // react to taps.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        return rowView;
    }

}
