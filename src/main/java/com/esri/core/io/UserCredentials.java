package com.esri.core.io;

import com.esri.core.internal.io.handler.AuthContext;
import com.esri.core.internal.io.handler.HandlerCredentials;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyStore;

/**
 * <p>
 * {@link UserCredentials} represents credentials such username, password for
 * each web application to allow access. UserCredential can be used for a
 * various authentication schemes used by different web APIs, or services.
 * </p>
 * 
 */
public class UserCredentials implements Serializable {
	/**
	 * <p>
	 * An enumeration of authentication types
	 * </p>
	 * <!-- start javadoc table --> <table border="1">
	 * <tr>
	 * <th>Authentication Type</th>
	 * <th>Description</th>
	 * </tr>
	 * 
	 * <tr>
	 * <td>{@link #NONE}</td>
	 * <td>No authentication information is needed.</td>
	 * </tr>
	 * <tr>
	 * <td>{@link #HTTP}</td>
	 * <td>This is the basic/digest authentication type. It sends the
	 * base64-encoded credentials in clear text over the network so using
	 * HTTP over SSL is recommended. Use
	 * {@link UserCredentials#setAuthenticationType},
	 * {@link UserCredentials#setUserAccount} to set this type.</td>
	 * </tr>
	 * <tr>
	 * <td>{@link #TOKEN}</td>
	 * <td>ArcGIS token-based authentication. Use
	 * {@link UserCredentials#setAuthenticationType},
	 * {@link UserCredentials#setUserAccount},
	 * {@link UserCredentials#setTokenServiceUrl} to set this type.</td>
	 * </tr>
	 * <tr>
	 * <td>{@link #CERTIFICATE}</td>
	 * <td>Certificate based authentication, use
	 * {@link UserCredentials#setTrustStore} to set up the
	 * custom trustmanager.</td>
	 * </tr>
	 * <tr>
	 * <td>{@link #UNKNOWN}</td>
	 * <td>The type of authentication the web server supports is not
	 * known.</td>
	 * </tr>
	 * </table>
	 * 
	 */
	public enum AuthenticationType {
		/**
		 * No authentication information
		 */
		NONE,
		/**
		 * ArcGIS token-based authentication
		 */
		TOKEN,
		/**
		 * HTTP basic/digest (clear text) authentication
		 */
		HTTP,
		/**
		 * Certificate authentication
		 */
		CERTIFICATE,
		/**
		 * Authentication type could not be determined
		 */
		UNKNOWN
	}

	/**
	 * Static, so the choice governs every UserCredentials read after it is set.
	 */
	private static boolean defaultReadObject = false;
	/**
	 * Changing this value makes instances serialized under the current value fail to deserialize.
	 */
	private static final long serialVersionUID = 5661154003751399898L;

	/**
	 * Will clear all cached user credentials for the supplied url.
	 * 
	 * 
	 * @param url
	 *            The servers url.
	 */
	public static void clearCachedCredentials(String url) {
		// Clears the cache kept in AuthContext for this url. The method is static and not tied to
		// any instance.
		AuthContext.clearCachedCredentials(url);
	}

	/**
	 * Will attempt to parse the url and determine the correct authentication
	 * type to be used for that services resources.
	 * 
	 * @param url
	 *            The services URL.
	 * @return The determined authentication type.
	 */
	public static AuthenticationType getServiceAuthenticationType(String url) {
		// Resolved by HandlerCredentials from the URL alone; no instance state is used.
		return HandlerCredentials.parseAuthenticationType(url);
	}

	/**
	 * @return the defaultReadObject
	 */
	public static boolean isDefaultReadObject() {
		return defaultReadObject;
	}

	/**
	 * writeObject writes only the delegate, so the false branch reads the streams this class
	 * writes. The true branch reads the default field layout instead.
	 */
	private void readObject(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {
		if (defaultReadObject) {
			ois.defaultReadObject();
		} else {
			delegate = (HandlerCredentials) ois.readObject();
		}
	}

	/**
	 * This method allows you to customize the serialization compatibility
	 * between different releases of the ArcGIS for Android SDK.
	 * 
	 * Example: UserCredentials.setDefaultReadObject(true);
	 * 
	 * 
	 * @param defaultReadObject
	 *            When set to true, the default serialization mechanism is used
	 *            to read the object. Setting this attribute to false
	 *            (default), will read the delegate object instead.
	 * 
	 */
	public static void setDefaultReadObject(boolean defaultReadObject) {
		// Takes effect only for objects read afterwards.
		UserCredentials.defaultReadObject = defaultReadObject;
	}

	/**
	 * SSL/TLS is a protocol that provides for secure messaging between a client
	 * and a server. Using setTrustStore as API to set up the custom trustmanager
	 * for HttpClient
	 * @param trustStore
	 *            Esri SDK is secured with HttpClient, loaded keystore
	 *            (BKS/JKS/P12) file is used to do matching by trustmanager at
	 *            SSL handshaking to verify server-authentication.
	 */
	public static void setTrustStore(KeyStore trustStore) {
		// Passes a null key store and password, so only a trust store is supplied.
		setTrustStore(null,null,trustStore);
	}
	/**
	 * SSL/TLS is a protocol that provides for secure messaging between a client
	 * and a server. Using setTrustStore as API to set up the custom trustmanager
	 * for HttpClient
	 *
	 * @param keyStore
	 *            keyStore used for client certificates
	 * @param password
	 *           The password to use with the keyStore
	 * @param trustStore
	 *            Esri SDK is secured with HttpClient, loaded keystore
	 *            (BKS/JKS/P12) file is used to do matching by trustmanager at
	 *            SSL handshaking to verify server-authentication.
	 */
	public static void setTrustStore(KeyStore keyStore, String password,KeyStore trustStore) {
		// Static: the stores are set on HandlerCredentials, not on any one UserCredentials.
		HandlerCredentials.setKeyStoreWithAlias(keyStore,password,trustStore);
	}

	/**
	 * The only instance field. All credential state lives here, and it is what writeObject
	 * serializes.
	 */
	private HandlerCredentials delegate;

	/**
	 * There is no defaultWriteObject call, so the stream holds just the delegate object.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.writeObject(delegate);
	}

	/**
	 * Default constructor for {@link UserCredentials}
	 */
	public UserCredentials() {
		// Each instance starts with its own newly constructed delegate.
		delegate = new HandlerCredentials();
	}

	/**
	 * Copy constructor.
	 */
	public UserCredentials(UserCredentials other) {
		// Builds a new HandlerCredentials from other's delegate; a null other throws
		// NullPointerException.
		delegate = new HandlerCredentials(other.delegate);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserCredentials && delegate.equals(((UserCredentials) o).delegate);
	}

	/**
	 * Return type of authentication to be used
	 * 
	 * @return The {@link UserCredentials.AuthenticationType}
	 */
	public AuthenticationType getAuthenticationType() {
		return delegate.getAuthenticationType();
	}

	/**
	 * Same as the copy constructor: the result has its own HandlerCredentials.
	 */
	public UserCredentials getCopy() {
		return new UserCredentials(this);
	}
	
	/**
	 * Get the domain.
	 * 
	 * @return The domain
	 */
	public String getDomain() {
		// The domain is stored in the delegate's ApiKey slot, and setDomain writes the same slot.
		return delegate.getApiKey();
	}

	/**
	 * Get the password
	 * 
	 * @return Password for authentication
	 */
	public String getPassword() {
		return delegate.getPassword();
	}

	public String getReferer() {
		return delegate.getReferer();
	}

	public String getToken() {
		return delegate.getToken();
	}

	public long getTokenExpiry() {
		return delegate.getTokenExpiration();
	}

	public String getTokenServiceUrl() {
		return delegate.getTokenServiceUrl();
	}

	/**
	 * Get the username
	 * 
	 * @return Username of user
	 */
	public String getUserName() {
		return delegate.getUsername();
	}

	@Override
	public int hashCode() {
		return delegate.hashCode();
	}

	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	/**
	 * Checks whether the token-based service requires SSL
	 * 
	 * @return true if token generated from the token-based service is to be
	 *         encrypted
	 */
	public boolean isSSLRequired() {
		// Reads the delegate's TokenRequired flag, which setSSLRequired sets.
		return delegate.isTokenRequired();
	}

	/**
	 * Sets the type of authentication to be used
	 * 
	 * @param type
	 *            {@link UserCredentials.AuthenticationType}
	 */
	public void setAuthenticationType(AuthenticationType type) {
		delegate.setAuthenticationType(type);
	}
	
	/**
	 * Sets the discrete Domain value for generation of token 
	 * @param dom The discrete value of the Domain
	 */
	public void setDomain(String dom)
	{
		delegate.setApiKey(dom);
	}

	/**
	 * Indicate if SSL is required for a token service.
	 * 
	 * @param isSSLRequired
	 *            True if SSL is required
	 */
	public void setSSLRequired(boolean isSSLRequired) {
		this.delegate.setTokenRequired(isSSLRequired);
	}

	/**
	 * Service URL used for getting a token-based authentication. If providing
	 * credentials in some other manner or not using token-based authentication,
	 * do not use this method
	 * 
	 * @param url
	 *            The URL that generates the token
	 */
	public void setTokenServiceUrl(String url) {
		this.delegate.setTokenServiceUrl(url);
	}

	/**
	 * Provides user credentials of ArcGIS user or basic/digest authentication
	 * mechanism.
	 * 
	 * @param username
	 *            Username of user
	 * @param password
	 *            Password of user
	 */
	public void setUserAccount(String username, String password) {
		// Sets username and password together, whereas setUserName changes only the username.
		delegate.setCredentials(username, password);
	}

	/**
	 * Provides the user name credential of ArcGIS user or basic/digest
	 * authentication mechanism.
	 * 
	 * @param userName
	 *            Username of user
	 */
	public void setUserName(String userName) {
		delegate.setUsername(userName);
	}

	/**
	 * Provides a token and related referer as UserCredentials.
	 * 
	 * @param token
	 *            A token generated by the token generation service
	 * @param expiry
	 *            The expiry lifetime of the token; > 0 if a lifetime is known
	 * @param referer
	 *            The referer, or client IP address, of the token origin
	 */
	public void setUserToken(String token, long expiry, String referer) {
		delegate.setToken(token, expiry, referer);
	}

	/**
	 * Provides a token and related referer as UserCredentials, with an
	 * unknown expiry.
	 * @param token
	 * 			A token generated by the token generation service
	 * @param referer
	 * 			The referer, or client IP address, of the token origin
	 */
	public void setUserToken(String token, String referer) {
		// -1 marks the expiry as unknown, as opposed to a known lifetime greater than 0.
		setUserToken(token, -1, referer);
	}

	@Override
	public String toString() {
		return delegate.toString();
	}

}
