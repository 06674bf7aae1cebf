package com.esri.android.map.popup;

/**
 * Posted to the UI thread by removeSpecialMessageOnMainThread.
 */
class ArcGISAttachmentsView$3
    implements Runnable
{

    final ArcGISAttachmentsView view;
    final boolean visible;

    @Override
    public void run()
    {
        view.removeSpecialMessage(visible);
    }

    ArcGISAttachmentsView$3(ArcGISAttachmentsView arcgisattachmentsview, boolean flag)
    {
        view = arcgisattachmentsview;
        visible = flag;
    }
}
