package com.esri.android.map.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

/**
 * A dialog containing both a <code>DatePicker</code> and a
 * <code>TimePicker</code> for picking a date and time, limited to a minimum
 * and maximum date.
 */
public class ArcGISEditAttributesAdapter$DateTimePickerDialog extends Dialog implements
		DatePicker.OnDateChangedListener {
	final ArcGISEditAttributesAdapter adapter;

	// stores the view if a custom view is to be displayed
	private View contentView;

	// the presentation of the date aspect of the entire date/time data
	private DatePicker datePicker;

	// the presentation of the time aspect of the entire date/time data
	private TimePicker timePicker;

	/**
	 * Read only once, in onCreate. It must be set before the first show to reach the OK button.
	 */
	private View.OnClickListener okListener;
	// called when the Cancel button is clicked
	private View.OnClickListener cancelListener;

	// the actual data value
	private Calendar calendar;

	// the allowed date range
	private long minDate = Long.MIN_VALUE;
	private long maxDate = Long.MAX_VALUE;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Instantiates a <code>DateTimePickerDialog</code> with the given
	 * context and title.
	 * 
	 * @param context
	 *            The context in which this picker dialog is running.
	 * @param title
	 *            The title to be used for the dialog.
	 */
	public ArcGISEditAttributesAdapter$DateTimePickerDialog(
			 ArcGISEditAttributesAdapter adapter, Context context, String title) {
		// The title is set here because onCreate does not set it.
		super(context);
		this.adapter = adapter;
		super.setTitle(title);
	}

	/**
	 * Gets the minimum time that can be set. Defaults to
	 * <code>Long.MIN_VALUE</code>.
	 * 
	 * @return The minimum time that can be set.
	 */
	long getMinDate() {
		return this.minDate;
	}

	/**
	 * Sets the minimum time that can be set.
	 * 
	 * @param min
	 *            The minimum time that can be set.
	 */
	void setMinDate(long min) {
		minDate = min;
	}

	/**
	 * Gets the maximum time that can be set. Defaults to
	 * <code>Long.MAX_VALUE</code>.
	 * 
	 * @return The maximum time that can be set.
	 */
	long getMaxDate() {
		return this.maxDate;
	}

	/**
	 * Sets the maximum time that can be set.
	 * 
	 * @param max
	 *            The maximum time that can be set.
	 */
	void setMaxDate(long max) {
		this.maxDate = max;
	}

	/**
	 * Gets the time set in the DateTimePickerDialog as a long value.
	 * 
	 * @return The time set in the DateTimePickerDialog as a long value.
	 */
	public long getTime() {
		// Seconds and milliseconds carry over from the calendar. For example, after setTime at
		// 10:15:30.500, picking 11:00 gives 11:00:30.500.
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}

		calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		return calendar.getTimeInMillis();
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		ScrollView content = new ScrollView(getContext());
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		// A custom layout needs an Activity context for the cast. Only its direct children are
		// searched, so a nested picker is not found and stays null.
		if (adapter.mDatePickerResourceId > 0) {
			// inflate the custom view and search its direct children for a
			// DatePicker and a TimePicker

			contentView = ((Activity) adapter.mContext).getLayoutInflater().inflate(adapter.mDatePickerResourceId, null);
			if (contentView instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) contentView)
						.getChildCount(); i++) {
					View subView = ((ViewGroup) contentView).getChildAt(i);
					if (subView instanceof DatePicker) {
						datePicker = (DatePicker) subView;
					} else if (subView instanceof TimePicker) {
						timePicker = (TimePicker) subView;

					}
				}
			}
			// if the view isn't a ViewGroup, we don't have a chance of
			// splitting out the DatePicker and TimePicker.
		} else {
			// make the default DateTimeLayout that contains a DatePicker
			// and a TimePicker
			contentView = new ArcGISEditAttributesAdapter$DateTimeLayout(adapter, getContext());
			datePicker = ((ArcGISEditAttributesAdapter$DateTimeLayout) contentView).datePicker;
			timePicker = ((ArcGISEditAttributesAdapter$DateTimeLayout) contentView).timePicker;
		}

		// add the custom view to the layout
		layout.addView(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout buttonLayout = new LinearLayout(getContext());
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		// make the OK button
		okButton = new Button(getContext());
		okButton.setText(android.R.string.ok);
		// Listeners are bound when the buttons are made; later setter calls do not reach these
		// buttons.
		okButton.setOnClickListener(okListener);

		// make the Cancel button
		cancelButton = new Button(getContext());
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(cancelListener);

		// add both buttons to add layout
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Both buttons share one params object with weight 1, so they split the row equally.
		buttonLayoutParams.weight = 1;
		buttonLayout.addView(okButton, buttonLayoutParams);
		buttonLayout.addView(cancelButton, buttonLayoutParams);

		// add everything to the content view
		layout.addView(buttonLayout, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		content.addView(layout);
		setContentView(content);

	}

	/**
	 * Sent when the date has changed. Resets the picker to the maximum or
	 * minimum date if the new date is outside the allowed range.
	 * 
	 * @param datePicker
	 *            The view associated with this listener.
	 * @param year
	 *            The year.
	 * @param monthOfYear
	 *            The month of the year. January has a value of zero.
	 * @param dayOfMonth
	 *            The day of the month ranging from 1 through 31.
	 * 
	 * @see android.widget.DatePicker.OnDateChangedListener#onDateChanged(android.widget.DatePicker,
	 *      int, int, int)
	 */
	public void onDateChanged(DatePicker datePicker, int year,
			int monthOfYear, int dayOfMonth) {
		// The new date keeps the calendar's time of day, so the limits are checked against full
		// milliseconds, time included.
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		calendar.set(year, monthOfYear, dayOfMonth);

		// Long.MAX_VALUE and Long.MIN_VALUE mean "no limit", and the checks for them are skipped.
		if (maxDate < Long.MAX_VALUE && maxDate < calendar.getTimeInMillis()) {
			Calendar tempCal = Calendar.getInstance();
			tempCal.setTimeInMillis(maxDate);
			Toast.makeText(
					getContext(),
					Popup.getPopupString("ags_cannot_exceed_maximum_date",
							adapter.mContext)
							+ ": "
							+ ArcGISValueFormat.dateFormat.format(tempCal.getTime()), Toast.LENGTH_SHORT)
					.show();
			// init resets the shown date and reattaches this dialog as the date listener.
			this.datePicker.init(tempCal.get(Calendar.YEAR),
					tempCal.get(Calendar.MONTH),
					tempCal.get(Calendar.DAY_OF_MONTH), this);
		} else if (minDate > Long.MIN_VALUE
				&& minDate > calendar.getTimeInMillis()) {
			Calendar tempCal = Calendar.getInstance();
			tempCal.setTimeInMillis(minDate);
			Toast.makeText(
					getContext(),
					Popup.getPopupString("ags_cannot_exceed_minimum_date",
							adapter.mContext)
							+ ": "
							+ ArcGISValueFormat.dateFormat.format(tempCal.getTime()), Toast.LENGTH_SHORT)
					.show();
			this.datePicker.init(tempCal.get(Calendar.YEAR),
					tempCal.get(Calendar.MONTH),
					tempCal.get(Calendar.DAY_OF_MONTH), this);
		}
	}


	/**
	 * Sets whatever's to be called when the Cancel button is clicked.
	 * 
	 * @param listener
	 *            The <code>OnClickListener</code> to be used for the Cancel
	 *            button.
	 */
	public void setCancelOnClickListener(View.OnClickListener listener) {
		cancelListener = listener;
	}

	/**
	 * Sets whatever's to be called when the OK button is clicked.
	 * 
	 * @param listener
	 *            The <code>OnClickListener</code> to be used for the OK
	 *            button.
	 */
	public void setOkOnClickListener(View.OnClickListener listener) {
		okListener = listener;
	}

	/**
	 * Sets the initial time to display.
	 * 
	 * @param millis
	 *            milliseconds since January 1, 1970.
	 */
	public void setTime(long millis) {
		// The pickers must already exist, so this is valid only after show(). Date changes are
		// tracked only once init here attaches the listener.
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		calendar.setTimeInMillis(millis);
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		this.timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

}
