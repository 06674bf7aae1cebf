package com.esri.core.map.popup;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Defines how to display date field values.
 * 
 */
public class PopupDateFormatValue extends PopupFormatValue {
	/**
	 * The date format pattern string used to transform date values into
	 * strings.
	 * 
	 */
	public static enum DATE_FORMAT {
		/**
		 * 0 Short Date [MM/dd/yyyy]
		 */
		SHORTDATE, // 0 - MM/dd/yyyy
		/**
		 * 1 Short date little endian [dd/MM/yyyy]
		 */
		SHORTDATELE, // 1 - dd/MM/yyyy
		/**
		 * 2 Long Month Day Year [MMMM dd, yyyy]
		 */
		LONGMONTHDAYYEAR, // 2 - MMMM dd, yyyy
		/**
		 * 3 Day Short Month Year [dd MMM yyyy]
		 */
		DAYSHORTMONTHYEAR, // 3 - dd MMM yyyy
		/**
		 * 4 Long Date [EEEE, MMMM dd, yyyy]
		 */
		LONGDATE, // 4 - EEEE, MMMM dd, yyyy
		/**
		 * 5 Short Date Long Time [MM/dd/yyyy h:mm:ss a]
		 */
		SHORTDATELONGTIME, // 5 - MM/dd/yyyy h:mm:ss a
		/**
		 * 6 Short date little endian Long Time [dd/MM/yyyy h:mm:ss a]
		 */
		SHORTDATELELONGTIME, // 6 - dd/MM/yyyy h:mm:ss a
		/**
		 * 7 Short Date Short Time [MM/dd/yyyy h:mm a]
		 */
		SHORTDATESHORTTIME, // 7 - MM/dd/yyyy h:mm a
		/**
		 * 8 Short date little endian Short Time [dd/MM/yyyy h:mm a]
		 */
		SHORTDATELESHORTTIME, // 8 - dd/MM/yyyy h:mm a
		/**
		 * 9 Short Date Short Time 24 h [MM/dd/yyyy HH:mm]
		 */
		SHORTDATESHORTTIME24, // 9 - MM/dd/yyyy HH:mm
		/**
		 * 10 Short date little endian Short Time 24 h [dd/MM/yyyy HH:mm]
		 */
		SHORTDATELESHORTTIME24, // 10 - dd/MM/yyyy HH:mm
		/**
		 * 11 Short Month Year [MMM yyyy]
		 */
		SHORTMONTHYEAR, // 11 - MMM yyyy
		/**
		 * 12 Long Month Year [MMMM yyyy]
		 */
		LONGMONTHYEAR, // 12 - MMMM yyyy
		/**
		 * 13 Year [yyyy]
		 */
		YEAR; // 13 - yyyy

		/**
		 * Gets the <code>DATE_FORMAT</code> value from the corresponding string.
		 * 
		 * @param value
		 *            The string value.
		 * @return The <code>DATE_FORMAT</code> value.
		 */
		public static DATE_FORMAT fromString(String value) {
			// A null name gives null, and so does a name matching no constant; neither case
			// throws.
			if (null == value) {
				return null;
			}
			for (DATE_FORMAT type : DATE_FORMAT.values()) {
				// Matching ignores case, so "shortDate" and "SHORTDATE" both give SHORTDATE.
				if (value.equalsIgnoreCase(type.toString())) {
					return type;
				}
			}
			return null;
		}
	}

	SimpleDateFormat format = null;
	DATE_FORMAT dateFormat = null;

	/**
	 * Constructs an object for formatting date field values with the default
	 * date pattern.
	 */
	public PopupDateFormatValue() {
		// The formatter starts with the default pattern for the default locale.
		// setFormat(DATE_FORMAT) changes the pattern on this same instance.
		format = new SimpleDateFormat();
	}

	/**
	 * Constructs a object for formatting date field values. The format for the
	 * date is specified by the {@link #setFormat(DATE_FORMAT)} method.
	 * 
	 */
	public PopupDateFormatValue(DATE_FORMAT format) {
		// this() must run first: setFormat(DATE_FORMAT) calls applyPattern on the formatter that
		// this() creates.
		this();
		setFormat(format);
	}

	/**
	 * Returns "" for null. A Long is read as milliseconds since the epoch, so 0L prints as 1
	 * January 1970 UTC, shown in the formatter's time zone. Any other type falls back to its
	 * toString().
	 */
	public String formattedValue(Object value) {
		if (null == value)
			return "";
		if (Long.class.isInstance(value)) {
			Date dt = new Date((Long) value);
			return format.format(dt);
		} else if (Date.class.isInstance(value))
			return format.format(value);
		else
			return value.toString();
	}

	public SimpleDateFormat getFormat() {
		return format;
	}

	/**
	 * Specifies the date format pattern string used to transform date values
	 * into strings.
	 * 
	 */
	public void setFormat(DATE_FORMAT format) {
		// Switching on a null constant throws NullPointerException. dateFormat is only recorded
		// after the pattern has been applied.
		switch (format) {
		case SHORTDATE:
			this.format.applyPattern("MM/dd/yyyy");
			break;
		case SHORTDATELE:
			this.format.applyPattern("dd/MM/yyyy");
			break;
		case LONGMONTHDAYYEAR:
			this.format.applyPattern("MMMM dd, yyyy");
			break;
		case DAYSHORTMONTHYEAR:
			this.format.applyPattern("dd MMM yyyy");
			break;
		case LONGDATE:
			this.format.applyPattern("EEEE, MMMM dd, yyyy");
			break;
		case SHORTDATELONGTIME:
			this.format.applyPattern("MM/dd/yyyy h:mm:ss a");
			break;
		case SHORTDATELELONGTIME:
			this.format.applyPattern("dd/MM/yyyy h:mm:ss a");
			break;
		case SHORTDATESHORTTIME:
			this.format.applyPattern("MM/dd/yyyy h:mm a");
			break;
		case SHORTDATELESHORTTIME:
			this.format.applyPattern("dd/MM/yyyy h:mm a");
			break;
		case SHORTDATESHORTTIME24:
			this.format.applyPattern("MM/dd/yyyy HH:mm");
			break;
		case SHORTDATELESHORTTIME24:
			this.format.applyPattern("dd/MM/yyyy HH:mm");
			break;
		case SHORTMONTHYEAR:
			this.format.applyPattern("MMM yyyy");
			break;
		case LONGMONTHYEAR:
			this.format.applyPattern("MMMM yyyy");
			break;
		case YEAR:
			this.format.applyPattern("yyyy");
			break;
		}
		this.dateFormat = format;
	}

	/**
	 * Sets the simple date format for the date values in the field.
	 * 
	 */
	public void setFormat(SimpleDateFormat format) {
		// This leaves dateFormat as it was, so toJson may still write the name of an earlier
		// constant. A null formatter makes formattedValue throw for Long and Date values.
		this.format = format;
	}

}
