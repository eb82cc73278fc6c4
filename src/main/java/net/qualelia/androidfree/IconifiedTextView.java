/*
 * Builds one horizontal list row for a file entry entirely in code. On the left are a checkbox, a
 * drag handle and an icon; in the middle is the bold name above the date; on the right is the
 * size. The row registers itself with its IIconifiedText through setCurrentView, and that item
 * draws the icon through attachIcon, so each holds the other. When checking is enabled, checkbox
 * changes go first to the hosting HPFileBrowser and are then stored on the item. The setters below
 * update single child views in place, and every padding goes through dp.
 */
package net.qualelia.androidfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconifiedTextView extends LinearLayout {
	
	private TextView mText;
    private ImageView mTextIcon;
    private CheckBox mCheckIcon;
    private TextView mTextSize;
    private TextView mTextDate;
    private ImageView dragView;
    private int rowid;
    private IIconifiedText iconifiedText;
    private HPFileBrowser parent;
    private ImageView deleteImage;
    /**
     * Field initializers run before the constructor body, so the shared scale is read once per row
     * before any dp call uses it.
     */
    private float scale = HPSharedData.getInstance().getScale();
    
     
    public IconifiedTextView(Context context, IIconifiedText aIconifiedText, 
            int id, boolean showCheck, boolean dragIcon, boolean deleteIcon) {
        super(context);
        
        // parent is set only when the hosting context is an HPFileBrowser, and in this class only
        // the checkbox listener reads it.
        if (context instanceof HPFileBrowser)
        	parent = (HPFileBrowser)context;
        
        // The row id and item are stored before any listener exists, so getIconifiedText inside
        // the listener returns the item passed here.
        this.setRowid(id);
        this.setIconifiedText(aIconifiedText);
 
        setOrientation(HORIZONTAL);
        setFocusable(false);
        setFocusableInTouchMode(false);

        aIconifiedText.setCurrentView(this);
 
        // LEFT column
        LinearLayout ll = new LinearLayout(context);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        // The checkbox is always created and added, even when hidden, so setChecked and isChecked
        // work whatever showCheck was; GONE makes it take no space.
        mCheckIcon = new CheckBox(context);       
        mCheckIcon.setPadding(0, 0, dp(9), 0); 
        mCheckIcon.setFocusable(false);  
        mCheckIcon.setFocusableInTouchMode(false);
        mCheckIcon.setButtonDrawable(R.drawable.checkbox);
        if (showCheck) {       	
	        // The parent is told before the item's own flag changes, so during setItemChecked the
	        // item still reports its previous checked state.
	        mCheckIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
	         public void onCheckedChanged(CompoundButton buttonView,
	           boolean isChecked)
	         {
	             parent.setItemChecked(getIconifiedText(), isChecked);
	             getIconifiedText().setChecked(isChecked);
	         }
	        });       
        } else {
        	mCheckIcon.setVisibility(GONE);
        }
        
        ll.addView(mCheckIcon, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        // DRAG column
        dragView = new ImageView(context);    
        dragView.setImageDrawable(context.getResources().getDrawable(R.drawable.icmpmove));
        dragView.setPadding(0, 0, dp(9), 0);
        if (dragIcon) {
        	dragView.setVisibility(VISIBLE);	
        } else {
        	dragView.setVisibility(GONE);
        }
        ll.addView(dragView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        // LEFT column 2
        mTextIcon = new ImageView(context); 
        mTextIcon.setFocusable(false);
        mTextIcon.setFocusableInTouchMode(false);
        mTextIcon.setScaleType(ImageView.ScaleType.CENTER);
        // The item, not the row, decides what image goes into the icon view.
        aIconifiedText.attachIcon(mTextIcon);
        // Without a checkbox the icon gets 3dp of extra padding on the top, left and bottom, which
        // gives a hidden checkbox column some spacing.
        if (showCheck) {       	
        	mTextIcon.setPadding(0, 0, dp(9), 0);
        } else {
        	mTextIcon.setPadding(dp(3), dp(3), dp(9), dp(3));
        }
        ll.addView(mTextIcon, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));       

        this.addView(ll, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
 
        // CENTER column 3
        ll = new LinearLayout(context);
        ll.setOrientation(VERTICAL);
        ll.setGravity(Gravity.CENTER_VERTICAL);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER_VERTICAL);
        mText.setTextSize(16);
        mText.setPadding(0, 0, 0, dp(6));
        mText.setFocusable(false);
        mText.setFocusableInTouchMode(false);       
        // The name is cut by FileUtils.truncateName with a limit of 25. BufferType.SPANNABLE makes
        // getText return a Spannable, which the cast on the next line relies on.
        mText.setText(FileUtils.truncateName(aIconifiedText.getText(),25), TextView.BufferType.SPANNABLE);
        final Spannable myText = (Spannable) mText.getText();
       	// The bold span covers the whole truncated name; setText below installs new text without
       	// this span.
       	myText.setSpan(new StyleSpan(Typeface.BOLD), 0, myText.length() , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mText.setHorizontallyScrolling(false);
        // Single line with an END ellipsis, so a name still too wide for the row ends in an
        // ellipsis instead of wrapping.
        mText.setSingleLine();
        mText.setEllipsize(TextUtils.TruncateAt.END);
        ll.addView(mText, new LinearLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        mTextDate = new TextView(context);
        mTextDate.setGravity(Gravity.CENTER_VERTICAL);
        mTextDate.setTextColor(Color.DKGRAY);
        mTextDate.setTextSize(8);
        mTextDate.setFocusable(false);
        mTextDate.setFocusableInTouchMode(false); 
        mTextDate.setText(aIconifiedText.getFileDate());
        ll.addView(mTextDate, new LinearLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                
        // The center column fills the row's height, so its CENTER_VERTICAL gravity centers the
        // name and date within the row.
        addView(ll, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
                
        // RIGHT column 4
        ll = new LinearLayout(context);
        // Top and right padding of 10dp, with right gravity, keeps the size text near the row's
        // top-right corner.
        ll.setPadding(0, dp(10), dp(10), 0);
        ll.setGravity(Gravity.RIGHT);
        mTextSize = new TextView(context);
        mTextSize.setTextColor(Color.DKGRAY);
        mTextSize.setTextSize(12);
        mTextSize.setFocusable(false);
        mTextSize.setFocusableInTouchMode(false);
        mTextSize.setText(aIconifiedText.getFileSize());
        mTextSize.setGravity(Gravity.BOTTOM);
        ll.addView(mTextSize, new LinearLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        // FILL_PARENT width makes this last column take all remaining width, which is what lets
        // the right gravity move the size to the far edge.
        this.addView(ll, new LinearLayout.LayoutParams(
        		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        // Delete icon (created but not added to the layout)
        deleteImage = new ImageView(context);   
        deleteImage.setImageDrawable(context.getResources().getDrawable(R.drawable.delete));
        deleteImage.setPadding(0, 0, dp(9), 0);
        if (deleteIcon) {
        	deleteImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
        	deleteImage.setVisibility(GONE);
        }
    }
    
    /**
     * Replaces the name shown as given, without truncation or bold styling.
     */
    public void setText(String words) {
    	mText.setText(words);
    }
    
    /**
     * Lets the item redraw its own icon into this row's image view.
     */
    public void setIcon(IIconifiedText itext) {
    	itext.attachIcon(mTextIcon);
    }
    
    public void setIconDrawable(Drawable drawable) {
    	mTextIcon.setImageDrawable(drawable);
    }

    public void setIconResource(int resId) {
    	mTextIcon.setImageResource(resId);
    }

    public void setIconBitmap(Bitmap bm) {
    	mTextIcon.setImageBitmap(bm);
    }
    
    /**
     * CompoundButton.setChecked calls the change listener when the state changes, so with
     * showCheck true this also notifies the parent and the item.
     */
    public void setChecked(boolean isChecked) {
    	mCheckIcon.setChecked(isChecked);
    }
    
    public boolean isChecked () {
    	return mCheckIcon.isChecked();
    }

	public void setRowid(int rowid) {
		this.rowid = rowid;
	}

	public int getRowid() {
		return rowid;
	}
	
	public void setIconifiedText(IIconifiedText iconifiedText) {
		this.iconifiedText = iconifiedText;
	}
	
	public IIconifiedText getIconifiedText() {
		return iconifiedText;
	}
	
	public void setFileSize(String fileSize) {
		mTextSize.setText(fileSize);
	}
	
	public void setFileDate(String fileDate) {
		mTextDate.setText(fileDate);
	}
	
	/**
	 * Converts density-independent units to pixels, rounding to nearest for non-negative input;
	 * with scale 1.5, dp(9) is 9*1.5+0.5=14.0, giving 14, and dp(3) gives 5.
	 */
	private int dp(int dp)
	{
		return (int) (dp * scale + 0.5f);
	}
	
}
