package com.esri.android.map.popup;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

import com.esri.core.internal.util.TextUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
* A <code>SpinnerAdapter</code> that displays the names of coded values.
*/
public class ArcGISEditAttributesAdapter$CodedValueSpinnerAdapter implements
		SpinnerAdapter {
	final ArcGISEditAttributesAdapter adapter;

	/**
	 * Insertion order fixes each item's position. Keys are codes, String or null, and values are
	 * the names shown.
	 */
	LinkedHashMap valueMap;
	private String[] items;

	/**
	 * Creates an adapter for the given coded values.
	 * 
	 * @param keyVals
	 *            The coded values from which to populate this adapter.
	 */
	public ArcGISEditAttributesAdapter$CodedValueSpinnerAdapter(ArcGISEditAttributesAdapter adapter, Map keyVals) {
		// A null map gives an empty adapter instead of failing.
		super();
		this.adapter = adapter;
		// handle the case where there is no domain
		if (keyVals == null) {
			this.valueMap = new LinkedHashMap(0);
			items = new String[0];
		} else
			setKeyValues(keyVals);
	}

	/*
	 * Returns the number of items in the adapter.
	 * 
	 * @see android.widget.SpinnerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return items.length;
	}

	/*
	 * Gets a TextViewSpinner that displays in the drop down popup the name of
	 * the coded value at the specified position.
	 * 
	 * @param position The position of the item within the adapter's data
	 * set whose view we want.
	 * 
	 * @param convertView For reusing any views if possible. Only a
	 * TextViewSpinner can be used here or a new view will be instantiated.
	 * 
	 * @param parent The parent View group to which this View will belong.
	 * 
	 * @see android.widget.SpinnerAdapter#getDropDownView(int,
	 * android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		// reuse convertView if it is a TextViewSpinner
		ArcGISEditAttributesAdapter$TextViewSpinner tvs;
		if ((convertView != null)
				&& (convertView instanceof ArcGISEditAttributesAdapter$TextViewSpinner)) {
			tvs = (ArcGISEditAttributesAdapter$TextViewSpinner) convertView;
		} else {
			tvs = new ArcGISEditAttributesAdapter$TextViewSpinner(adapter, adapter.mContext);
		}
		// The text is the name mapped to the key; the null key shows the placeholder.
		tvs.setText((CharSequence) valueMap
				.get(getItem(position)));
		return tvs;
	}

	/**
	 * Returns the piece of data at the requested position.
	 * 
	 * @see android.widget.SpinnerAdapter#getItem(int)
	 */
	@Override
	public String getItem(int position) {
		// A position past the end gives null; negative positions are not checked.
		if (position >= getCount())
			return null;
		return items[position];
	}

	/**
	 * Returns the ID of the item at the given position.
	 * 
	 * @see android.widget.SpinnerAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		if (position >= getCount())
			return -1L;
		return position;
	}

	/**
	 * Returns the view type of the item; all items share one type.
	 * 
	 * @see android.widget.SpinnerAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	/**
	 * Gets the position in the valueMap of the given
	 * ArcGISAttributesAdapter$AttributeInfo's value
	 * 
	 * @param attributeInfo
	 *            The AttributeInfo to search for.
	 * @return the position in the valueMap of the given AttributeInfo's
	 *         value
	 */
	public int getPosition(ArcGISAttributesAdapter$AttributeInfo attributeInfo) {
		// Matches the value's string form against each key. For type 30 it also matches
		// numerically, so key "1.50" matches value 1.5. With no match it returns the item count,
		// one past the last index.
		String value = attributeInfo.value == null ? null
				: attributeInfo.value.toString();
		boolean checkNumericEquivalence = (attributeInfo.field == null || attributeInfo.field
				.getFieldType() != 30) ? false
				: true;

		int position = -1;
		for (Object key : valueMap.keySet()) {
			position++;
			// if the retrieved key and the one passed in are equal (handles null
			// keys, too)
			if ((key == null && value == null) || (key != null && key.equals(value)))
				return position;

			// compare numerically if both are non-empty
			if (!(TextUtil.isEmpty((String)key) || TextUtil.isEmpty(value))) {
				if (checkNumericEquivalence) {
					Double key2 = Double.valueOf((String) key);
					Double value2 = Double.valueOf(value.toString());
					if (key2.equals(value2))
						return position;
				}
			}
		}
		return position + 1;
	}

	/*
	 * Gets a TextViewSpinner that displays the name of the coded value at
	 * the specified position.
	 * 
	 * @param position The position of the item within the adapter's data
	 * set of the item whose view we want.
	 * 
	 * @param convertView For reusing any views if possible. Only a
	 * TextViewSpinner can be used here or a new view will be instantiated.
	 * 
	 * @param parent The parent View group to which this new View is
	 * attached to.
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

			// Padding is set only on new views; reused views keep theirs.
			int dpPadding = PopupUtil.convertDpInPixels(
					adapter.mContext, 10);
			tvs.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);
		}
		tvs.setText(position >= getCount() ? null : (CharSequence) valueMap
				.get(getItem(position)));
		return tvs;
	}

	/**
	 * Returns the number of types of views that will be created.
	 * 
	 * @see android.widget.SpinnerAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Returns whether this adapter is supplying stable IDs.
	 * 
	 * @see android.widget.SpinnerAdapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Returns whether the adapter has no items.
	 * 
	 * @see android.widget.SpinnerAdapter#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Observers are not supported; does nothing.
	 * 
	 * @see android.widget.SpinnerAdapter#registerDataSetObserver(android.database.DataSetObserver)
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	/*
	 * Observers are not supported; does nothing.
	 * 
	 * @see android.widget.SpinnerAdapter#unregisterDataSetObserver(android
	 * .database.DataSetObserver)
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	/**
	 * The entries are copied into valueMap. Keys must be String or null, otherwise toArray throws
	 * ArrayStoreException.
	 */
	public void setKeyValues(Map keyVals) {
		int size;
		if (this.valueMap == null) {
			size = (keyVals == null) ? 0 : keyVals.size();
			this.valueMap = new LinkedHashMap(size);
		} else
			this.valueMap.clear();
		if (keyVals != null)
			this.valueMap.putAll(keyVals);
		items = (String[]) this.valueMap.keySet().toArray(new String[0]);
	}
}
