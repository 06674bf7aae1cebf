package com.esri.core.io;

/**
 * Esri error code interface
 * 
 */
public interface EsriErrorCode {
	/**
	 * Returns the error code
	 * 
	 * @return Error code
	 */
	public int getCode();

	/**
	 * Returns the description of the error code
	 * 
	 * @return Description of error code
	 */
	public String getDescription();
}
