/*
 * Forwards format names to the CapabilitiesParser it was built with, whose addFormat applies the
 * GetMap or Map filter.
 */
package com.esri.core.internal.tasks.wms;

import java.io.Serializable;

/**
 * Class used for single format element parsing.
 */
class FormatSink implements Serializable {

	private static final long serialVersionUID = 1L;
	final CapabilitiesParser parser;

	FormatSink(CapabilitiesParser parser) {
		this.parser = parser;
	}

	public void addFormat(String format) {
		parser.addFormat(format);
	}

}
