/*
 * Holds a date parameter as a UTC Calendar, reading and writing it as epoch milliseconds.
 */
package com.esri.core.tasks.ags.geoprocessing;

import java.util.Calendar;
import java.util.TimeZone;

import org.codehaus.jackson.JsonNode;

/**
 * A date parameter (GPDate); the service passes it as milliseconds since the epoch (UTC).
 */
public class GPDate extends GPParameter {

	private static final long serialVersionUID = 1L;

	private Calendar _value;

	public GPDate(String paramName) {
		super(paramName);
	}

	@Override
	public String getDataType() {
		return "GPDate";
	}

	@Override
	public String generateValueParams() {
		// Before any value is read, this sends an empty string rather than a number.
		return _value == null ? "" : String.valueOf(_value.getTimeInMillis());
	}

	@Override
	void readValue(JsonNode value) {
		// Accepts a JSON number or numeric text, which is trimmed first. Non-numeric text throws
		// NumberFormatException.
		long millis = value.isNumber() ? value.getLongValue() : Long.parseLong(value.getValueAsText().trim());
		// The UTC zone only affects the calendar's field view; the instant is the same millis
		// either way.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(millis);
		_value = calendar;
	}
}
