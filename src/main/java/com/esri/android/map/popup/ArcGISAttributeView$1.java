package com.esri.android.map.popup;

import android.database.DataSetObserver;

/**
 * Rebuilds the attribute view whenever a registered adapter reports changed data.
 */
class ArcGISAttributeView$1 extends DataSetObserver
{

    final ArcGISAttributeView view;

    @Override
    public void onChanged()
    {
        view.refresh();
    }

    ArcGISAttributeView$1(ArcGISAttributeView arcgisattributeview)
    {
        super();
        view = arcgisattributeview;
    }
}
