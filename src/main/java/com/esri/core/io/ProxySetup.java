package com.esri.core.io;

import com.esri.core.internal.io.handler.HttpServiceUtils;

/**
 * Helper class to set the proxy information enabling rest calls through a
 * proxy. For example, generally http/https requests will be directed to the
 * proxy to then make the request and return the result back to the map.
 * 
 */
public class ProxySetup {

	/**
	 * Sets up the default proxy to use for all network connections.
	 * 
	 * @param host
	 *            The IP Address or name of the host running the proxy service.
	 * @param port
	 *            The port number that the proxy service is running on.
	 */
	public static void setupProxy(String host, int port) {
		// Defaults the scheme to "http".
		setupProxy(host, port, "http");
	}

	/**
	 * Sets up the default proxy to use for all network connections.
	 * 
	 * @param host
	 *            The IP Address or name of the host running the proxy service.
	 * @param port
	 *            The port number that the proxy service is running on.
	 * @param credentials
	 *            Proxy credentials
	 */
	public static void setupProxy(String host, int port,
			UserCredentials credentials) {
		setupProxy(host, port, "http", credentials);
	}

	/**
	 * Sets up the default proxy to use for all network connections.
	 * 
	 * @param host
	 *            The IP Address or name of the host running the proxy service.
	 * @param port
	 *            The port number that the proxy service is running on.
	 * @param protocol
	 *            The protocol to be used (http or https)
	 */
	public static void setupProxy(String host, int port, String protocol) {
		HttpServiceUtils.setProxyWithScheme(host, port, protocol);
	}

	/**
	 * Sets up the default proxy to use for all network connections.
	 * 
	 * @param host
	 *            The IP Address or name of the host running the proxy service.
	 * @param port
	 *            The port number that the proxy service is running on.
	 * @param protocol
	 *            The protocol to be used (http or https)
	 * @param credentials
	 *            Proxy credentials
	 */
	public static void setupProxy(String host, int port, String protocol,
			UserCredentials credentials) {
		HttpServiceUtils.setProxyWithScheme(host, port, protocol);
		HttpServiceUtils.setCredentials2(protocol + "://" + host + ":" + port,
				credentials);
	}

	/**
	 * Sets up the default proxy to use for all network connections.
	 * 
	 * @param url
	 *            The URL address of the host running the proxy service.
	 * @param credentials
	 *            Proxy credentials
	 */
	public static void setupProxy(String url, UserCredentials credentials) {
		try {
			int protocolSeparatorIdx = url.indexOf("://");
			String scheme = url.substring(0, protocolSeparatorIdx);
			int hostStart = protocolSeparatorIdx + 3;
			int hostPortSeparator = url.indexOf(':', hostStart);
			String host = url.substring(hostStart, hostPortSeparator);
			String port = url.substring(hostPortSeparator + 1);
			HttpServiceUtils.setProxyWithScheme(host, Integer.parseInt(port),
					scheme);
			// Credentials are keyed by the URL string exactly as passed.
			HttpServiceUtils.setCredentials2(url, credentials);
		} catch (Exception e) {
			// Every failure, including a null url, is rethrown unchecked with the format hint.
			throw new RuntimeException(
					"Please verify the format of the proxy URL. "
							+ e.getLocalizedMessage());

		}
	}

}
