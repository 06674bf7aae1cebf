package com.esri.android.map.popup;

import android.text.Editable;
import android.widget.EditText;

/*
* The DefaultTextWatcher listens for changes to EditTexts and updates
* values in the mAttributes map.
* 
* @see ArcGISEditAttributesAdapter$AttributeTextWatcher
*/
class ArcGISEditAttributesAdapter$DefaultTextWatcher extends
		ArcGISEditAttributesAdapter$AttributeTextWatcher {
	final ArcGISEditAttributesAdapter adapter4;

	public ArcGISEditAttributesAdapter$DefaultTextWatcher(
			 ArcGISEditAttributesAdapter adapter, EditText editText, String attributeName,
			int valueType) {
		super(adapter, editText, attributeName, valueType);
		adapter4 = adapter;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Store first, then mark required when the text is empty; for example, deleting the last
		// character stores "" and marks the field.
		super.storeValue(s.toString());
		adapter4.setRequiredState(editText, s.length() <= 0);
	}
}
