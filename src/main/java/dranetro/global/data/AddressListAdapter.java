/*
 * Feeds a list view from two parallel string arrays, so row i shows address1[i] on its first label
 * and address2[i] on its second. The second label is hidden when it is empty.
 */
package dranetro.global.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dranetro.global.R;

public class AddressListAdapter extends BaseAdapter {
     Context context;
     String[] address1;
     String[] address2;
     /**
      * Static, so every new adapter replaces the inflater that all instances use.
      */
     private static LayoutInflater inflater=null;
     public AddressListAdapter(Context editLocationActivity, String[] addresses1, String[] addresses2) {
          context = editLocationActivity;
          address1 = addresses1;
          address2 = addresses2;
          inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     }
    public  class Holder
     {
         TextView adr1;
         TextView adr2;
     }
     @Override
     public int getCount() {
          // The row count comes only from address1, so address2 must have at least as many entries
          // or getView throws.
          return address1.length;
     }

     @Override
     public Object getItem(int position) {
          // Returns the position itself, not the address text.
          return position;
     }

     @Override
     public long getItemId(int position) {
          return position;
     }
     @Override
     public View getView(final int position, View convertView, ViewGroup parent) {
          Holder holder = new Holder();
          View rowView;
          // A new row is inflated on every call and convertView is not reused.
          rowView = inflater.inflate(R.layout.list_item, null);

          holder.adr1=(TextView) rowView.findViewById(R.id.label);
          holder.adr2=(TextView) rowView.findViewById(R.id.labe2);
          holder.adr1.setText(address1[position]);
          holder.adr2.setText(address2[position]);
          // An empty second line is set to GONE, so the row shrinks to a single label.
          if(holder.adr2.getText().toString().equals(""))
          {
              holder.adr2.setVisibility(View.GONE);
          }
          return rowView;
     }
}
