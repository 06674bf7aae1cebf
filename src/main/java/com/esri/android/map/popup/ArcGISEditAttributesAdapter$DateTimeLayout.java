package com.esri.android.map.popup;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * The default dialog content. The dialog reads the two public pickers directly, so both must exist
 * after construction.
 */
class ArcGISEditAttributesAdapter$DateTimeLayout extends LinearLayout {
	final ArcGISEditAttributesAdapter adapter;

	public DatePicker datePicker;
	public TimePicker timePicker;

	/**
	 * Creates the default DateTimeLayout to be used as the default for a
	 * DateTimePickerDialog.
	 * 
	 * @param context
	 *            The context in which this view is to be displayed.
	 */
	public ArcGISEditAttributesAdapter$DateTimeLayout(
			 ArcGISEditAttributesAdapter adapter, Context context) {
		super(context);
		this.adapter = adapter;
		this.setOrientation(LinearLayout.VERTICAL);

		datePicker = new DatePicker(getContext());
		timePicker = new TimePicker(getContext());

		// Date above time; each spans the width at its natural height.
		this.addView(datePicker, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.addView(timePicker, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
	}
}
