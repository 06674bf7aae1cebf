package com.esri.android.map.popup;

/**
 * Posted to the UI thread by displayMessage.
 */
class ArcGISAttachmentsView$2
    implements Runnable
{

    final ArcGISAttachmentsView view;
    final String message;
    final boolean visible;

    @Override
    public void run()
    {
        view.showSpecialMessage(message, visible);
    }

    ArcGISAttachmentsView$2(ArcGISAttachmentsView arcgisattachmentsview, String s, boolean flag)
    {
        view = arcgisattachmentsview;
        message = s;
        visible = flag;
    }
}
