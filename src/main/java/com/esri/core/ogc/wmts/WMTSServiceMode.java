package com.esri.core.ogc.wmts;

/**
 * How tiles of a WMTS service are requested: key-value pairs on the service URL, or RESTful URL
 * templates.
 */
public enum WMTSServiceMode {
	KVP, REST
}
