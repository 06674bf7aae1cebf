package com.esri.android.map.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid view that takes the full height of its content and widens its
 * columns to fill the available width.
 */
public class ArcGISAbstractMediaView$ExpandableHeightGridView extends GridView
{

    final ArcGISAbstractMediaView owner;

    @Override
    public void onMeasure(int i, int j)
    {
        // Measures with AT_MOST and a very large height so that every row is laid out instead of
        // scrolling inside the grid.
        j = android.view.View.MeasureSpec.makeMeasureSpec(0x1fffffff, 0x80000000);
        super.onMeasure(i, j);
        owner.mAdjustedColumnWidth = PopupUtil.convertDpInPixels(getContext(), 150);
        // Fits as many 150dp columns as the width allows, then spreads the leftover width over
        // them. Example at 1dp = 1px with a width of 1000: 6 columns use 900 + 5*5 = 925, so the
        // leftover is (1000 - 925) / 6 = 12 and each column becomes 162.
        owner.mNumberOfColumns = getMeasuredWidth() / owner.mAdjustedColumnWidth;
        i = (getMeasuredWidth() - (owner.mAdjustedColumnWidth * owner.mNumberOfColumns + (owner.mNumberOfColumns - 1) * 5)) / owner.mNumberOfColumns;
        owner.mAdjustedColumnWidth = owner.mAdjustedColumnWidth + i;
        owner.mGrid.setColumnWidth(owner.mAdjustedColumnWidth);
        // Pins the layout height to the full content height, so an enclosing scroll view sees all
        // rows.
        getLayoutParams().height = getMeasuredHeight();
    }

    public ArcGISAbstractMediaView$ExpandableHeightGridView(ArcGISAbstractMediaView arcgisabstractmediaview, Context context)
    {
        super(context);
        owner = arcgisabstractmediaview;
    }

    public ArcGISAbstractMediaView$ExpandableHeightGridView(ArcGISAbstractMediaView arcgisabstractmediaview, Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        owner = arcgisabstractmediaview;
    }

    public ArcGISAbstractMediaView$ExpandableHeightGridView(ArcGISAbstractMediaView arcgisabstractmediaview, Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        owner = arcgisabstractmediaview;
    }
}
