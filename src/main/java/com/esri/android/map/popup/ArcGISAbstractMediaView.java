package com.esri.android.map.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base for media sections: a header, then a separator, then a column grid. The popup's layout
 * style must be an ArcGISPopupStyle, or the cast below fails.
 */
public class ArcGISAbstractMediaView extends LinearLayout {

	Popup popup;
	protected TextView mHeader;
	protected View mSeparator;

	protected static final int VERTICAL_SPACING = 5;
	protected static final int COLUMN_WIDTH = 150;
	protected ArcGISAbstractMediaView$ExpandableHeightGridView mGrid;
	protected int mNumberOfColumns, mAdjustedColumnWidth; 
	

	public ArcGISAbstractMediaView(Context context, Popup popup, String headerKey) {
		super(context);
		this.setOrientation(LinearLayout.VERTICAL);
		this.popup = popup;
		ArcGISPopupStyle popupStyle = (ArcGISPopupStyle) this.popup.getLayout().getStyle();
		
		mHeader = new ArcGISAttributesAdapter$FieldLabelView(this.getContext(), headerKey, popupStyle);
		addView(mHeader);

		// A custom separator view from the style takes precedence over the default one.
		if(popupStyle.getCustomFieldSeparator()!=null){
			mSeparator = popupStyle.getCustomFieldSeparator();
		}else{
			mSeparator = new ArcGISAttributesAdapter$SeparatorView(this.getContext(), popupStyle);	
		}
		addView(mSeparator);
		mGrid = new ArcGISAbstractMediaView$ExpandableHeightGridView(this, getContext());
		// The 30 pixel top padding is kept visible because clipToPadding is turned off below.
		mGrid.setPadding(0, 30, 0, 0);
		LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		gridParams.gravity = Gravity.CENTER;
		mGrid.setLayoutParams(gridParams);
		mGrid.setGravity(Gravity.CENTER);
		// VERTICAL_SPACING and COLUMN_WIDTH repeat the 5 and 150 hard-coded in
		// ExpandableHeightGridView.onMeasure. Keep them in step.
		mGrid.setVerticalSpacing(VERTICAL_SPACING);
		mGrid.setHorizontalSpacing(VERTICAL_SPACING);
		mGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		mGrid.setNumColumns(GridView.AUTO_FIT);
		mGrid.setClipToPadding(false);

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		addView(mGrid, layoutParams);
	}

	
}
