package com.esri.core.io;

/**
 * {@link EsriSecurityException} is the exception type of Esri's various
 * security module. Each exception instance has an code which is associated to a
 * particular security issue.
 * 
 */
public class EsriSecurityException extends Exception implements EsriErrorCode {

	private static final long serialVersionUID = 1L;

	/**
	 * Authentication failed error code, "User credentials were invalid.
	 * Please supply a valid username and password in order to access
	 * the secure service".
	 */
	public final static int AUTHENTICATION_FAILED = -10001;

	/**
	 * Invalid token error code, "User supplied a token that was invalid or the
	 * validity of the token has expired".
	 */
	public final static int TOKEN_INVALID = -10002;

	/**
	 * Token service not found error code, "Unable to find a token service to
	 * generate a security token. A valid token service URL must be specified.".
	 */
	public final static int TOKEN_SERVICE_NOT_FOUND = -10003;

	/**
	 * Untrusted server certificate error code, "Untrusted server certificate.".
	 */
	public final static int UNTRUSTED_SERVER_CERTIFICATE = -10004;

	/**
	 * Null domain for NTLM authentication error, "NTLM authentication attempted
	 * with a null domain.".
	 */
	public final static int NTLM_NULL_DOMAIN = -10005;

	/**
	 * Missing client certificate error, "Client certificate is required but has
	 * not been set in the trust store.".
	 */
	public final static int MISSING_CLIENT_CERTIFICATE = -10006;

	/**
	 * "Unauthorized access to a secure service".
	 */
	public final static String TOKEN_AUTHENTICATION_FAIL_MESSAGE = "Unauthorized access to a secure service";

	/**
	 * "Invalid or missing user credentials".
	 */
	public final static String HTTP_AUTHENTICATION_FAIL_MESSAGE = "Invalid or missing user credentials";

	/**
	 * The cause of the error
	 */
	int code = -1;

	/**
	 * Constructs a new security exception with the specified cause and with a
	 * detail message of the cause.
	 * 
	 * @param cause
	 *            the cause (the cause is saved for later retrieval by the
	 *            {@link #getCause()} method). (A <code>null</code> value is
	 *            permitted, and indicates that the cause is nonexistent or
	 *            unknown.)
	 */
	public EsriSecurityException(Throwable cause) {
		// The code stays -1 here, and the message comes from the cause.
		super(cause);
	}

	/**
	 * Constructs a new security exception with the specified code.
	 * 
	 * @param code
	 *            The cause of the error thrown
	 */
	public EsriSecurityException(int code) {
		// An unknown code is still stored, though its message carries only the undefined-error
		// text.
		super(getMSG(code));
		this.code = code;
	}

	/**
	 * Constructs a new exception with the specified code and detail message.
	 * 
	 * @param code
	 *            The cause of the error
	 * @param message
	 *            The detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 */
	public EsriSecurityException(int code, String message) {
		// The message is used as given; getMSG is not consulted.
		super(message);
		this.code = code;
	}

	/**
	 * Constructs a new exception with the specified code, detail message and
	 * cause.
	 * 
	 * @param code
	 *            The cause of the error
	 * @param message
	 *            The detail message. The detail message is saved for later
	 *            retrieval by the {@link #getMessage()} method.
	 * @param cause
	 *            The cause. A <code>null</code> value is permitted, and
	 *            indicates that the cause is nonexistent or unknown.
	 */
	public EsriSecurityException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/**
	 * Builds the detail message for a known code. For example, UNTRUSTED_SERVER_CERTIFICATE gives
	 * "EsriSecurityException[code = -10004 msg = Untrusted server certificate.". These codes
	 * overlap those of EsriUnsupportedException (both use -10001), so a code is only meaningful
	 * together with the exception class.
	 */
	public static String getMSG(int code) {
		String msg = "EsriSecurityException[";
		switch (code) {
		case AUTHENTICATION_FAILED:
			msg += "code = " + code
					+ " msg = User credentials were invalid. "
					+ "Please supply a valid username and password in order to access the secure service.";
			break;
		case TOKEN_INVALID:
			msg += "code = " + code
					+ " msg = User supplied a token that was invalid or the validity of the token has expired.";
			break;
		case TOKEN_SERVICE_NOT_FOUND:
			msg += "code = "
					+ code
					+ " msg = Unable to find a token service to generate a security"
					+ " token. A valid token service URL must be specified.";
			break;
		case UNTRUSTED_SERVER_CERTIFICATE:
			msg += "code = " + code + " msg = Untrusted server certificate.";
			break;
		case NTLM_NULL_DOMAIN:
			msg += "code = " + code
					+ " msg = NTLM authentication attempted with a null domain.";
			break;
		case MISSING_CLIENT_CERTIFICATE:
			msg += "code = "
					+ code
					+ " msg = Client certificate is required but has not been set in the trust store.";
			break;
		default:
			// Unknown codes return the prefix and "Undefined error" without the code number.
			return "EsriSecurityException[" + "Undefined error";
		}

		return msg;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.esri.core.io.EsriErrorCode#getDescription()
	 */
	@Override
	public String getDescription() {
		// Same as getMessage. For an exception built from a cause only, that is the cause's
		// toString, or null when the cause is null.
		return getMessage();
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
}
