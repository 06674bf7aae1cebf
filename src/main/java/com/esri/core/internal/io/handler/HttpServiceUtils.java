/*
 * Sends HTTP requests to map and portal REST services and handles authentication, tokens, TLS and
 * response checks around them. All members are static and share one Apache HttpClient, built in
 * the static initializer at the bottom, along with a socket factory for HttpsURLConnection
 * requests. A typical call path is: executeRequest resolves authentication through getToken or
 * setCredentials2, buildRequest picks GET or POST, and checkResponse turns error and redirect
 * statuses into exceptions. When a service answers with a JSON error, handleErrorResponse decides
 * whether a fresh token should be fetched and the request retried. Tokens come from fetchToken,
 * which either refreshes OAuth credentials or discovers and calls a token endpoint in
 * generateToken.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.ClientDefaults;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.internal.util.TextUtil;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.HttpRequestListener;
import com.esri.core.io.UserCredentials;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicDomainHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class HttpServiceUtils implements Serializable {
    public static final String ENCODING_UTF8 = "UTF-8";
    public static final int MAX_RETRIES = 3;
    public static final int BUFFER_SIZE = 8192;
    // Set time outs to 20 min
    public static final int CONNECTION_TIMEOUT = 1200000;
    public static final int SOCKET_TIMEOUT = 1200000;
    private static final int MAX_URL_LENGTH = 2000;
    
    private static final String SLASH = "/";
    private static final String SHARING_REST_PATH = "/sharing/rest/";
    private static final String SERVICES = "services";
    private static final String MOBILE = "mobile";
    private static final String SHARING = "sharing";
    private static final String ARCGIS_OUTPUT = "arcgisoutput";

    
	private static final long serialVersionUID = 1L;
	
	/**
	 * Server roots, as built by getServerRoot, that currently have credentials registered through
	 * setCredentials2; every access synchronizes on the list itself, and an entry is added only if
	 * it is not already present.
	 */
	protected static final List authenticatedHosts = new ArrayList();
	private static String clientId = "ArcGIS_AndroidSDK";
	private static String userAgent = ClientDefaults.USER_AGENT;
	private static String userAgentPrefix = null;
	/**
	 * Socket factory applied to HttpsURLConnection in openPostConnection; set by the static
	 * initializer and replaced by setSslKeyStores, and left null if the initializer's creation
	 * fails.
	 */
	private static SSLSocketFactory sslSocketFactory = null; // Used in
																// HttpsURLConnection

	public static void setConnectionTimeout(int millis) {
		// Affects only the shared HttpClient; openPostConnection still uses the fixed
		// CONNECTION_TIMEOUT.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				millis);
	}

	/**
	 * The new agent string is written into the client parameters at once, while openPostConnection
	 * rebuilds it on each call, so both request paths see the change.
	 */
	public static void setUserAgent(String str) {
		userAgent = str;
		HttpProtocolParams.setUserAgent(httpClient.getParams(),
				HttpServiceUtils.buildUserAgent());
	}

	/**
	 * With prefix "MyApp" and agent "X", buildUserAgent yields "MyApp/X".
	 */
	public static void setUserAgentPrefix(String str) {
		userAgentPrefix = str;
		HttpProtocolParams.setUserAgent(httpClient.getParams(),
				HttpServiceUtils.buildUserAgent());
	}

	public static void setProxy(final String host, final int port) {
		setProxyWithScheme(host, port, "http");
	}

	/**
	 * Replaces the client's route planner, including the ProxySelector-based one from the static
	 * initializer, so every later request goes through this single proxy whatever the target host.
	 */
	public static void setProxyWithScheme(final String host, final int port,
			final String scheme) {
		final HttpHost proxy = new HttpHost(host, port, scheme);

		httpClient.setRoutePlanner(new HttpRoutePlanner() {
			@Override
			public HttpRoute determineRoute(HttpHost target,
					HttpRequest request, HttpContext context)
					throws HttpException {
				// The secure flag follows the target's scheme, so https targets are tunnelled
				// through the proxy while http targets are sent to it directly.
				boolean secure = "https".equalsIgnoreCase(target
						.getSchemeName());
				return new HttpRoute(target, null, proxy, secure);
			}
		});
	}

	/**
	 * The static initializer sets the plain agent without a prefix; the prefixed form only takes
	 * effect after one of the setters runs.
	 */
	private static String buildUserAgent() {
		if (TextUtil.isEmpty(userAgentPrefix)) {
			return userAgent;
		} else {
			return userAgentPrefix + "/" + userAgent;
		}
	}

	@SneakyThrows
	public static final void setCredentials2(String serviceUrl,
			UserCredentials credentials) {
		URL url = null;
		try {
			url = new URL(serviceUrl);
		} catch (MalformedURLException mxe) {
			throw new EsriSecurityException(-10001);
		}

		// Computed before the branch because both adding and removing use the same key; the host
		// alone is used, so two ports on one host share an entry.
		String serverRoot = getServerRoot(url);

		// -1 is AuthScope's any-port value, so a URL without an explicit port matches every port
		// on that host.
		AuthScope basicAuthScope = new AuthScope(url.getHost(),
				url.getPort() != -1 ? url.getPort() : -1, AuthScope.ANY_REALM,
				AuthScope.ANY_SCHEME);
		// The scheme name "ntlm" matches the name under which the NTLM scheme factory is
		// registered in the static initializer.
		AuthScope ntAuthScope = new AuthScope(url.getHost(),
				url.getPort() != -1 ? url.getPort() : -1, AuthScope.ANY_REALM,
				"ntlm");

		// Both credential types are registered, so whichever scheme the server challenges with,
		// basic or NTLM, finds a match.
		if (credentials != null) {
			httpClient.getCredentialsProvider().setCredentials(
					basicAuthScope,
					new UsernamePasswordCredentials(credentials.getUserName(),
							credentials.getPassword()));
			httpClient.getCredentialsProvider().setCredentials(
					ntAuthScope,
					new NTCredentials(credentials.getUserName(), credentials
							.getPassword(), url.getHost(), credentials
							.getDomain()));
			synchronized (authenticatedHosts) {
				if (authenticatedHosts.contains(serverRoot) == false) {
					authenticatedHosts.add(serverRoot);
				}
			}
		} else {
			// Setting null on a scope clears it; the get calls only skip scopes that are already
			// empty.
			if (httpClient.getCredentialsProvider().getCredentials(
					basicAuthScope) != null) {
				httpClient.getCredentialsProvider().setCredentials(
						basicAuthScope, null);
			}
			if (httpClient.getCredentialsProvider()
					.getCredentials(ntAuthScope) != null) {
				httpClient.getCredentialsProvider().setCredentials(ntAuthScope,
						null);
			}
			synchronized (authenticatedHosts) {
				if (authenticatedHosts.contains(serverRoot)) {
					authenticatedHosts.remove(serverRoot);
				}
			}
		}
	}

	/**
	 * Keeps the default key material and changes only which certificates are trusted.
	 */
	public static void setTrustStore(KeyStore trustStore) {
		setSslKeyStores(null, null, trustStore);
	}

	/**
	 * Updates both request paths: the https scheme of the HttpClient and the socket factory later
	 * used by openPostConnection. Any failure, including bad store passwords, surfaces as an
	 * EsriSecurityException.
	 */
	@SneakyThrows
	public static void setSslKeyStores(KeyStore keyStore, String keyStorePass,
			KeyStore trustStore) {
		try {
			SslSocketFactory socketFactory = new SslSocketFactory(keyStore,
					keyStorePass, trustStore);
			// Registering under "https" replaces the scheme registered in the static initializer.
			httpClient.getConnectionManager().getSchemeRegistry()
					.register(new Scheme("https", socketFactory, 443));

			// set the ssl socket factory for HttpsURLConnection
			HttpServiceUtils.sslSocketFactory = SslContextFactory.createWithKeyStores(keyStore,
					keyStorePass, trustStore).getSocketFactory();
		} catch (Exception e) {
			throw new EsriSecurityException(e);
		}
	}

	/**
	 * For TOKEN credentials the token, fetched if none is cached, is added to params. For HTTP
	 * credentials a JVM-wide default Authenticator is installed, which answers every
	 * HttpURLConnection challenge in the process with these credentials until it is replaced.
	 * Other types leave params and the Authenticator unchanged.
	 */
	public static void applyAuthentication(Map params, AuthContext authContext)
			throws EsriSecurityException {
		UserCredentials.AuthenticationType authType = authContext != null
				&& authContext.credentials != null ? authContext.credentials
				.getAuthenticationType() : null;
		// authType is non-null only when both authContext and its credentials are non-null.
		if (authType == UserCredentials.AuthenticationType.TOKEN) {
			String token = getToken(authContext);
			if (token != null) {
				params.put("token", token);
			}
		} else if (authType == UserCredentials.AuthenticationType.HTTP) {
			if (authContext == null) {
				Authenticator.setDefault(null);
			} else {
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						UserCredentials credentials = authContext.credentials;
						return new PasswordAuthentication(credentials
								.getUserName(), credentials.getPassword()
								.toCharArray());
					}
				});
			}
		}
	}

	/**
	 * Used on responses from the shared client, which does not follow redirects by default. So a
	 * 301 or 302 reaches this check and is raised as an exception rather than being followed.
	 */
	static final void checkResponse(HttpResponse response) {
		StatusLine statusLine = response.getStatusLine();

		// A response without an entity is rejected even when its status is below 400, because
		// callers read the entity content directly.
		if ((statusLine.getStatusCode() >= 400)
				|| (response.getEntity() == null)) {
			throw new EsriServiceException(statusLine.getStatusCode(),
					statusLine.getReasonPhrase());
		}

		/**
		 * Redirects are reported as errors; without a query in the reason
		 * phrase the Location header becomes the message
		 */
		if ((statusLine.getStatusCode() == 302)
				|| (statusLine.getStatusCode() == 301)) {
			String msg = statusLine.getReasonPhrase();

			if (!msg.contains("?")) {
				Header location = response.getFirstHeader("Location");

				if (location != null) {
					msg = location.getValue();
				}
			}

			// Reached only for 301 and 302; other 3xx codes and all 2xx codes return normally.
			throw new EsriServiceException(statusLine.getStatusCode(), msg);
		}
	}

	@SneakyThrows
	static String readConnectionBody(HttpURLConnection connection) {
		InputStream in = null;
		// The header is compared exactly, so a Content-Encoding of "GZIP" in upper case is read
		// without decompression.
		if ("gzip".equals(connection.getContentEncoding())) {
			in = new GZIPInputStream(connection.getInputStream());
		} else {
			in = connection.getInputStream();
		}

		CharArrayBuffer buffer = new CharArrayBuffer(4096);

		Reader r = null;
		try {
			// Closing the reader in finally also closes the underlying stream, whether or not
			// reading succeeds.
			r = new InputStreamReader(in, ENCODING_UTF8);
			char[] tmp = new char[1024];
			int l;
			while ((l = r.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			if (r != null) {
				r.close();
			}
		}

		return buffer.toString();
	}

	/**
	 * Counterpart of checkResponse for HttpURLConnection requests, mapping status codes of 400 and
	 * above and 301/302 redirects to EsriServiceException.
	 */
	static final void checkConnectionResponse(HttpURLConnection connection) {
		try {
			if (connection.getResponseCode() >= 400) {
				throw new EsriServiceException(connection.getResponseCode(),
						connection.getResponseMessage());
			}

			/**
			 * Redirects are reported as errors; without a query in the
			 * response message the Location header becomes the message
			 */
			if ((connection.getResponseCode() == 302)
					|| (connection.getResponseCode() == 301)) {
				String msg = connection.getResponseMessage();

				if (!msg.contains("?")) {
					String location = connection.getHeaderField("Location");

					if (location != null) {
						msg = location;
					}
				}

				throw new EsriServiceException(connection.getResponseCode(),
						msg);
			}
		} catch (IOException ioError) {
			// getResponseCode can block and throw; the IOException is wrapped so the method needs
			// no throws clause.
			throw new RuntimeException(ioError);
		}
	}

	/**
	 * Returns an unconnected POST connection; the caller writes the body, then reads through
	 * checkConnectionResponse and readConnectionBody.
	 */
	static HttpURLConnection openPostConnection(String url, String contentType,
			String referer) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(url)
				.openConnection();
		http.setConnectTimeout(CONNECTION_TIMEOUT);
		// Redirects are not followed so that a 301 or 302 reaches checkConnectionResponse and is
		// reported with its Location.
		http.setInstanceFollowRedirects(false);
		http.setRequestProperty("User-Agent", buildUserAgent());
		http.setRequestMethod("POST");
		// Chunked streaming sends the body in 64 KiB chunks without buffering it whole, so large
		// uploads need no Content-Length.
		http.setChunkedStreamingMode(65536);
		http.setRequestProperty("Accept-Encoding", "gzip");
		if (contentType != null) {
			http.setRequestProperty("Content-Type", contentType);
		}
		if (referer != null) {
			http.setRequestProperty("Referer", referer);
		}
		http.setDoInput(true);
		http.setDoOutput(true);
		http.setUseCaches(false);

		// Only HTTPS connections take the custom factory; when it is null the connection keeps the
		// JVM default.
		if (http instanceof HttpsURLConnection) {
			// if an sslSocket has been initialized, then use it to create
			// connection
			if (sslSocketFactory != null) {
				((HttpsURLConnection) http)
						.setSSLSocketFactory(sslSocketFactory);
			}
		}

		return http;
	}

	@SneakyThrows
	public static final InputStream executeRequest(String url, Map params,
			AuthContext authContext) {
		try {
			// newUrl is what authContext.resolveUrl returns; the credentials registered below
			// still use the unresolved url.
			String newUrl = addTokenToUrl(url, authContext);
			UserCredentials.AuthenticationType authType = authContext != null
					&& authContext.credentials != null ? authContext.credentials
					.getAuthenticationType() : null;
			// A null params map is replaced with a fresh map so the token can still be sent.
			if (authType == UserCredentials.AuthenticationType.TOKEN) {
				String token = getToken(authContext);
				if (token != null) {
					if (params == null) {
						params = new HashMap();
					}
					params.put("token", token);
				}
			} else if (authType == UserCredentials.AuthenticationType.HTTP) {
				setCredentials2(url, authContext.credentials);
			}

			// perform the request
			HttpUriRequest request = buildRequest(newUrl, params,
					getReferer(authContext), false);
			// buildRequest prefers GET and switches to a form POST once the encoded URL reaches
			// 2000 characters.
			HttpResponse response = httpClient.execute(request);
			HttpServiceUtils.checkResponse(response);
			return response.getEntity().getContent();
		} catch (SSLException ssl) {
			throw new EsriSecurityException(-10004,
					"Untrusted server certificate from " + url, ssl);
		} catch (HttpResponseException httpResponse) {
			// Only responses whose message contains "Unauthorized" are mapped; any other
			// HttpResponseException is rethrown unchanged.
			if (httpResponse.getMessage().contains("Unauthorized"))
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", httpResponse);
			else
				throw httpResponse;

		} catch (EsriServiceException serviceError) {
			// checkResponse raises EsriServiceException, so a 401 from there arrives in this
			// branch.
			if (serviceError.getCode() == 401
					|| serviceError.getMessage().trim()
							.contains("Unauthorized")) {
				throw new EsriSecurityException(-10001,
						"Invalid or missing user credentials", serviceError);
			} else
				throw serviceError;
		}
	}



	/**
	 * Returns a URL to retry, or null; null means either that the body is not an error or that
	 * securityException[0] has been filled. jsonParser must already be positioned over
	 * responseBody because the error is read from it. Token problems and unauthorized errors
	 * trigger a new token fetch while retryCount is below 3, and any other service error is
	 * thrown.
	 */
	@SneakyThrows
	static final String handleErrorResponse(String responseBody, JsonParser jsonParser,
			String url, EsriSecurityException[] securityException,
			int retryCount, AuthContext authContext) {
		String ret = null;

		// Only the first 15 characters are checked, so {"error":{"code":498}} is recognised while
		// a body that only mentions "error" deeper inside is not.
		if ((responseBody.length() > 14)
				&& (responseBody.substring(0, 15).indexOf("\"error\"") >= 0)) {
			EsriServiceException serviceError = null;

			serviceError = EsriServiceException.fromJson(jsonParser);

			// A 498 code is handled the same way as an "Invalid token" message.
			if ((serviceError.getMessage().trim().contains("Invalid token"))
					|| (serviceError.getCode() == 498)) {
				// A retry needs a known token service URL. With retryCount 2 one more fetch
				// happens with count 3; at 3 the security exception is recorded instead.
				if ((getServiceUrl(authContext) != null) && (retryCount < 3)) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedException();
					}
					fetchToken(authContext, retryCount + 1);
					ret = url;
				} else {
					securityException[0] = new EsriSecurityException(-10002,
							"Invalid token used to access a secure service - "
									+ url);
				}
			} else if ((serviceError.getMessage().trim()
					.contains("Unauthorized access"))
					|| (serviceError.getCode() == 401)
					|| (serviceError.getCode() == 499)
					|| (serviceError.getCode() == 403)) {
				if ((serviceError.getCode() == 403)
						&& (serviceError.getMessage().trim().toLowerCase()
								.contains("ssl"))
						&& (!url.startsWith("https"))) {
					return url.replaceFirst("http", "https");
				}
				// A 499 forces the credentials to TOKEN type before fetchToken runs, so later
				// requests send the token.
				if ((serviceError.getCode() == 499) && (authContext != null)
						&& (authContext.credentials != null)) {
					authContext.credentials.setAuthenticationType(
							UserCredentials.AuthenticationType.TOKEN);
				}
				// This branch checks the raw service URL rather than the token service URL,
				// because generateToken can discover the token endpoint from the raw URL.
				if ((getRawUrl(authContext) != null) && (retryCount < 3)) {
					if (Thread.currentThread().isInterrupted()) {
						throw new InterruptedIOException();
					}
					fetchToken(authContext, retryCount + 1);
                    ret = url;
				} else {
					securityException[0] = new EsriSecurityException(-10001,
							"Unauthorized access to a secure service - " + url);
				}
			} else {
				// Errors not related to tokens or access propagate to the caller as the parsed
				// EsriServiceException.
				throw serviceError;
			}
		}
		return ret;
	}
	
	/**
	 * Null-safe: false when the context or its credentials are missing.
	 */
	static final boolean isTokenAuth(AuthContext authContext) {
		return (authContext != null) && (authContext.credentials != null)
				&& (authContext.credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN);
	}

	static final String getReferer(AuthContext authContext) {
		return (authContext != null) && (authContext.credentials != null) ? authContext.credentials
				.getReferer() : null;
	}
	/**
	 * A cached token on the credentials is used first. When none is cached, a new one is fetched
	 * only for TOKEN credentials, and a failed fetch raises an exception. For other types the
	 * result is null.
	 */
	static final String getToken(AuthContext authContext)
			throws EsriSecurityException {
		if ((authContext != null) && (authContext.credentials != null)) {
			String token = authContext.credentials.getToken();
			if (token != null) {
				return token;
			}
			// fetchToken is called with retry count 1, which counts as the first attempt toward
			// the limit of 3 used elsewhere.
			if (authContext.credentials.getAuthenticationType() == UserCredentials.AuthenticationType.TOKEN) {
				token = fetchToken(authContext, 1);
				if (token == null) {
					throw new EsriSecurityException(-10003);
				}
			}
			return token;
		}

		return null;
	}
	/**
	 * Without a context the URL is used unchanged.
	 */
	static final String addTokenToUrl(String url, AuthContext authContext) {
		if (authContext == null) {
			return url;
		} else {
			return authContext.resolveUrl(url);
		}
	}

	static final String getRawUrl(AuthContext authContext) {
		return authContext != null ? authContext.url : null;
	}

	static final String getServiceUrl(AuthContext authContext) {
		return authContext != null ? authContext.getTokenServiceUrl() : null;
	}

	/**
	 * Appends one pair per entry to nvps, skipping entries whose name is null or empty or whose
	 * value is null. Keys and values are cast to String, so a non-String value throws
	 * ClassCastException; the output order follows the map's iteration order.
	 */
	public static final void toNameValuePairs(Map params, List nvps) {
		if ((params == null) || (params.isEmpty())) {
			return;
		}

		for (Iterator localIterator = params.entrySet().iterator(); localIterator
				.hasNext();) {
			Map.Entry name_value = (Map.Entry) localIterator.next();

			String name = (String) name_value.getKey();
			String value = (String) name_value.getValue();

			if ((isBlank(name)) || (value == null)) {
				continue;
			}

			nvps.add(new BasicNameValuePair(name, value));
		}
	}

	/**
	 * authContext must be non-null, since its credentials are read without a check. OAuth
	 * credentials are refreshed and all others go through the token-generation request.
	 */
	public static final String fetchToken(AuthContext authContext, int retryCount) {
		String token = null;

		if ((authContext.credentials instanceof OAuthCredentials)) {
			token = refreshToken(authContext, retryCount);
		} else {
			token = generateToken(authContext, retryCount);
		}

		return token;
	}



	private static String getServerRoot(URL url) {
		if ((url == null)
				|| (url.toExternalForm().length() == 0)) {
			return null;
		}

		String path = url.getPath();
		// Segments are lowercased, but the contains checks below run on the original path, so they
		// are case-sensitive.
		String[] pathParts = path.toLowerCase().split(SLASH);
		StringBuilder sb = new StringBuilder(url.getHost());

		// Short paths such as "/arcgis" split into ["", "arcgis"] and are appended whole.
		if (pathParts.length < 3) {
			if (!path.startsWith(SLASH) && !path.isEmpty()) {
				sb.append(SLASH);
			}

			sb.append(path);
		} else if ((!path.contains(SERVICES) && !path.contains(ARCGIS_OUTPUT))
				|| (path.contains(SHARING_REST_PATH))) {
			// Returns the bare host for paths without services or output segments, except when a
			// sharing REST path sits below another segment, as in "/portal/sharing/rest/", where
			// that segment is kept.
			if (((path.contains(SHARING) || !pathParts[2].equals(MOBILE)))
					&& ((!path.contains(SHARING_REST_PATH))
					|| (pathParts[1].equals(SHARING)))) {
				return sb.toString();
			}
			if (!pathParts[1].startsWith(SLASH) && !pathParts[1].isEmpty()) {
				sb.append(SLASH);
			}

			sb.append(pathParts[1]);
		} else {
			// Service paths keep their first segment, which is pathParts[1] because pathParts[0]
			// is the empty string before the leading slash.
			if (!pathParts[1].startsWith(SLASH) && !pathParts[1].isEmpty()) {
				sb.append(SLASH);
			}

			sb.append(pathParts[1]);
		}

		return sb.toString();
	}

	private static String refreshToken(AuthContext authContext, int retryCount) {
		OAuthCredentials credentials = (OAuthCredentials) authContext.credentials;
		String token = "";
		try {
			credentials.refresh();
			token = credentials.getToken();
		} catch (Exception e) {
			// If the refresh fails, the error is printed and the initial empty string is returned
			// rather than an exception.
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Gets a token in four steps: find the token endpoint, build the request parameters, POST
	 * them, and parse the token out of the reply. The endpoint is cached on authContext. The token
	 * and its expiry are stored on the credentials unless a fresh portal token could not be
	 * obtained. Every failure leaves as an EsriSecurityException, mapped in the final catch.
	 */
	@SneakyThrows
	private static String generateToken(AuthContext authContext, int retryCount) {
		UserCredentials credentials = authContext.credentials;
		String rawUrl = authContext.url;
		URL serviceUrl = null;
		try {
			// A token service URL already cached on the context skips discovery entirely.
			if (authContext.getTokenServiceUrl() != null) {
				serviceUrl = new URL(authContext.getTokenServiceUrl());
			}

			// token service URL discovered from the server's info, if any
			String authUrl = null;
			if (serviceUrl == null) {
				String json = null;
				String serverUrl = null;
				String serviceInfoUrl;

				if (rawUrl.contains("rest/"))
					serviceInfoUrl = rawUrl.substring(0,
							rawUrl.lastIndexOf("rest/") + 5) + "info";
				else if (rawUrl.contains("rest")) {
					serviceInfoUrl = rawUrl.substring(0,
							rawUrl.lastIndexOf("rest") + 4) + "/info";
				} else {
					serviceInfoUrl = rawUrl;
				}

				List nvps = new ArrayList();
				Map params = new HashMap();
				params.put("f", "json");
				toNameValuePairs(params, nvps);

				// A failed info request is only logged; json stays null and the fallback endpoint
				// below is used.
				try {
					HttpGet get = createGet(serviceInfoUrl, nvps,
							getReferer(authContext));
					json = httpClient.execute(get, new BasicResponseHandler());
				} catch (Exception serviceInfoError) {
					System.err
							.println("Server does not support the info operation "
									+ serviceInfoUrl);
				}

				// Parses the info response only if it is not a JSON error, using the same
				// 15-character test as handleErrorResponse.
				if ((json != null)
						&& ((json.length() <= 14) || (json.substring(0, 15)
								.indexOf("\"error\"") < 0))) {
					try {
						JsonParser jsonParser = JsonUtils
								.createParserFromString(json);
						jsonParser.nextToken();

						// Reads only "owningSystemUrl" and "authInfo.tokenServicesUrl" and skips
						// every other value with skipChildren.
						if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
							while ((jsonParser.nextToken() != JsonToken.END_OBJECT)) {
								String key = jsonParser.getCurrentName();
								jsonParser.nextToken();
								if (key.equals("owningSystemUrl")) {
									serverUrl = jsonParser.getText();
								} else if (key.equals("authInfo")) {
									if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
										while ((jsonParser.nextToken() != JsonToken.END_OBJECT)) {
											String authKey = jsonParser
													.getCurrentName();
											jsonParser.nextToken();
											if (authKey
													.equals("tokenServicesUrl")) {
												authUrl = jsonParser
														.getText();
											} else {
												jsonParser.skipChildren();
											}
										}
									}
								} else {
									jsonParser.skipChildren();
								}
							}
						}

						jsonParser.close();

						if ((serverUrl != null) && (serverUrl.length() > 0)) {
							serverUrl = serverUrl.replace("http:", "https:");
							authUrl = serverUrl + "/sharing/generateToken";
						}
					} catch (JsonParseException ex2) {
						serverUrl = rawUrl.substring(0,
								rawUrl.lastIndexOf(extractRestBase(rawUrl)));
						authUrl = serverUrl + "/tokens";
					}
				} else {
					serverUrl = rawUrl.substring(0,
							rawUrl.lastIndexOf(extractRestBase(rawUrl)));
					authUrl = serverUrl + "/tokens";
				}

				// The discovered endpoint is cached on the context so later fetches skip
				// discovery.
				serviceUrl = new URL(authUrl);
				authContext.setTokenServiceUrl(serviceUrl.toExternalForm());
			}

			PortalTokenCredentials portalCredentials = null;

			boolean isPortalTokenCredentials = (credentials != null)
					&& ((credentials instanceof PortalTokenCredentials));

			if (isPortalTokenCredentials) {
				portalCredentials = (PortalTokenCredentials) credentials;
			}

			List nvps = new ArrayList();
			Map params = new HashMap();

			// Username and password are sent for ordinary credentials, and for portal credentials
			// only when the portal URL ends with the suffix checked here. Other portal credentials
			// authenticate with their portal token, which is added below for generateToken
			// endpoints.
			if ((!isPortalTokenCredentials)
					|| ((isPortalTokenCredentials) && (portalCredentials != null) && (portalCredentials.portal
							.getUrl().endsWith("arcgis.com")))) {
				params.put("username", credentials.getUserName());
				params.put("password", credentials.getPassword());
			}

			params.put("clientid", "ref." + clientId);
			params.put("_servicesUrl", "1");
			params.put("request", "gettoken");

			// Endpoints ending in "generateToken" answer in JSON and need referer, f=json and, for
			// portal credentials, the portal token and server URL. Other endpoints return the
			// token as plain text.
			boolean generateToken = serviceUrl.toExternalForm().endsWith("generateToken");

			if (generateToken) {
				if (isPortalTokenCredentials) {
					params.put("token", resolveToken(credentials));
					params.put("serverUrl", portalCredentials.getRootUrl());
				}

				params.put("referer", clientId);
				params.put("f", "json");
			}
			toNameValuePairs(params, nvps);

			String json = null;
			String serviceInfoError = null;
			try 
			{
				// BasicResponseHandler returns the body for status codes below 300 and throws
				// HttpResponseException otherwise, which the catch below maps.
				HttpPost post = createPost(serviceUrl.toExternalForm(), nvps,getReferer(authContext));
				json = httpClient.execute(post, new BasicResponseHandler());
			} catch (HttpResponseException httpException) {
				// authUrl is non-null only when the endpoint was discovered in this call. In that
				// case a 401 registers the user's HTTP credentials for the endpoint and retries
				// once, while other statuses leave json null.
				if (authUrl != null) {
					if (httpException.getStatusCode() == 401) {
						setCredentials2(authUrl, credentials);
						try {
							HttpPost post = createPost(authUrl, nvps,
									getReferer(authContext));
							json = httpClient.execute(post, new BasicResponseHandler());
						} catch (HttpResponseException httpResponse) {
							serviceInfoError = "Error while generating a token from "
									+ authUrl;
							throw new EsriSecurityException(-10001,
									serviceInfoError, httpResponse);
						}
					}
				} else if (httpException.getStatusCode() == 404) {
					// These mappings apply only when the endpoint came from the context cache.
					// Statuses other than 404 and 401 fall through with json null.
					serviceInfoError = "Could not find a token service running on "
							+ serviceUrl;
					throw new EsriSecurityException(-10003, serviceInfoError);
				} else if (httpException.getStatusCode() == 401) {
					serviceInfoError = "Error while generating a token from "
							+ serviceUrl;
					throw new EsriSecurityException(-10001, serviceInfoError,
							httpException);
				}
			}

			json = json != null ? json.trim() : json;
			String token = null;
			long expires = 0L;
			// Despite its name, throwError decides whether the token is stored on the credentials
			// at the end. It turns false only when a fresh portal token is unavailable.
			boolean throwError = true;
			if (generateToken) {
				JsonParser jsonParser = JsonUtils.createParserFromString(json);
				// Non-object replies, such as plain text, are taken whole as the token.
				if (JsonUtils.isStartObject(jsonParser)) {
					// used when the response carries no token
					String fallbackToken = json;
					token = null;
					throwError = true;

					// Reads the token, the ssl flag, which is stored on the context, the expiry,
					// and any error object, skipping other keys.
					while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
						String key = jsonParser.getCurrentName();
						jsonParser.nextToken();
						if (key.equals("token")) {
							token = jsonParser.getText();
						} else if (key.equals("ssl")) {
							boolean ssl = jsonParser.getBooleanValue();
							authContext.setSslRequired(ssl);
						} else if (key.equals("expires")) {
							expires = jsonParser.getLongValue();
						} else if (key.equals("error")) {
							// For portal credentials under the retry limit, an error reply is
							// answered by asking the portal for a fresh token, which becomes the
							// fallback when the reply has no token.
							if ((isPortalTokenCredentials) && (retryCount < 3)) // fall back to
																				// a fresh portal token
							{
								String freshToken = portalCredentials.getFreshToken();
								if (freshToken != null) {
									expires = portalCredentials.getTokenExpiry();
									fallbackToken = freshToken;
								} else {
									throwError = false;
								}
								jsonParser.nextToken();
							} else {
								String message = null;
								String details = null;

								// Otherwise the error's message and details array are collected.
								// Details ["a","b"] become "a, b", and the method throws with
								// both.
								while ((jsonParser.nextToken() != JsonToken.END_OBJECT)) {
									String errorkey = jsonParser.getCurrentName();
									jsonParser.nextToken();
									if (errorkey.equals("message")) {
										message = jsonParser.getText();
									} else if (errorkey.equals("details")) {
										details = "";
										while ((jsonParser.nextToken() != JsonToken.END_ARRAY)) {
											details = details
													+ jsonParser.getText() + ", ";
										}

										if (details.endsWith(", ")) {
											details = details.substring(
													0,
													details.lastIndexOf(", "));
										}
									}
								}
								
								throw new EsriSecurityException(-10001,
										"Message: " + message + " Details: "
												+ details);
							}

						} else {
							jsonParser.skipChildren();
						}
					}

					// With no token key, the fallback is the whole JSON text or a fresh portal
					// token.
					if ((token == null) || ("".equals(token))) {
						token = fallbackToken;
					}
				} else {
					token = json;
				}
			} else {
				token = json;
			}

			// A null result, or one containing a space such as a text error message, is treated as
			// no token. Portal credentials may still recover through a fresh portal token;
			// otherwise the text becomes the exception message.
			if ((token == null) || (token.contains(" "))) {
				if ((isPortalTokenCredentials) && (retryCount < 3)) // fall back to
																	// a fresh portal token
				{
					String freshToken = portalCredentials.getFreshToken();
					if (freshToken != null) {
						expires = portalCredentials.getTokenExpiry();
						token = freshToken;
					} else {
						throwError = false;
					}
				} else {
					throw new EsriSecurityException(-10001, token);
				}
			}

			// The expiry stays 0 when the reply gave none.
			if (throwError) {
				credentials.setUserToken(token, expires, clientId);
			}
			
			return token;
		} catch (Exception error) {
			// Security exceptions raised above pass through unchanged; everything else is mapped
			// by type.
			if ((error instanceof EsriSecurityException)) {
				throw (EsriSecurityException) error;
			}
			if ((error instanceof SSLException)) {
				throw new EsriSecurityException(-10004,
						"Untrusted server certificate from " + serviceUrl,
						error);
			}
			if ((error instanceof HttpHostConnectException)) {
				throw new EsriSecurityException(-10003,
						"Could not find a token service running on "
								+ serviceUrl);
			}
			throw new EsriSecurityException(-10001,
					"Error while generating a token", error);
		}

	}

	/**
	 * Prefers the token of the nested portal credentials, falling back to the credentials' own
	 * token when there are none.
	 */
	private static String resolveToken(UserCredentials credentials) {
		UserCredentials c = ((PortalTokenCredentials) credentials)
				.getPortalCredentials();
		return c == null ? credentials.getToken() : c.getToken();
	}

	public static String normalizeUrl(String url) {
		if ((url == null) || (url.contains("%"))) {
			return url;
		}

		try {
			URL theUrl = new URL(url);
			URI uri = new URI(theUrl.getProtocol(), theUrl.getUserInfo(),
					theUrl.getHost(), theUrl.getPort(), theUrl.getPath(),
					theUrl.getQuery(), theUrl.getRef());
			theUrl = uri.toURL();
			url = theUrl.toString();
		} catch (Exception exp) {
			return url;
		}

		return url;
	}

	private static final boolean isBlank(String str) {
		return (str == null) || (str.length() <= 0);
	}

	private static final String extractRestBase(String url) {
		Pattern p = Pattern.compile(".*(/.*?rest/)");
		Matcher m = p.matcher(url);
		String restBase = "";

		while (m.find()) {
			restBase = m.group(1);
		}

		return restBase;
	}

	/**
	 * Prefers GET unless post is true, falling back to a form POST when the encoded GET URI is
	 * 2000 characters or longer, since long URLs may be rejected.
	 */
	public static HttpUriRequest buildRequest(String url, Map params,
			String authReferer, boolean post) {
		List nvps = new ArrayList();
		toNameValuePairs(params, nvps);

		if (!post) {
			HttpGet get = createGet(url, nvps, authReferer);
			if (get.getURI().toASCIIString().length() < 2000) {
				return get;
			}
		}
		return createPost(url, nvps, authReferer);
	}

	@SneakyThrows
	public static HttpResponse executeGet(String url, List nvps, String authReferer) {
		HttpUriRequest req = createGet(url, nvps, authReferer);
		req.getParams().setParameter("http.protocol.handle-redirects",Boolean.TRUE);
		return httpClient.execute(req);
	}

	/**
	 * Parameters are URL-encoded in UTF-8 and joined with "&" when the URL already has a query,
	 * otherwise with "?".
	 */
	public static HttpGet createGet(String url, List nvps, String authReferer) {
			String urlStr2 = normalizeUrl(url);

			StringBuilder sb = new StringBuilder(urlStr2);
			if ((nvps != null) && (!nvps.isEmpty())) {
				if (urlStr2.contains("?")) {
					sb.append("&");
				} else {
					sb.append("?");
				}
				sb.append(URLEncodedUtils.format(nvps, ENCODING_UTF8));
			}
			url = sb.toString();
			HttpGet req = new HttpGet(url);
			if (authReferer != null) {
				req.addHeader("Referer", authReferer);
			}
			return req;
	}

	/**
	 * The body is sent only when content is non-empty; unlike createPost, no Referer header is
	 * added.
	 */
	@SneakyThrows
	public static HttpPost createStringPost(String url, String content) {
		HttpPost req = new HttpPost(normalizeUrl(url));
		if (TextUtil.isNotEmpty(content)) {
			StringEntity s = new StringEntity(content, ENCODING_UTF8);
			req.setEntity(s);
		}
		return req;
	}

	/**
	 * Parameters go into a UTF-8 form-encoded body; an empty or null list produces a POST without
	 * an entity.
	 */
	@SneakyThrows
	public static HttpPost createPost(String url, List nvps, String authReferer) {
		HttpPost req = new HttpPost(normalizeUrl(url));
		if ((nvps != null) && (!nvps.isEmpty())) {
			req.setEntity(new UrlEncodedFormEntity(nvps, ENCODING_UTF8));
		}
		if (authReferer != null) {
			req.addHeader("Referer", authReferer);
		}

		return req;
	}
	


    /**
     * Returns HTTP when an unauthenticated f=json POST reveals NTLM, and UNKNOWN otherwise. NTLM
     * is recognised either in a WWW-Authenticate header of a 401 reply or in the body of a 200
     * reply. The probe runs on its own thread and the caller waits at most 120 seconds for it.
     */
    public static UserCredentials.AuthenticationType detectAuthType(String serviceUrl) {

        if (serviceUrl == null || serviceUrl.length() == 0) {

            throw new IllegalArgumentException(
                    "Must pass in a non-null, non empty string for service URL");

        }

        final UserCredentials uc = new UserCredentials();

        uc.setAuthenticationType(UserCredentials.AuthenticationType.UNKNOWN);

        final String urlStr = serviceUrl;

        // The task records its result on uc rather than returning it, so a timeout or failure
        // simply leaves UNKNOWN.
        Callable<Void> detectTask = new Callable<Void>() {

            @Override
            public Void call() {

                HttpURLConnection httpConn = null;

                try {

                    Map params = new HashMap();

                    URL url = new URL(urlStr);

                    httpConn = (HttpURLConnection) url.openConnection();

                    httpConn.setRequestMethod("POST");

                    httpConn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");

                    // Redirects are not followed, so a redirect status counts as a non-200 reply
                    // and ends detection.
                    httpConn.setInstanceFollowRedirects(false);

                    httpConn.setDoOutput(true);

                    OutputStreamWriter writer = new OutputStreamWriter(
                            httpConn.getOutputStream());

                    List nvps = new ArrayList();

                    params.put("f", "json");

                    HttpServiceUtils.toNameValuePairs(params, nvps);

                    writer.write(URLEncodedUtils.format(nvps, "UTF-8"));

                    writer.flush();

                    writer.close();

                    // Header values are matched through the list's string form, so "NTLM" anywhere
                    // among the challenges is enough.
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        for (Map.Entry<String, List<String>> header : httpConn.getHeaderFields().entrySet()) {
                            if ("WWW-Authenticate".equalsIgnoreCase(header.getKey())
                                    && header.getValue().toString().contains("NTLM")) {
                                uc.setAuthenticationType(UserCredentials.AuthenticationType.HTTP);
                            }
                        }
                    }

                    // Non-200 replies stop here; a 401 may already have set HTTP above.
                    if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }

                    StringBuilder sb = new StringBuilder();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            httpConn.getInputStream()));

                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }

                    reader.close();

                    String responseBody = sb.toString();

                    if ((responseBody != null)
                            && (responseBody.contains("NTLM"))) {
                        uc.setAuthenticationType(UserCredentials.AuthenticationType.HTTP);
                    }

                } catch (Exception e) {
                    // the type stays UNKNOWN when detection fails
                } finally {
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }

                return null;
            }

        };

        RunnableFuture<Void> detectAuthTypeTask = new FutureTask<Void>(detectTask);

        new Thread(detectAuthTypeTask).start();

        try {

            // Exceptions, including the timeout, are printed and ignored, and the current value of
            // uc is returned.
            detectAuthTypeTask.get(120, TimeUnit.SECONDS);

        } catch (Exception interruptedException) {

            interruptedException.printStackTrace();

        }

        return uc.getAuthenticationType();

    }

	/**
	 * Connection pool shared by every request made through httpClient.
	 */
	protected static final ClientConnectionManager connectionManager;

	/**
	 * The single client used by all HttpClient-based methods; its parameters, schemes, credentials
	 * and route planner are changed by the static setters.
	 */
	protected static final DefaultHttpClient httpClient;

	static {
		// These defaults apply to every request unless overridden per request, as executeGet does
		// for redirects.
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, ENCODING_UTF8);
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);
		// Redirects are off by default so that checkResponse can report 301 and 302 with their
		// Location.
		HttpClientParams.setRedirecting(params, false);
		HttpProtocolParams.setUserAgent(params, userAgent);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		SslSocketFactory ssf = new SslSocketFactory();

		schemeRegistry
				.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", ssf, 443));
		// create sslSocketFactory for HttpsURLConnection
		try {
			// If creation fails, sslSocketFactory stays null and openPostConnection uses the JVM
			// default factory.
			sslSocketFactory = SslContextFactory.createDefault()
					.getSocketFactory();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A thread-safe manager lets the shared static client serve concurrent requests.
		connectionManager = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		httpClient = new DefaultHttpClient(connectionManager, params);
		httpClient.setHttpRequestRetryHandler(new SocketRetryHandler());

		// Set NTLM Auth
		httpClient.getAuthSchemes().register("ntlm", new NtlmSchemeFactory());
		// The JVM's default ProxySelector picks the proxy per target until setProxyWithScheme
		// replaces this planner.
		httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient
				.getConnectionManager().getSchemeRegistry(), ProxySelector
				.getDefault()));
		// Used only when redirects are enabled, as in executeGet. It extends the default handler,
		// which follows 301 and 302 only for GET and HEAD, to every method, POST included.
		httpClient.setRedirectHandler((RedirectHandler) new DefaultRedirectHandler() {
			public boolean isRedirectRequested(HttpResponse response,
					HttpContext context) {
				boolean isRedirect = super.isRedirectRequested(response,
						context);

				if (!isRedirect) {
					int responseCode = response.getStatusLine()
							.getStatusCode();

					if ((responseCode == 301) || (responseCode == 302)) {
						return true;
					}
				}

				return isRedirect;
			}
		});
		
		// Ask for gzip-encoded responses
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			// Adds gzip only when the request does not already name an encoding, and the response
			// interceptor at the end unzips the reply.
			public void process(HttpRequest paramHttpRequest, HttpContext paramHttpContext) {
				if (!paramHttpRequest.containsHeader("Accept-Encoding")) {
					paramHttpRequest.addHeader("Accept-Encoding", "gzip");
				}
			}
		});
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

			@Override
			public void process(HttpRequest request, HttpContext context) {
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});

		// Hand each request to the listener registered through the public request handler
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {

			@Override
			public void process(HttpRequest request, HttpContext context) {
				// Fetched on every request, so a listener registered later still sees requests
				// already being sent through this client.
				HttpRequestListener listener = com.esri.core.io.HttpRequestHandler
						.getInstance().getHttpRequestListener();
				if (listener != null) {
					listener.onRequestInterception(request, context);
				}
			}
		});

        // The "lenient" spec keeps browser-compatible parsing but validates only the cookie's
        // domain against the origin.
        httpClient.getCookieSpecs().register("lenient", new CookieSpecFactory() {

            @Override
            public CookieSpec newInstance(HttpParams cookieParams) {
                return new BrowserCompatSpec() {

                    @Override
                    public void validate(Cookie cookie, CookieOrigin origin)
                            throws MalformedCookieException {
                        // accept every cookie whose domain matches the origin host
                        new BasicDomainHandler().validate(cookie, origin);
                    }
                };
            }
        });
        // Makes the lenient spec the default for this client's requests.
        HttpClientParams.setCookiePolicy(httpClient.getParams(), "lenient");

        // Installed process-wide for HttpURLConnection traffic, such as openPostConnection and
        // detectAuthType; it accepts only cookies set by the server that sent them.
        CookieManager manager = new CookieManager();
        manager.setCookiePolicy(new CookiePolicy() {

            @Override
            public boolean shouldAccept(URI uri, HttpCookie cookie) {
                return CookiePolicy.ACCEPT_ORIGINAL_SERVER.shouldAccept(uri, cookie);
            }
        });
        CookieHandler.setDefault(manager);

        // Add a response interceptor to decompress zipped responses
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {

            @Override
            public void process(HttpResponse response, HttpContext context) {
                // Responses without an entity, such as 204, are left unchanged.
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return;
                }
                Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (HeaderElement codec : codecs) {
                        // Wrapping the entity means callers of getContent receive the unzipped
                        // bytes, with no gzip handling of their own.
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        });
	}

}
