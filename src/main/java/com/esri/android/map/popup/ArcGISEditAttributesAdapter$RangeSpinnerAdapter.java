package com.esri.android.map.popup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/*
* A <code>BaseAdapter</code> controlling the item in a
* <code>Spinner</code> that displays a range of values.
*/
public class ArcGISEditAttributesAdapter$RangeSpinnerAdapter extends BaseAdapter {
	final ArcGISEditAttributesAdapter adapter;

	/* The minimum value to be included in the range */
	private int minValue;

	/* The maximum value to be included in the range */
	private int maxValue;

	/*
	 * The list of values to appear in the Spinner, if one was given.
	 */
	private String[] values;

	/**
	 * Creates an adapter with the given range of values.
	 * 
	 * @param min
	 *            The minimum value in the range.
	 * @param max
	 *            The maximum value in the range
	 */
	public ArcGISEditAttributesAdapter$RangeSpinnerAdapter(
			 ArcGISEditAttributesAdapter adapter, double min, double max) {
		super();
		this.adapter = adapter;
		// The bounds are truncated to int, so 2.9 becomes 2. If min is greater than max, the range
		// shrinks to the single value min.
		minValue = (int) min;
		maxValue = (int) max;

		// make sure the range holds at least the minimum value
		if (minValue > maxValue)
			maxValue = minValue;

	}

	/**
	 * Creates an adapter with the given set of values.
	 * 
	 * @param vals
	 *            A range of values to display in the Spinner.
	 */
	public ArcGISEditAttributesAdapter$RangeSpinnerAdapter(ArcGISEditAttributesAdapter adapter, String[] vals) {
		super();
		this.adapter = adapter;
		// setValues always leaves values non-null, so this adapter always uses the list, which is
		// empty for a null array.
		setValues(vals);
	}

	/**
	 * Returns the number of items in the range.
	 */
	@Override
	public int getCount() {
		if (values != null)
			return values.length;
		// Both ends count. For example, min 3 and max 7 give 5 items, "3" to "7".
		return maxValue - minValue + 1;

	}

	/*
	 * Returns the item at the given index: the value from the list if one
	 * was given, otherwise 'minValue' plus 'index'.
	 */
	@Override
	public String getItem(int index) {

		if (values != null) {
			if (index >= getCount())
				return null;
			return values[index];
		}

		// On the range path, item i is min + i, with no bound check.
		return Integer.toString(minValue + index);
	}

	/**
	 * Returns the ID of the item at the given index, which is its index.
	 */
	@Override
	public long getItemId(int index) {
		if (index >= getCount()) {
			return -1L;
		} else
			return index;

	}

	/*
	 * Gets a TextViewSpinner that displays the value at the specified
	 * position in the range.
	 * 
	 * @param position The position of the item within the range.
	 * 
	 * @param convertView For reusing any views if possible. Only a
	 * TextViewSpinner can be used here or a new view will be instantiated.
	 * 
	 * @param parent The parent View group to which this View will belong.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// reuse convertView if it is a TextViewSpinner
		ArcGISEditAttributesAdapter$TextViewSpinner tvs;
		if ((convertView != null)
				&& (convertView instanceof ArcGISEditAttributesAdapter$TextViewSpinner)) {
			tvs = (ArcGISEditAttributesAdapter$TextViewSpinner) convertView;
		} else {
			tvs = new ArcGISEditAttributesAdapter$TextViewSpinner(adapter, adapter.mContext);
		}

		tvs.setText(getItem(position));
		return tvs;
	}

	/**
	 * Sets the list of possible values. The given array is copied.
	 * 
	 * @param newValues
	 *            The values that are allowed in the range.
	 */
	@Deprecated
	public void setValues(String[] newValues) {
		if (newValues != null) {
			values = new String[newValues.length];
			System.arraycopy(newValues, 0, values, 0, newValues.length);
		} else
			values = new String[0];
	}
}
