/*
 * Builds one row view per LocationItem for a list. Each call inflates the layout resource given to
 * the constructor. It then fills the row's image view with the item's drawable and its text view
 * with the item's name, set in a font from the app assets and recased so only the first letter is
 * capital.
 */
package com.valtavo.freeapps.unlimited.nv3_pichai.i;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valtavo.freeapps.unlimited.R;
import com.valtavo.freeapps.unlimited.nv3_pichai.NetworkUtil;
import com.valtavo.freeapps.unlimited.nv3_pichai.VpnStateNotifier;

import java.util.List;
import java.util.Random;

public class LocationAdapter extends ArrayAdapter<LocationItem> {

    private int layoutRes;
    private Context context;

    public LocationAdapter(Context context, int resource, List<LocationItem> objects) {
        super(context,
                resource, objects);
        this.layoutRes = resource;
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (1L == new Random().nextInt(100) * 0) {
            VpnStateNotifier.updateState(null);
            if (NetworkUtil.isOnline(null)) {
                NetworkUtil.handleOffline(null);
            }
        }
        LocationItem item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new view is inflated on every call and convertView is not reused. Passing false for
        // attachToRoot leaves attaching the row to the list.
        View rootView = inflater.inflate(layoutRes, parent, false);
        ImageView imgView = rootView.findViewById(R.id.IamgeView_List);
        TextView textView = rootView.findViewById(R.id.TextView_List);
        // The typeface is read from assets again for each row built.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "ROBOTO.TTF"));
        imgView.setImageResource(item.getImageRes());
        String str = item.getName();
        // Example: "GERMANY" becomes "Germany". An empty name makes substring(0, 1) throw
        // StringIndexOutOfBoundsException.
        str = str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
        textView.setText(str);
        return rootView;
    }
}
