/*
 * Backs a list of saved entries, each held as a string-keyed map, and builds one row view per map.
 * An empty map stands for a placeholder row that shows a no-results message. Any other map becomes
 * a row with an icon, two names and a delete button. Pressing delete passes the entry's id and
 * value to the owning activity's confirmation dialog, so this adapter never removes items itself.
 */
package com.zalvavan.Facta.Helper;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvavan.Facta.Activity.MypageActivity;
import com.zalvavan.Facta.AppDelegate;
import com.zalvavan.Facta.Config.Utility;
import com.zalvavan.Facta.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MypageResultAdapter extends BaseAdapter {
    private MypageActivity myActivity;
    private Resources myResources;
    private LayoutInflater myInflater;
    private ArrayList<HashMap<String, Object>> myList;

    public MypageResultAdapter(MypageActivity act, Resources res, ArrayList<HashMap<String, Object>> list) {
        myActivity = act;
        myResources = res;
        myList = list;
        myInflater = LayoutInflater.from(myActivity);
    }

    public int getCount() {
        return myList.size();
    }

    public HashMap<String, Object> getItem(int position) {
        return myList.get(position);
    }

    public long getItemId(int position) {
        // indexOf returns the first map equal by content, so equal maps share an id; for example,
        // empty maps at positions 0 and 1 both get id 0.
        return myList.indexOf(getItem(position));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so that the click listener below can read this entry's map.
        final HashMap<String, Object> data = myList.get(position);
        View view;

        if (data.isEmpty()) {
            // convertView is ignored, so a new row is inflated on every call, with no parent.
            view = myInflater.inflate(R.layout.blank_list, null);
            TextView tvMsg = view.findViewById(R.id.message);
            tvMsg.setText(myResources.getString(R.string.argame_history_no_result));
        } else {
            view = myInflater.inflate(R.layout.mypage_list, null);
            ImageView imageView = view.findViewById(R.id.image);
            // The default icon is set first, so it stays in place when imageUrl is empty and
            // before any downloaded image replaces it.
            imageView.setImageResource(R.drawable.argame_default_icon);
            String imageUrl = (String) data.get("imageUrl");
            if (!imageUrl.isEmpty()) {
                Utility.downloadImage(AppDelegate.getExecutor(), imageView, imageUrl);
            }
            imageView.setClipToOutline(true);
            TextView argameName = view.findViewById(R.id.argame_name);
            argameName.setText((String) data.get("argameName"));
            TextView providerName = view.findViewById(R.id.provider_name);
            providerName.setText((String) data.get("providerName"));
            Button button = view.findViewById(R.id.delete_btn);
            button.setText(myResources.getString(R.string.argame_delete));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // targetId must be a decimal integer string; otherwise parseInt throws when
                    // the button is pressed, not while the row is built.
                    deleteArgame(Integer.parseInt((String) data.get("targetId")),
                            (String) data.get("targetValue"));
                }
            });
        }
        return view;
    }

    private void deleteArgame(int targetId, String targetValue) {
        myActivity.showConfirmDeleteDialog(targetId, targetValue);
    }
}
