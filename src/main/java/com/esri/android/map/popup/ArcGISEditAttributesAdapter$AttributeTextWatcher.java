package com.esri.android.map.popup;

import android.text.TextWatcher;
import android.widget.EditText;

/*
* The <code>TextChangedListener</code> used when a <code>EditText</code> is
* edited.
* 
* @see android.text.TextWatcher
*/
abstract class ArcGISEditAttributesAdapter$AttributeTextWatcher implements
		TextWatcher {
	final ArcGISEditAttributesAdapter adapter;

	private boolean skipNextChange;
	int valueType;
	private String attributeName;
	protected EditText editText;

	public ArcGISEditAttributesAdapter$AttributeTextWatcher(
			 ArcGISEditAttributesAdapter adapter, EditText editText, String attributeName,
			int valueType) {
		this.adapter = adapter;
		// The first onTextChanged comes from getView's setText of the stored value. Skipping it
		// keeps loading from reporting a modification.
		skipNextChange = true;
		this.valueType = valueType;
		this.attributeName = attributeName;
		this.editText = editText;
	}

	/*
	 * Parses the given String for this attribute's valueType and assigns it
	 * to the corresponding value in mAttributes, or null if it can't be
	 * parsed.
	 */
	protected void storeValue(String value) {
		// Types 10 and 20 are stored as Integer and 30 and 40 as Double; text that fails to parse,
		// such as "" or "-", becomes null. Other types keep the String.
		Object storedValue = value;
		if (valueType == 10 || valueType == 20) {
			try {

				storedValue = Integer.valueOf(value);

			} catch (NumberFormatException e) {
				storedValue = null;
			}
		} else if (valueType == 30 || valueType == 40) {
			try {
				storedValue = Double.valueOf(value);
			} catch (NumberFormatException e) {
				storedValue = null;
			}
		}
		adapter.mAttributes.put(attributeName, storedValue);
	}

	/*
	 * Called before the text of the <code>EditText</code> is changed.
	 * 
	 * @see
	 * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void beforeTextChanged(CharSequence text, int start, int before,
			int after) {
		// A change that inserts nothing may empty the box, so it is marked required first.
		// afterTextChanged clears the mark if text remains.
		if (after == 0) {
			adapter.setRequiredState(editText, true);
		}
	}

	/*
	 * Called when the text of the <code>EditText</code> has changed. The
	 * first change is skipped.
	 * 
	 * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence,
	 * int, int, int)
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// With no listener the first change still uses up the skip, so a listener added later is
		// not suppressed by mistake.
		if (adapter.mPopup.getPopupListener() == null || skipNextChange) {
			skipNextChange = false;
		} else {
			adapter.mPopup.getPopupListener().onPopupModified();
		}

	}
}
