/*
 * Backs a reorderable playlist list view: it holds a list of PlaylistFile, inflates rows from the
 * first layout id and binds five child views by their place in the id array. The remove and drop
 * callbacks change that list in place. getView reads the edit-mode flag and the playing item on
 * every bind, but nothing here calls notifyDataSetChanged, so callers must refresh the view after
 * changing the list or either setting. The context doubles as the click listener for every row's
 * delete view.
 */
package net.qualelia.androidfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.qualelia.androidfree.FileUtils;
import net.qualelia.androidfree.HPLog;
import net.qualelia.androidfree.R;
import net.qualelia.androidfree.listeners.DropListener;
import net.qualelia.androidfree.listeners.RemoveListener;
import net.qualelia.androidfree.media.playback.PlaylistFile;

/**
 * Adapter for playlist management. Handles remove and drop events. Extends
 * BaseAdapter by adding playlist management features.
 * 
 * 
 */
public final class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

	/**
	 * List of PlaylistFile
	 */
	private ArrayList<PlaylistFile> mContent;
	
	/**
	 * Inflater
	 */
	private LayoutInflater mInflater;
	
	/**
	 * Layouts
	 */
	private int[] mLayouts;
	
	/**
	 * view-dependent ids
	 */
	private int[] mIds;
	
	/**
	 * to store who is playing
	 */
	private PlaylistFile playingItem;
	
	/**
	 * shows whether it is in edit mode
	 */
	private boolean isEditMode;
	
	/**
	 * Context. Please cast this to {@link View.OnClickListener} 
	 * and set a listener
	 */
	private Context mContext;
	
	/**
	 * TAG
	 */
	private static String TAG = "DragNDropAdapter";
	
    /**
	 * Date format for file lists
	 */
	private static final SimpleDateFormat FILE_LIST_DATE_FORMAT =
		new SimpleDateFormat("hh:mm, MMM d, yyyy");
	
	
	/**
	 * Class for fast item access
	 * 
	 * 		
	 */
	static class ViewHolder{
		/**
		 * Child views cached in the row's tag, so recycled rows skip findViewById.
		 */
		TextView text;
		View deleteView;
		ImageView fileIcon;
		TextView date;
		TextView fileSize;
	}
	
	/**
	 * Constructor, on the playlist row and the five ids getView reads
	 * @param context
	 * @param content
	 * 			arrayList of PlaylistFile
	 */
	public DragNDropAdapter(Context context, ArrayList<PlaylistFile> content) {
		init(context, new int[]{ R.layout.playlist_item }, new int[]{ R.id.fileName, R.id.deleteIcon, R.id.fileIcon, R.id.fileDate, R.id.fileSize }, content );
	}
	
	
	/**
	 * itemIDs needs at least five ids in the order name, delete, icon, date, size, because getView
	 * reads indexes 0 to 4; only itemLayouts[0] is ever inflated.
	 */
	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<PlaylistFile> content) {
		init(context, itemLayouts, itemIDs, content);
	}
	
	
	private void init(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<PlaylistFile> content) {
		mInflater = LayoutInflater.from(context);
		mIds = itemIDs;
		mLayouts = itemLayouts;
		mContent = content;
		mContext = context;
	}
	
	
	@Override
	public int getCount() {
		return mContent.size();
	}
	
	
	@Override
	public PlaylistFile getItem(int position) {
		return mContent.get(position);
	}
	
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when rows are moved or removed.
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			// if view does not exist, inflate and use ViewHolder
			convertView = mInflater.inflate(mLayouts[0], null);
			
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(mIds[0]);
			holder.deleteView = convertView.findViewById(mIds[1]);
			holder.fileIcon = (ImageView) convertView.findViewById(mIds[2]);
			holder.date = (TextView) convertView.findViewById(mIds[3]);
			holder.fileSize = (TextView) convertView.findViewById(mIds[4]);
			
			// The context must implement View.OnClickListener, or this cast throws
			// ClassCastException when the first row is inflated.
			holder.deleteView.setOnClickListener((View.OnClickListener) mContext);
			
			convertView.setTag(holder);
		} else {
			 holder = (ViewHolder) convertView.getTag();
		}
		PlaylistFile file =  mContent.get(position);
		holder.text.setText(file.getSongName());
		HPLog.d(TAG, file.getSongName());
		// Recycled rows are rebound here, so the tag always holds this row's current position for
		// the shared click listener to read.
		holder.deleteView.setTag(Integer.valueOf(position));
		
		Date d = new Date(file.getLastModified());
		holder.date.setText(FILE_LIST_DATE_FORMAT.format(d));
		holder.fileSize.setText(FileUtils.getFileSizeStr(file.getSongSize()));
		// In edit mode the move icon replaces the file icon and the size is hidden; the other
		// branch restores both, since recycled rows keep the last state.
		if(isEditMode()) {
			holder.deleteView.setVisibility(View.VISIBLE);
			holder.fileIcon.setImageResource(R.drawable.icmpmove);
			holder.fileSize.setVisibility(View.GONE);
		} else {
			holder.fileIcon.setImageResource(R.drawable.file_audio);
			holder.deleteView.setVisibility(View.GONE);
			holder.fileSize.setVisibility(View.VISIBLE);
		}
		// Rows match by song name, not object identity, so every row with the playing song's name
		// gets the play icon; edit mode suppresses it.
		if(playingItem != null && playingItem.getSongName().equals(file.getSongName()) && !isEditMode()) {
			holder.fileIcon.setImageResource(R.drawable.play);
		}
		return convertView;
	}
	
	@Override
	public void onRemove(int which) {
		// Out-of-range indexes are ignored rather than thrown.
		if (which < 0 || which >= mContent.size()) return;
		mContent.remove(which);
	}
	

	@Override
	public void onDrop(int from, int to) {
		// `to` indexes the list after removal. For example, from [A,B,C] with from=0 and to=2,
		// removing A gives [B,C], and inserting at 2 gives [B,C,A].
		PlaylistFile temp = mContent.get(from);
		mContent.remove(from);
		mContent.add(to, temp);
	}

	
	public boolean isEditMode() {
		return isEditMode;
	}
	
	
	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}
	
	
	public PlaylistFile getPlayingItem() {
		return playingItem;
	}
	
	
	public void setPlayingItem(PlaylistFile playingItem) {
		this.playingItem = playingItem;
	}


	/**
	 * Replaces the list reference, so later removes and drops change the new list, not the old
	 * one.
	 */
	public void setmContent(ArrayList<PlaylistFile> mContent) {
		this.mContent = mContent;
	}


	
}
