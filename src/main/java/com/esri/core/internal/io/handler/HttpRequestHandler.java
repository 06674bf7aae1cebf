/*
 * Sends HTTP requests through the shared httpClient, adds credentials from an AuthContext, and
 * returns the body either as a stream (requestStream and its openStream wrappers) or as a byte
 * array (requestBytes and its getBytes wrappers). Both paths treat an image request answered with
 * a text error as an expired token, fetch a new token and send the request once more. On failure
 * they abort any open request and map unauthorized replies to EsriSecurityException, and every
 * throwable leaves through rethrowUnchecked. A ResponseListener may claim a response, and the
 * caller then gets null.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public class HttpRequestHandler extends HttpServiceUtils 
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the response body as a stream, following server-supplied retry URLs with retryCount
	 * raised by one each time. Returns null when the listener claims the response. Checked
	 * exceptions leave unchecked through rethrowUnchecked. With post the parameters always go in a
	 * form body; otherwise in the query string unless the URL grows too long.
	 */
	static InputStream requestStream(String url, Map params,
			final long resumePoint, final int retryCount, final boolean post,
			final AuthContext context,
			final ResponseListener listener) {
		try {
			// The first request and the token retry are built from postUrl; a server-supplied
			// retry URL replaces it in the recursive call.
			String postUrl = addTokenToUrl(url, context);

			HttpUriRequest httpRequest = null;
			HttpUriRequest httpRequest2 = null;
			try {
				UserCredentials.AuthenticationType authType = null;
				if (context != null && context.credentials != null) {
					authType = context.credentials.getAuthenticationType();
				}

				// Token auth adds the token as a parameter unless the URL already carries one,
				// changing the caller's map in place or making a new map when none was given. HTTP
				// auth instead registers the credentials for this URL.
				if (authType == UserCredentials.AuthenticationType.TOKEN
						&& !url.contains("token=")) {
					String token = getToken(context);
					if (token != null) {
						if (params == null) {
							params = new HashMap();
						}
						params.put("token", token);
					}
				} else if (authType == UserCredentials.AuthenticationType.HTTP) {
					setCredentials2(url, context.credentials);
				}
				httpRequest = buildRequest(postUrl, params, getReferer(context), post);

				httpRequest.getParams().setParameter(
						"http.protocol.handle-redirects", Boolean.TRUE);
				// A resumePoint of 0 or more asks for the body from that byte on; for example, 500
				// sends Range: bytes=500-, while -1 asks for all of it.
				if (resumePoint > -1) {
					String rangestr = "bytes=" + resumePoint + "-";
					httpRequest.addHeader("Range", rangestr);
				}
				HttpResponse response = httpClient.execute(httpRequest);
				checkResponse(response);
				final HttpEntity responseBody = response.getEntity();
				InputStream is = responseBody.getContent();
				// An image request answered with non-empty text content may be a service error, so
				// the body is buffered to be parsed and, if it is no error, still returned.
				if (params != null
						&& params.containsKey("f")
						&& ((String) params.get("f")).equals("image")
						&& responseBody.getContentType() != null
						&& !responseBody.getContentType().getValue().equals("")
						&& responseBody.getContentType().getValue().contains("text")) {
					byte[] bytes = EntityUtils.toByteArray(responseBody);
					is = new ByteArrayInputStream(bytes);
					JsonParser parser = null;
					EsriServiceException ese;
					try {
						parser = JsonUtils.createParserFromBytes(bytes);
						parser.nextToken();
						ese = EsriServiceException.fromJson(parser);
					} catch (JsonParseException e) {
						ese = null;
					} finally {
						if (parser != null) {
							parser.close();
						}
					}

					// Only a body that parses into an error triggers the retry, and without token
					// auth a new token cannot help, so the error is thrown at once.
					if (ese != null) {
						if (!isTokenAuth(context)) {
							throw new EsriServiceException(
									"Requested an image but received content type text. "
											+ "Either the token used to access this server has expired or the parameters of this request are invalid.");
						}
						// token expired - resend
						httpRequest.abort();
						httpRequest = null;

						// A thread interrupted during the first request stops here with
						// InterruptedIOException instead of retrying.
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedIOException();
						}

						HttpResponse response2;

						// Fetch a fresh token, swap it into params and send the same request once;
						// this time the reply must be an image, and an empty or text content type
						// fails.
						fetchToken(context, 1);
						params.put("token", getToken(context));
						httpRequest2 = buildRequest(postUrl, params, getReferer(context), post);
						response2 = httpClient.execute(httpRequest2);
						checkResponse(response2);

						final HttpEntity body2 = response2.getEntity();
						// In this path the listener sees only the second response.
						if (listener != null && listener.onResponseInterception(response2)) return null;
						if (params.containsKey("f")
								&& ((String) params.get("f")).equals("image")
								&& body2.getContentType() != null && (body2.getContentType().getValue().equals("") || body2.getContentType().getValue().contains("text"))) {
							throw new EsriServiceException(
									"Requested an image but received content type text. "
											+ "Either the token used to access this server has expired or the parameters of this request are invalid.");
						}
						return body2.getContent();
					}
				} else if (params != null
						&& params.containsKey("f")
						&& ((String) params.get("f")).equals("json")
						&& (params.get("jsonStream") == null || responseBody.getContentLength() < 1024L)
						&& responseBody.getContentType() != null
						&& responseBody.getContentType().getValue().startsWith("text")) {
					// buffer the JSON text so it can be checked and still be handed back
					// The whole body is held in memory.
					byte[] bytes = EntityUtils.toByteArray(responseBody);
					// The text copy goes to handleErrorResponse, and the byte copy backs the
					// stream returned when no retry happens. Buffering is skipped when jsonStream
					// is set and the body is 1024 bytes or more; an unknown length, which
					// HttpEntity reports as negative, counts as short.
					String responseText = new String(bytes);
					is = new ByteArrayInputStream(bytes);

					String retryUrl;
					try {
						JsonParser parser = JsonUtils.jsonFactory.createJsonParser(new ByteArrayInputStream(bytes));
						parser.nextToken();
						EsriSecurityException[] securityError = new EsriSecurityException[1];
						// A security error is thrown only when handleErrorResponse supplies no retry URL.
						retryUrl = handleErrorResponse(responseText, parser, postUrl, securityError, retryCount, context);
						if (retryUrl == null && securityError[0] != null) {
							throw securityError[0];
						}
					} catch (JsonParseException e) {
						// Text that is not JSON is no error response and is returned as it is.
						retryUrl = null;
					}

					if (retryUrl != null) {
						httpRequest.abort();
						httpRequest = null;
						try {
							// Each retry raises retryCount by one and reuses params, so a token
							// added above goes along.
							return requestStream(retryUrl, params, resumePoint, retryCount + 1, post, context, listener);
						} catch (Exception e) {
							// a response that cannot be parsed falls back to the buffered one
							if (!(e instanceof JsonParseException)) {
								throw e;
							}
						}
					}
				}

				// A claimed response gives null, and the caller reads nothing.
				if (listener != null && listener.onResponseInterception(response)) return null;
				return is;

			} catch (Exception e) {

				// Both requests are aborted so that their connections are released before the
				// error is mapped.
				if (httpRequest != null) {
					httpRequest.abort();
				}

				if (httpRequest2 != null) {
					httpRequest2.abort();
				}

				// An HttpResponseException whose message contains Unauthorized becomes an
				// EsriSecurityException with code -10001; any other is rethrown unchanged.
				if (e instanceof HttpResponseException) {
					if (((HttpResponseException) e).getMessage().contains("Unauthorized")) {
						throw new EsriSecurityException(-10001,
								"Invalid or missing user credentials", e);
					}

					throw (HttpResponseException) e;
				}
				else if (e instanceof EsriServiceException) {
					EsriServiceException ese = (EsriServiceException) e;

					// A service error counts as unauthorized either by its message text or by code
					// 401.
					if (ese.getMessage().trim().contains("Unauthorized") ||
							ese.getCode() == 401) {
						throw new EsriSecurityException(-10001, "Invalid or missing user credentials", e);
					}
					throw ese;
				}
				throw e;
			}
		} catch (Throwable t) {
			// Anything thrown, checked or not, leaves with its type unchanged through
			// rethrowUnchecked.
			throw rethrowUnchecked(t);
		}
	}

	public static InputStream openStream(String url, Map parameters,
			long resumePosition, final AuthContext context,
			final ResponseListener listener) {
		// Starts with retryCount 1 and post false.
		return requestStream(url, parameters, resumePosition, 1, false, context, listener);
	}

	public static byte[] getBytes(String url, Map parameters)
	{
		// No AuthContext is passed, so requestBytes skips its token and HTTP credential steps.
		return getBytesWithCredentials(url, parameters, null);
	}

	public static byte[] getBytesWithCredentials(String url, Map parameters,
			final AuthContext context) {

		return requestBytes(url, parameters, context, null);
	}

	public static byte[] requestBytes(String url, Map parameters,
			final AuthContext context,
			final ResponseListener listener) {
		try {
			// Unlike requestStream, token auth here adds the token parameter even when the URL
			// already has token=, and the request is never a post and never resumed.
			String postUrl = addTokenToUrl(url, context);

			byte[] ret = null;

			HttpUriRequest httpRequest = null;
			HttpUriRequest httpRequest2 = null;
			HttpEntity body = null;
			try {

				UserCredentials.AuthenticationType authType = null;
				if (context != null && context.credentials != null) {
					authType = context.credentials.getAuthenticationType();
				}

				if (authType == UserCredentials.AuthenticationType.TOKEN) {
					String token = getToken(context);
					if (token != null) {
						if (parameters == null) {
							parameters = new HashMap();
						}
						parameters.put("token", token);
					}
				} else if (authType == UserCredentials.AuthenticationType.HTTP) {
					setCredentials2(url, context.credentials);
				}
				httpRequest = buildRequest(postUrl, parameters, getReferer(context), false);

				httpRequest.getParams().setParameter(
						"http.protocol.handle-redirects", Boolean.TRUE);

				HttpResponse response = httpClient.execute(httpRequest);
				checkResponse(response);
				body = response.getEntity();

				// The whole body is read into ret before any checks, and the finally block later
				// releases the entity.
				ret = EntityUtils.toByteArray(body);

				if (parameters != null
						&& parameters.containsKey("f")
						&& ((String) parameters.get("f")).equals("image")
						&& body.getContentType() != null && !body.getContentType().getValue().equals("") && body.getContentType().getValue().contains("text")) {

					EsriServiceException ese;
					JsonParser parser = null;
					try {
						parser = JsonUtils.createParserFromBytes(ret);
						parser.nextToken();
						ese = EsriServiceException.fromJson(parser);
					} catch (JsonParseException e) {
						ese = null;
					} finally {
						if (parser != null) {
							parser.close();
						}
					}

					// The same expired-token retry as requestStream: refresh the token, resend
					// once, and require an image back.
					if (ese != null) {
						if (!isTokenAuth(context)) {
							throw new EsriServiceException(
									"Requested an image but received content type text. "
											+ "Either the token used to access this server has expired or the parameters of this request are invalid.");
						}

						// token expired - resend
						httpRequest.abort();
						httpRequest = null;

						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedIOException();
						}

						HttpResponse resp;

						fetchToken(context, 1);
						parameters.put("token", getToken(context));

						httpRequest2 = buildRequest(postUrl, parameters, getReferer(context), false);
						resp = httpClient.execute(httpRequest2);

						checkResponse(resp);
						final HttpEntity body2 = resp.getEntity();

						if (parameters.containsKey("f")
								&& ((String) parameters.get("f")).equals("image")
								&& body2.getContentType() != null && (body2.getContentType().getValue().equals("") || body2.getContentType().getValue().contains("text"))) {
							throw new EsriServiceException(
									"Requested an image but received content type text. "
											+ "Either the token used to access this server has expired or the parameters of this request are invalid.");
						}

						body = body2;
						ret = EntityUtils.toByteArray(body2);
						// If the listener claims the retried response, ret becomes null.
						if (listener != null && !listener.onResponseInterception(resp)) {
							// the first response is offered to the listener as well
							listener.onResponseInterception(response);
						} else if (listener != null) {
							ret = null;
						}

					}
					else {
						// The text was no service error, so the bytes already read are returned
						// unless the listener claims the response.
						if (listener != null && listener.onResponseInterception(response))
							ret = null;
					}
				} else {
					if (listener != null && listener.onResponseInterception(response))
						ret = null;
				}

			} catch (Exception e) {

				if (httpRequest != null) {
					httpRequest.abort();
				}

				if (httpRequest2 != null) {
					httpRequest2.abort();
				}

				if (e instanceof HttpResponseException) {
					if (((HttpResponseException) e).getMessage().contains("Unauthorized")) {
						throw new EsriSecurityException(-10001,
								"Invalid or missing user credentials", e);
					}

					throw (HttpResponseException) e;
				} else if (e instanceof EsriServiceException) {
					EsriServiceException ese = (EsriServiceException) e;

					if (ese.getMessage().trim().contains("Unauthorized") ||
							ese.getCode() == 401) {
						throw new EsriSecurityException(-10001,
								"Invalid or missing user credentials", e);
					}
					else if (ese.getCode() == 302 || ese.getCode() == 301) {
						// the message carries the redirect location
						String escapedUrl = ese.getMessage();
						int colDelim = escapedUrl.indexOf(':');
						String scheme = escapedUrl.substring(0, colDelim);
						String shemeSpecific = escapedUrl.substring(colDelim + 1,
								escapedUrl.length());
						URI u = new URI(scheme, shemeSpecific, null);

						String newUrl = u.toString();
						// The redirect is fetched again through getBytesWithCredentials, which
						// does not pass the listener along.
						ret = getBytesWithCredentials(newUrl, parameters, context);
					} else {
						throw ese;
					}
				}
				else {
					throw e;
				}
			} finally {
				// consumeContent releases the connection whether the call succeeded or failed; a
				// SocketException while doing so is only printed.
				if (body != null)
					try { body.consumeContent(); } catch (SocketException e) { e.printStackTrace(); }

			}

			return ret;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public static InputStream openStreamWithCredentials(String url, Map parameters,
			final AuthContext context) {

		return requestStream(url, parameters, -1L, 1, false, context, null);
	}

	// lets checked exceptions leave methods that do not declare them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so the erased cast lets any
		// throwable pass the checked-exception rule. No value is ever returned; the return type
		// only lets callers write throw.
		throw (T) thrown;
	}

}
