package com.esri.core.io;

/**
 * {@link EsriUnsupportedException} is the predefined exception type, with
 * predefine error code and description, or user defined exception with code and
 * description.
 * 
 */
public class EsriUnsupportedException extends Exception implements EsriErrorCode {
	private static final long serialVersionUID = 1L;

	/**
	 * Spatial reference not supported error code, "The spatial reference is not
	 * supported.".
	 */
	public final static int SPATIAL_REFERENCE_NOT_SUPPORTED = -10001;

	/**
	 * The cause of the error
	 */
	private int code = -1;

	/**
	 * Constructs a new unsupported exception with the specified cause.
	 * 
	 * @param cause
	 *            the cause (the cause is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public EsriUnsupportedException(Throwable cause) {
		// The code stays -1 here, and the message comes from the cause.
		super(cause);
	}

	/**
	 * Constructs a new unsupported exception with the specified code.
	 * 
	 * @param code
	 *            The cause of the error thrown
	 */
	public EsriUnsupportedException(int code) {
		// An unknown code is still stored, with the message "Undefined error".
		super(getMSG(code));
		this.code = code;
	}

	/**
	 * Constructs a new unsupported exception with the specified code and detail
	 * message.
	 * 
	 * @param code
	 *            The cause of the error
	 * @param message
	 *            The detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public EsriUnsupportedException(int code, String message) {
		super(message);
		this.code = code;
	}

	/**
	 * Constructs a new unsupported exception with the specified code, detail
	 * message and cause.
	 * 
	 * @param code
	 *            The cause of the error
	 * @param message
	 *            message the detail message. The detail message is saved for
	 *            later retrieval by the {@link #getMessage()} method.
	 * @param cause
	 *            The cause. A <code>null</code> value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.
	 */
	public EsriUnsupportedException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * Returns plain text with no class prefix or code, unlike EsriSecurityException.getMSG.
	 * SPATIAL_REFERENCE_NOT_SUPPORTED is -10001, the same number as
	 * EsriSecurityException.AUTHENTICATION_FAILED, so check the exception class along with the
	 * code.
	 */
	public static String getMSG(int code) {
		switch (code) {
		case SPATIAL_REFERENCE_NOT_SUPPORTED:
			return "The spatial reference is not supported.";
		default:
			return "Undefined error";
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.core.io.EsriErrorCode#getCode()
	 */
	@Override
	public int getCode() {
		return code;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.core.io.EsriErrorCode#getDescription()
	 */
	@Override
	public String getDescription() {
		// Same as getMessage. With the cause-only constructor, that is the cause's toString.
		return getMessage();
	}
}
