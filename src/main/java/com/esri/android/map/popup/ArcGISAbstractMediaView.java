/*
 * Builds a vertical popup section from a header label, a separator (the style's custom one when it
 * provides one) and a grid whose own measuring sizes its columns. On each measure pass, the nested
 * grid computes a column count and a widened column width and writes both into its owning view's
 * fields, where subclasses can read them after measuring.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.util.AttributeSet;

public class ArcGISAbstractMediaView extends LinearLayout {

	/**
	 * Source of the style used for the header label and the separator.
	 */
	Popup popup;
	protected TextView mHeader;
	protected View mSeparator;

	protected static final int VERTICAL_SPACING = 5;
	protected static final int COLUMN_WIDTH = 150;
	protected ExpandableHeightGridView mGrid;
	/**
	 * Both are written only by the grid's onMeasure, so they hold meaningful values only after a
	 * measure pass has run.
	 */
	protected int mNumberOfColumns, mAdjustedColumnWidth; 
	

	public ArcGISAbstractMediaView(Context context, Popup popup, String headerKey) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.popup = popup;
		ArcGISPopupStyle popupStyle = this.popup.getLayout().getStyle();
		
		mHeader = new ArcGISAttributesAdapter.FieldLabelView(this.getContext(), headerKey, popupStyle);
		addView(mHeader);

		if(popupStyle.getCustomFieldSeparator()!=null){
			mSeparator = popupStyle.getCustomFieldSeparator();
		}else{
			mSeparator = new ArcGISAttributesAdapter.SeparatorView(this.getContext(), popupStyle);	
		}
		addView(mSeparator);
		mGrid = new ExpandableHeightGridView(this, getContext());
		mGrid.setPadding(0, 30, 0, 0);
		LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gridParams.gravity = Gravity.CENTER;
		mGrid.setLayoutParams(gridParams);
		mGrid.setGravity(Gravity.CENTER);
		mGrid.setVerticalSpacing(VERTICAL_SPACING);
		mGrid.setHorizontalSpacing(VERTICAL_SPACING);
		mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGrid.setNumColumns(GridView.AUTO_FIT);
		mGrid.setClipToPadding(false);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		addView(mGrid, layoutParams);
	}

	

	/**
	 * A grid view that takes the full height of its content and widens its
	 * columns to fill the available width.
	 */
	public static class ExpandableHeightGridView extends GridView
	{

	    final ArcGISAbstractMediaView owner;

	    @Override
	    public void onMeasure(int i, int j)
	    {
	        // The incoming height spec is replaced by a fixed spec, so the grid measures against
	        // that spec instead of the parent's constraint; the measured height is then copied
	        // into the layout params.
	        j = android.view.View.MeasureSpec.makeMeasureSpec(0x1fffffff, 0x80000000);
	        super.onMeasure(i, j);
	        owner.mAdjustedColumnWidth = PopupUtil.convertDpInPixels(getContext(), 150);
	        // Fits as many base-width columns as the width allows, with at least one, then spreads
	        // the leftover pixels, less the 5-pixel gaps between columns, evenly across them.
	        // Example: width 700 and base 300 give 2 columns and (700 - (600 + 5)) / 2 = 47, so
	        // each column becomes 347. With width 200 and base 300, the single column gets -100
	        // and shrinks to 200.
	        owner.mNumberOfColumns = Math.max(1, getMeasuredWidth() / owner.mAdjustedColumnWidth);
	        i = (getMeasuredWidth() - (owner.mAdjustedColumnWidth * owner.mNumberOfColumns + (owner.mNumberOfColumns - 1) * 5)) / owner.mNumberOfColumns;
	        owner.mAdjustedColumnWidth = owner.mAdjustedColumnWidth + i;
	        owner.mGrid.setColumnWidth(owner.mAdjustedColumnWidth);
	        // Stores the measured height in the layout params, so the parent lays the grid out at
	        // that height.
	        getLayoutParams().height = getMeasuredHeight();
	    }

	    public ExpandableHeightGridView(ArcGISAbstractMediaView arcgisabstractmediaview, Context context)
	    {
	        super(context);
	        owner = arcgisabstractmediaview;
	    }

	    public ExpandableHeightGridView(ArcGISAbstractMediaView arcgisabstractmediaview, Context context, AttributeSet attributeset)
	    {
	        super(context, attributeset);
	        owner = arcgisabstractmediaview;
	    }

	    public ExpandableHeightGridView(ArcGISAbstractMediaView arcgisabstractmediaview, Context context, AttributeSet attributeset, int i)
	    {
	        super(context, attributeset, i);
	        owner = arcgisabstractmediaview;
	    }
	}
}
