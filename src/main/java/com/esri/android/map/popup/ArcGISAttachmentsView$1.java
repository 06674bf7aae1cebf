package com.esri.android.map.popup;

import android.view.View;

import com.esri.core.map.AttachmentInfo;

import java.util.List;

class ArcGISAttachmentsView$1 implements ArcGISAttachmentsAdapter$InternalAttachmentAdapterListener {
	final ArcGISAttachmentsView view;

	ArcGISAttachmentsView$1(ArcGISAttachmentsView view)
	{
		this.view = view;
	}

	@Override
	public void onAttachmentAdded(AttachmentInfo attachment) {
		// Clears the message only when attachments are shown and a message is currently hiding the
		// grid.
		if(view.popup.popupInfo.isShowAttachments())
			if(View.GONE == view.mGrid.getVisibility()){
				view.removeSpecialMessageOnMainThread(true);
			}	
	}

	@Override
	public void onAttachmentRemoved(AttachmentInfo attachment) {
		// Removing the last attachment brings back the "no attachments" message.
		if(view.attachmentsAdapter.getCount()==0){
			view.showNoAttachmentsMessage();
		}
	}

	@Override
	public void onAttachmentRetrieving() {
		String msg = Popup.getPopupString("ags_retrieving_attachments",
				"Searching...", view.getContext());
		view.displayMessage(msg, true);
		
	}

	@Override
	public void onAttachmentsRetrieved(List result) {
		// A null or empty result shows the message. Otherwise any message is removed and the grid
		// shown.
		if (result == null || result.size() <= 0){
			view.showNoAttachmentsMessage();
			return;
		} else{
			view.removeSpecialMessageOnMainThread(true);
			return;
		}
	}


}
