/*
 * Gives HttpClient SSL sockets built from an SSLContext. The context comes from the supplied key
 * and trust stores, or from the default factory on first use if none was built. Both connectSocket
 * and the layered createSocket finish by checking the host name against the server certificate
 * with the browser-compatible rules.
 */
package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Layered socket factory creating SSL sockets from a lazily created
 * SSLContext.
 */
public class SslSocketFactory implements LayeredSocketFactory {

	private static final X509HostnameVerifier HOSTNAME_VERIFIER = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

	/**
	 * Null until a context is built; getSslContext fills it with the default context on first use.
	 */
	private SSLContext sslContext = null;

	public SslSocketFactory() {
		this.sslContext = null;
	}

	public SslSocketFactory(KeyStore keyStore, String keyStorePath,
			KeyStore trustStore) {
		try {
			// If building from the stores fails, the error is printed and the context stays null,
			// so the default context is used instead.
			sslContext = SslContextFactory.createWithKeyStores(keyStore,
					keyStorePath, trustStore);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SSLContext getSslContext() throws IOException {
		if (sslContext == null) {
			sslContext = SslContextFactory.createDefault();
		}
		return sslContext;
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		final int timeout = HttpConnectionParams.getConnectionTimeout(params);
		final int soTimeout = HttpConnectionParams.getSoTimeout(params);

		final InetSocketAddress remoteAddress = new InetSocketAddress(host,
				port);
		// A socket passed in must already be an SSLSocket, because it is cast without a check.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock
				: createSocket());

		if ((localAddress != null) || (localPort > 0)) {
			// we need to bind explicitly
			if (localPort < 0)
				localPort = 0; // indicates "any"

			InetSocketAddress isa = new InetSocketAddress(localAddress,
					localPort);
			sslsock.bind(isa);
		}

		// The connect timeout and the read timeout both come from the HttpParams; a value of 0
		// means no limit.
		sslsock.connect(remoteAddress, timeout);
		sslsock.setSoTimeout(soTimeout);
		// A name mismatch throws here after the connection is already open, so the socket is never
		// returned.
		HOSTNAME_VERIFIER.verify(host, sslsock);
		return sslsock;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSslContext().getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(Socket sock) {
		// Always true, because every socket this factory makes is an SSL socket.
		return true;
	}

	@Override
	public Socket createSocket(Socket sock, String host, int port,
			boolean autoClose) throws IOException {
		// Layers TLS over an existing connected socket, such as a tunnel through a proxy, and then
		// checks the host name.
		SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory()
				.createSocket(sock, host, port, autoClose);
		HOSTNAME_VERIFIER.verify(host, sslSocket);
		return sslSocket;
	}

}
