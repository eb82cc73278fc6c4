package net.qualelia.androidfree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over IIconifiedText rows. Views are created with the checkbox and editable flags
 * current at that moment.
 */
public class IconifiedTextListAdapter extends BaseAdapter {

    private static String TAG = "IconifiedTextListAdapter";

    /** Remember our context so we can use it when constructing views. */
    private Context mContext;

    private boolean showCheckBox = true;

    private boolean isEditable = false;

    private ArrayList<IIconifiedText> mItems = new ArrayList<IIconifiedText>();

    public IconifiedTextListAdapter(Context context) {
        mContext = context;
    }

    public void addItem(IIconifiedText it) {
        mItems.add(it);
    }

    /**
     * Copies the elements, so later changes to lit do not reach the adapter.
     */
    public void setListItems(List<IIconifiedText> lit) {
        mItems.clear();
        mItems.addAll(lit);
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public boolean isEditable() {
        return this.isEditable;
    }

    public void setShowCheckBox(boolean flag) {
        this.showCheckBox = flag;
    }

    /**
     * Returns the internal list. Changes made through it alter the adapter without any
     * notification.
     */
    public ArrayList<IIconifiedText> getListItems() {
        return mItems;
    }

    public void removeItem(IIconifiedText item) {
        // Removes the first item that is equal. For IconifiedFile that means the first item with a
        // matching path.
        mItems.remove(item);
    }

    /**
     * Returns the amount of items in the list adapter.
     * 
     * @return Amount of items in adapter.
     */
    public int getCount() {
        return mItems.size();
    }

    /**
     * Gets the current item at given position.
     * 
     * @return Item at position.
     */
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /*
     * Are all items in this adapter selectable?
     */
    public boolean areAllItemsSelectable() {
        return false;
    }

    /**
     * If the item at the given list position is selectable or not.
     * 
     * @param position The list item position in question.
     * @return True if the item is selectable.
     */
    public boolean isSelectable(int position) {
        // Out-of-range positions report false instead of throwing.
        boolean result = false;
        try {
            result = mItems.get(position).isSelected();
        } catch (IndexOutOfBoundsException ex) {
        }
        return result;
    }

    /**
     * Use the array index as a unique id.
     * 
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
        // Ids are positions, so an item's id shifts when earlier items are removed.
        return position;
    }

    /**
     * @param convertView The old view to overwrite, if one is passed
     * @returns a IconifiedTextView that wraps around an IconifiedText
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        IIconifiedText it = mItems.get(position);
        IconifiedTextView btv;
        if (convertView == null) {
            // Flags are applied only when a view is built. Recycled views keep the flags they were
            // created with.
            btv = new IconifiedTextView(mContext, it, position, this.showCheckBox, this.isEditable,
                    this.isEditable);
        } else { // Reuse/Overwrite the View passed
            // We are assuming(!) that it is castable!
            btv = (IconifiedTextView) convertView;
        }
        btv.setIconifiedText(it);
        // Names are shortened to 25 characters by FileUtils.truncateName.
        btv.setText(FileUtils.truncateName(it.getText(), 25));
        btv.setIcon(it);
        btv.setChecked(it.isChecked());
        btv.setFileDate(it.getFileDate());
        btv.setFileSize(it.getFileSize());
        // Recycled views are rebound to other items, so an earlier item's current view may now
        // show a different item.
        it.setCurrentView(btv);
        return btv;
    }

}
