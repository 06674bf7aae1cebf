package com.esri.core.map.popup;

import java.util.Arrays;

/**
 * The class used to specify the additional properties for Graphic chart
 * 
 */
public class PopupChartMediaValue extends PopupMediaValue {

	// Name of the feild whose values are used for creating the chart
	String[] fields;
	// Name of the field where the feild which will be used normalize the values
	String normalizeField;

	/**
	 * Equality covers fields and normalizeField. The getClass check means an instance of a
	 * subclass never equals an instance of this class.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PopupChartMediaValue other = (PopupChartMediaValue) obj;
		// Arrays.equals compares element by element, so separate arrays holding the same names in
		// the same order are equal, and two null arrays are equal too.
		if (!Arrays.equals(fields, other.fields))
			return false;
		if (normalizeField == null) {
			if (other.normalizeField != null)
				return false;
		} else if (!normalizeField.equals(other.normalizeField))
			return false;
		return true;
	}

	/**
	 * Gets the name of the field whose values are used for creating the chart
	 * 
	 * @return Name of the field whose values are used for creating the chart
	 */
	public String[] getFields() {
		return this.fields;

	}

	/**
	 * Gets the name of the field where the feild which will be used normalize
	 * the values
	 * 
	 * @return Name of the field where the feild which will be used normalize
	 *         the values
	 */

	public String getNormalizeField() {
		return normalizeField;
	}

	@Override
	public VALUE_TYPE getType() {
		return VALUE_TYPE.CHART;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Arrays.hashCode is the element-wise partner of the Arrays.equals check above; keep both
		// methods on the same fields.
		result = prime * result + Arrays.hashCode(fields);
		result = prime * result
				+ ((normalizeField == null) ? 0 : normalizeField.hashCode());
		return result;
	}

	public void setFields(String[] field) {
		// The array is kept as passed, so later changes to its elements change equals and hashCode
		// results.
		this.fields = field;
	}

	/**
	 * Sets the name of the field where the feild which will be used normalize
	 * the values
	 * 
	 * @param normalizeField
	 *            Name of the field where the field which will be used normalize
	 *            the values
	 * 
	 */
	public void setNormalizeField(String normalizeField) {
		this.normalizeField = normalizeField;
	}

	@Override
	public String toString() {
		return "PopupChartMediaValue [Fields=" + Arrays.toString(fields) + "]";
	}

}
