/*
 * List adapter for DexFileItem rows, with one row marked as selected. add and remove are routed
 * through addDevice and removeDevice, so a title-keyed map stays in step with the list. getView
 * shows each item's subtitle and makes the image visible only when the item's title equals
 * selectedAddress.
 */
package by.garvobex.minsk.dexspy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cranems.vmdexspy.R;

import java.util.HashMap;
import java.util.Map;

public class DeviceAdapter extends ArrayAdapter<DexFileItem> {

    /**
     * Keyed by getTitle(). An item whose title is already present replaces the map entry but is
     * still appended to the list.
     */
    Map<String, DexFileItem> itemsByAddress;

    private String selectedAddress;

    public DeviceAdapter(Context context) {
        super(context, R.layout.activity_dex_settings_list_item_device);
        itemsByAddress = new HashMap<>();
        selectedAddress = null;
    }

    public void addDevice(DexFileItem item) {
        itemsByAddress.put(item.getTitle(), item);
        // This calls super.add rather than add, because add is overridden to call this method and
        // would recurse.
        super.add(item);
    }

    public void removeDevice(DexFileItem item) {
        itemsByAddress.remove(item.getTitle());
        super.remove(item);
    }

    @Override
    public void remove(DexFileItem object) {
        removeDevice(object);
    }

    @Override
    public void add(DexFileItem object) {
        addDevice(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row keeps its ViewHolder in the tag, so the views are looked up only when a
        // row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.activity_dex_settings_list_item_device, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DexFileItem item = getItem(position);
        // A null selectedAddress matches no row.
        holder.bind(item.getSubtitle(), item.getTitle().equals(selectedAddress));
        return convertView;
    }

    public void setSelectedAddress(String address) {
        selectedAddress = address;
        // Redraws every row so the mark moves to the new address.
        notifyDataSetChanged();
    }

    static class ViewHolder {

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }

        public void bind(String s, boolean flag) {
            mTextView.setText(s);
            mImageView.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
        }

        @InjectView(R.id.textView)
        TextView mTextView;

        @InjectView(R.id.imageView)
        ImageView mImageView;
    }
}
