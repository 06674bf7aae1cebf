/*
 * Shows a popup's attachments in the inherited grid, with a message view that can stand in for the
 * grid while attachments are being searched for or when none exist. The adapter reports retrieval,
 * additions and removals through AdapterListener, which shows or removes the message. Calls made
 * off the main thread are posted to the view as DisplayMessageTask or RemoveMessageTask, so the
 * view changes run on the main thread. Visibility follows the popup info's attachment flags, both
 * at construction and whenever edit mode changes.
 */
package com.esri.android.map.popup;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.esri.android.map.ags.ArcGISPopupInfo;

import java.util.List;
import com.esri.core.map.AttachmentInfo;

/**
 * A view that displays a list of editable or read-only attachments. It is a
 * {@link com.esri.android.map.popup.PopupEditable}.
 */
public class ArcGISAttachmentsView extends ArcGISAbstractMediaView implements
		AttachmentView, PopupEditable, PopupRefreshable {

	ArcGISAttachmentsAdapter attachmentsAdapter;
	protected ArcGISReadOnlyAttributesAdapter.FieldValueView mSpecialMessage;

	public ArcGISAttachmentsView(Context context, Popup popup) {
		super(context, popup, "Attachments");

		// With no popup info the adapter is never created, so the methods that check the adapter
		// return null or do nothing.
		if (this.popup.popupInfo == null)
			setVisibility(View.GONE);
		else {

			if ((this.popup.popupInfo instanceof ArcGISPopupInfo)
					&& !((ArcGISPopupInfo) this.popup.popupInfo)
							.isHasAttachments())
				setVisibility(View.GONE);
			else if (!this.popup.popupInfo.isShowAttachments())
				setVisibility(View.GONE);
			// The adapter is created even when the section has just been hidden, so that edit mode
			// can reveal it later.
			attachmentsAdapter = new ArcGISAttachmentsAdapter(context, popup, null);
			attachmentsAdapter
					.setListener(new AdapterListener(this));
			mGrid.setAdapter(attachmentsAdapter);
			
			refresh();
		}

	}

	final void showNoAttachmentsMessage() {
		String msg = Popup.getPopupString("ags_no_attachments_found",
				"No attachments found", ArcGISAttachmentsView.this.getContext());
		displayMessage(msg, true);
	}

	/**
	 * Adds the message view only the first time, after the grid; despite the parameter's name,
	 * passing true hides the grid.
	 */
	final void showSpecialMessage(String msg, boolean visible) {
		if (mSpecialMessage == null) {
			mSpecialMessage = new ArcGISReadOnlyAttributesAdapter.FieldValueView(
					this.getContext(), msg,
					this.popup.getLayout().getStyle());

			this.addView(mSpecialMessage);
		}

		mSpecialMessage.setText(msg);
		mSpecialMessage.setVisibility(View.VISIBLE);
		mGrid.setVisibility(visible ? View.GONE : View.VISIBLE);

	}

	/**
	 * Setting the view to null means the next message re-creates it and adds it again.
	 */
	final void removeSpecialMessage(boolean showGrid) {
		if (mSpecialMessage != null) {
			this.removeView(mSpecialMessage);
			mSpecialMessage = null;
		}
		if (showGrid) {
			mGrid.setVisibility(View.VISIBLE);
		}
	}

	void removeSpecialMessageOnMainThread(final boolean showGrid) {

		// Acts directly when already on the main thread; otherwise the removal is posted to this
		// view's queue.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			removeSpecialMessage(showGrid);
			return;
		} else {
			post(new RemoveMessageTask(this, showGrid));
		}
	}

	@Override
	public void addAttachment(Uri uri) {
		if (attachmentsAdapter != null) {
			this.attachmentsAdapter.addAttachment(uri);
		}
	}

	protected void displayMessage(final String msg, final boolean showGrid) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			showSpecialMessage(msg, showGrid);
		} else {

			this.post(new DisplayMessageTask(this, msg, showGrid));
		}
	}

	@Override
	public List getAddedAttachments() {

		if (attachmentsAdapter != null) {
			return attachmentsAdapter.getNewAttachmentFiles();
		}
		return null;
	}

	@Override
	public List getDeletedAttachmentIDs() {
		if (attachmentsAdapter != null) {
			return attachmentsAdapter.getDeletedAttachmentIds();
		}
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (attachmentsAdapter != null) {
			if (attachmentsAdapter.isRetrievedEmpty()) {
				showNoAttachmentsMessage();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after super.onMeasure, which measures the grid and so updates mAdjustedColumnWidth,
		// so the adapter receives the width from this pass.
		attachmentsAdapter.setColumnWidth(mAdjustedColumnWidth);
	}

	@Override
	public void refresh() {
		if (this.popup.popupInfo == null)
			return;
		// Only requests a redraw of the grid; postInvalidate can be called from any thread.
		this.mGrid.postInvalidate();
	}

	@Override
	public void setEditMode(boolean editMode) {
		if (this.popup.popupInfo == null)
			return;
		// Example: entering edit mode on ArcGIS popup info that has attachments but hides them
		// shows the section, and leaving edit mode then hides it again through the last branch.
		// Info without attachments is hidden in every mode; in all other cases visibility is left
		// unchanged.
		if (editMode && !this.popup.popupInfo.isShowAttachments()
				&& (this.popup.popupInfo instanceof ArcGISPopupInfo)
				&& ((ArcGISPopupInfo) this.popup.popupInfo).isHasAttachments()) {
			setVisibility(View.VISIBLE);
		} else if ((this.popup.popupInfo instanceof ArcGISPopupInfo)
				&& !((ArcGISPopupInfo) this.popup.popupInfo)
						.isHasAttachments()) {
			setVisibility(View.GONE);
		}

		else if (!this.popup.popupInfo.isShowAttachments()) {
			setVisibility(View.GONE);
		}

		if (attachmentsAdapter != null) {
			attachmentsAdapter.setEditMode(editMode);
		}

	}

	static class AdapterListener implements ArcGISAttachmentsAdapter.InternalAttachmentAdapterListener {
		final ArcGISAttachmentsView view;

		AdapterListener(ArcGISAttachmentsView view)
		{
			this.view = view;
		}

		@Override
		public void onAttachmentAdded(AttachmentInfo attachment) {
			// Clears the message only when attachments are shown or the view is visible, and a message
			// is currently hiding the grid.
			if(view.popup.popupInfo.isShowAttachments() || View.VISIBLE == view.getVisibility())
				if(View.GONE == view.mGrid.getVisibility()){
					view.removeSpecialMessageOnMainThread(true);
				}	
		}

		@Override
		public void onAttachmentRemoved(AttachmentInfo attachment) {
			// Once the last attachment is removed, the message replaces the grid.
			if(view.attachmentsAdapter.getCount()==0){
				view.showNoAttachmentsMessage();
			}
		}

		@Override
		public void onAttachmentRetrieving() {
			String msg = Popup.getPopupString("ags_retrieving_attachments",
					"Searching...", view.getContext());
			// Passing true hides the grid behind the searching message.
			view.displayMessage(msg, true);
		
		}

		@Override
		public void onAttachmentsRetrieved(List result) {
			// A null or empty result counts as no attachments; otherwise any message is removed
			// and the grid is shown.
			if (result == null || result.size() <= 0){
				view.showNoAttachmentsMessage();
				return;
			} else{
				view.removeSpecialMessageOnMainThread(true);
				return;
			}
		}


	}

	static class DisplayMessageTask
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

	    DisplayMessageTask(ArcGISAttachmentsView arcgisattachmentsview, String s, boolean flag)
	    {
	        view = arcgisattachmentsview;
	        message = s;
	        visible = flag;
	    }
	}

	static class RemoveMessageTask
	    implements Runnable
	{

	    final ArcGISAttachmentsView view;
	    final boolean visible;

	    @Override
	    public void run()
	    {
	        view.removeSpecialMessage(visible);
	    }

	    RemoveMessageTask(ArcGISAttachmentsView arcgisattachmentsview, boolean flag)
	    {
	        view = arcgisattachmentsview;
	        visible = flag;
	    }
	}
}
