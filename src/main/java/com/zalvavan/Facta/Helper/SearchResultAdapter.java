/*
 * Turns search results, held as string-keyed maps, into list rows. An empty map yields a row with
 * a no-results message. Any other map yields a row with an icon, a provider name and an item name.
 * Unlike MypageResultAdapter, its rows have no button, so they only display data.
 */
package com.zalvavan.Facta.Helper;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavan.Facta.AppDelegate;
import com.zalvavan.Facta.Config.Utility;
import com.zalvavan.Facta.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultAdapter extends BaseAdapter {
    private Context myContext;
    private Resources myResources;
    private LayoutInflater myInflater;
    private ArrayList<HashMap<String, Object>> myList;

    public SearchResultAdapter(Context context, Resources resources, ArrayList<HashMap<String, Object>> list) {
        this.myInflater = LayoutInflater.from(context);
        this.myList = list;
        this.myContext = context;
        this.myResources = resources;
    }

    public int getCount() {
        return this.myList.size();
    }

    public HashMap<String, Object> getItem(int position) {
        return this.myList.get(position);
    }

    public long getItemId(int position) {
        // The id is the index of the first content-equal map, so duplicate maps share the earlier
        // position's id.
        return this.myList.indexOf(getItem(position));
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        HashMap<String, Object> data = this.myList.get(i);
        View rootView;

        if (data.isEmpty()) {
            // convertView is ignored, so each call inflates a new row with no parent.
            rootView = this.myInflater.inflate(R.layout.blank_list, null);
            TextView tvMsg = rootView.findViewById(R.id.message);
            tvMsg.setText(this.myResources.getString(R.string.argame_search_no_result));
        } else {
            rootView = this.myInflater.inflate(R.layout.search_list, null);
            ImageView imageView = rootView.findViewById(R.id.image);
            imageView.setImageResource(R.drawable.argame_default_icon);
            // Each non-empty map must hold a String under imageUrl; an empty string keeps the
            // default icon and skips the download.
            String imageUrl = (String) data.get("imageUrl");
            if (!imageUrl.isEmpty()) {
                Utility.downloadImage(AppDelegate.getExecutor(), imageView, imageUrl);
            }
            // Clips drawing to the view's outline shape.
            imageView.setClipToOutline(true);
            TextView tvProviderName = rootView.findViewById(R.id.provider_name);
            tvProviderName.setText((String) data.get("providerName"));
            TextView tvItemName = rootView.findViewById(R.id.item_name);
            tvItemName.setText((String) data.get("itemName"));
        }

        return rootView;
    }
}
