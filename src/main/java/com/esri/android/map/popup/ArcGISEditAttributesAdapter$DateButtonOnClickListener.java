package com.esri.android.map.popup;

import android.view.View;
import android.widget.TextView;

/**
 * Used as an onClickListener for a Date button and controlling a date/time
 * picker dialog. When clicked, a <code>DatePicker</code> dialog pops up and
 * allows the user to select the date and time.
 */
public class ArcGISEditAttributesAdapter$DateButtonOnClickListener implements View.OnClickListener {
	final ArcGISEditAttributesAdapter adapter;

	/**
	 * Contains the attribute name and other information for the field with
	 * which this listener is associated.
	 */
	protected ArcGISAttributesAdapter$AttributeInfo mAttributeInfo;

	/**
	 * The date given to the deprecated constructor.
	 */
	protected long mDate;
	/**
	 * The minimum date, in milliseconds since January 1, 1970, that can be
	 * picked.
	 */
	protected long mMin;
	/**
	 * The maximum date, in milliseconds since January 1, 1970, that can be
	 * picked.
	 */
	protected long mMax;

	/**
	 * The dialog is made on the first click and reused, so its listeners are wired only once.
	 */
	public ArcGISEditAttributesAdapter$DateTimePickerDialog dateTimeDialog;

	/**
	 * Constructs a <code>DateButtonOnClickListener</code> for the given
	 * <code>AttributeInfo</code> that's to be used to initialize the date
	 * and time fields of the date/time picker dialog.
	 * 
	 * @param attInfo
	 *            The attribute information for the field with which this
	 *            listener is associated.
	 * @param min
	 *            The minimum date that is allowed to be set.
	 * @param max
	 *            The maximum date that is allowed to be set.
	 */
	public ArcGISEditAttributesAdapter$DateButtonOnClickListener(
			 ArcGISEditAttributesAdapter adapter, ArcGISAttributesAdapter$AttributeInfo attInfo,
			long min, long max) {
		this.adapter = adapter;
		mAttributeInfo = attInfo;
		mMin = min;
		mMax = max;
	}

	/**
	 * Constructs a <code>DateButtonOnClickListener</code> for the given
	 * <code>AttributeInfo</code> and the given date.
	 * 
	 * @param attInfo
	 *            The attribute information for the field with which this
	 *            listener is associated.
	 * @param date
	 *            The initial date.
	 * @param min
	 *            The minimum date that is allowed to be set.
	 * @param max
	 *            The maximum date that is allowed to be set.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public ArcGISEditAttributesAdapter$DateButtonOnClickListener(
			 ArcGISEditAttributesAdapter adapter, ArcGISAttributesAdapter$AttributeInfo attInfo,
			long date, long min, long max) {
		this.adapter = adapter;
		mAttributeInfo = attInfo;
		mDate = date;
		mMin = min;
		mMax = max;
	}

	/**
	 * Handles an onclick event for the button. Sets up the picker dialog if
	 * necessary and makes it visible.
	 */
	@Override
	public void onClick(final View v) {
		// set up the date/time picker if it hasn't been accessed
		if (dateTimeDialog == null) {
			// fieldInfo must be non-null here; its label becomes the dialog title.
			dateTimeDialog = new ArcGISEditAttributesAdapter$DateTimePickerDialog(
					adapter, adapter.mContext,  mAttributeInfo.fieldInfo.getLabel());
			dateTimeDialog.setMinDate(mMin);
			dateTimeDialog.setMaxDate(mMax);
			dateTimeDialog.setOkOnClickListener(new View.OnClickListener() {
				public void onClick(View dlgView) {
					// The date part comes from the dialog's calendar; only hour and minute come
					// from the time picker.
					long milliseconds = dateTimeDialog.getTime();

					// get the old date value
					long oldDateTime = adapter.toMillis(adapter
							.getAttributeValue(mAttributeInfo.fieldInfo.getFieldName()));

					// Put the new date into the attribute hash. This
					// is
					// done as a long number. When the popup
					// updates, it re-reads the attribute numbers.
					adapter.mAttributes.put(mAttributeInfo.fieldInfo.getFieldName(),
							milliseconds);

					String dateText = adapter.mValueFormat.formatValue(
							adapter.mFeatureType, milliseconds,
							adapter.mPopup.popupSource
									.getFieldInfo(mAttributeInfo.fieldInfo.getFieldName()));

					((TextView) v).setText(dateText);

					// make sure the listener gets an onPopupModified
					if (adapter.mPopup.getPopupListener() != null
							&& (milliseconds != oldDateTime)) {
						adapter.mPopup.getPopupListener().onPopupModified();
					}

					dateTimeDialog.dismiss();
				}

			});
			// add an onclick handler for when the user presses
			// "Cancel"
			dateTimeDialog.setCancelOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dateTimeDialog.dismiss();
				}
			});
		}

		// show() must come first: the pickers are created in onCreate on the first show, and
		// setTime would otherwise use null pickers.
		dateTimeDialog.show();
		// Every open reloads the stored value, or the current time if none can be read.
		long dateValue = adapter.toMillis(adapter
				.getAttributeValue(mAttributeInfo.fieldInfo.getFieldName()));
		dateTimeDialog.setTime(dateValue);
	}

}
