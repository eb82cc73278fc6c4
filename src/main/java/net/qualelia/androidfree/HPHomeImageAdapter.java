/*
 * Supplies the home grid with one tile per share in the held ShareList, each tile an icon over a
 * one-line label. newTileView builds tiles in code with fixed view IDs, so getView can find the
 * icon and label in both new and recycled tiles. setShares must be called before the grid draws;
 * until then getCount reports zero.
 */
package net.qualelia.androidfree;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.qualelia.androidfree.rpc.Share;
import net.qualelia.androidfree.rpc.ShareList;

public class HPHomeImageAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The density factor is read once, when the adapter is built; dpToPx multiplies by it.
	 */
	private float scale = HPSharedData.getInstance().getScale();
	private ShareList shares;

	public HPHomeImageAdapter(Context context) {
		mContext = context;
	}

	public HPHomeImageAdapter() {

	}

	public ShareList getShares() {
		return shares;
	}

	public void setShares(ShareList shares) {
		this.shares = shares;
	}

	public int getCount() {
		int count = 0;

		// Any failure, including having no ShareList yet, is swallowed and reported as an empty
		// grid.
		try {
			count = shares.getShareList().size();
		} catch(Exception e) {}

		return count;
	}

	public Object getItem(int position) {
		// Items are not exposed; getView reads shares directly by position.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	// create or reuse a tile (icon and label) for each share
	public View getView(int position, View convertView, ViewGroup parent) {
		Share share = shares.getShareList().get(position);

		LinearLayout tile;

		// A recycled view is cast as a tile from newTileView; its child IDs let the two lookups
		// below work in either case.
		if (convertView == null) {
			tile = newTileView();
		} else {
			tile = (LinearLayout) convertView;
		}

		TextView label
			= (TextView) tile.findViewById(R.id.homegridview_tile_text);
		ImageView imageView
			= (ImageView) tile.findViewById(R.id.homegridview_tile_image);

		// share.name is parsed as HTML, so markup in it is rendered rather than shown literally.
		label.setText(Html.fromHtml(share.name));
		imageView.setImageResource(share.resourceID);

		return tile;
	}

	private LinearLayout newTileView() {
		LinearLayout linearLayout = new LinearLayout(mContext);

		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);

		ImageView imageView = new ImageView(mContext);

		imageView.setId(R.id.homegridview_tile_image);
		imageView.setLayoutParams(
			new AbsListView.LayoutParams(dpToPx(60), dpToPx(60)));
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setPadding(0, 0, 0, 0);
		linearLayout.addView(imageView);

		TextView tv = new TextView(mContext);

		tv.setId(R.id.homegridview_tile_text);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, dpToPx(2), 0, dpToPx(10));
		tv.setHorizontallyScrolling(false);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);

		linearLayout.addView(tv);

		linearLayout.setVisibility(View.VISIBLE);

		return linearLayout;
	}

	/**
	 * 	Convenience function to convert from dp to px.
	 */
	private int dpToPx(int dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: with a scale of 1.5, 60 dp
		// gives 90.5, which becomes 90 px.
		return (int) (dp * scale + 0.5f);
	}
}
