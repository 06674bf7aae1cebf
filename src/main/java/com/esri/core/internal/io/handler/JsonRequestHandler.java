package com.esri.core.internal.io.handler;

import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Requests whose answer is JSON. Each parser comes back on the first token of the response (the
 * START_OBJECT of a JSON object). Error responses are thrown as service or security exceptions,
 * and an expired token is renewed and the request sent again.
 */
public class JsonRequestHandler extends HttpRequestHandler {
	private static final long serialVersionUID = 1L;

	/**
	 * Sends the request with f=json added to the parameters (a non-null map is changed in place):
	 * a GET when get is true (a POST if the URL grows too long), a POST otherwise.
	 */
	@SneakyThrows
	public static JsonParser getJsonParser(String url, Map params, boolean get,
			AuthContext context) {
		if (params == null) {
			params = new HashMap();
		}
		if (!params.containsKey("f")) {
			params.put("f", "json");
		}
		InputStream in = requestStream(url, params, -1L, 1, !get, context, null);
		JsonParser parser = JsonUtils.createParser(in);
		parser.nextToken();
		return parser;
	}

	public static JsonParser getJsonParser(String url, Map params, AuthContext context) {
		return getJsonParser(url, params, true, context);
	}

	public static JsonParser postJsonParser(String url, Map params, AuthContext context) {
		return getJsonParser(url, params, false, context);
	}

	public static JsonParser requestJson(String url, Map params, AuthContext context) {
		return getJsonParser(url, params, true, context);
	}

	/**
	 * Posts an entity (a multipart upload) with f=json and the token in the query string, and
	 * parses the answer. An expired token is renewed and a repeatable entity sent again, counting
	 * retryCount up to MAX_RETRIES.
	 */
	@SneakyThrows
	public static JsonParser postEntity(String url, HttpEntity entity, int retryCount,
			AuthContext context) {
		Map params = new HashMap();
		params.put("f", "json");
		UserCredentials.AuthenticationType authType = context != null && context.credentials != null
				? context.credentials.getAuthenticationType() : null;
		if (authType == UserCredentials.AuthenticationType.TOKEN) {
			String token = getToken(context);
			if (token != null) {
				params.put("token", token);
			}
		} else if (authType == UserCredentials.AuthenticationType.HTTP) {
			setCredentials2(url, context.credentials);
		}
		List nvps = new ArrayList();
		toNameValuePairs(params, nvps);
		String postUrl = addTokenToUrl(url, context);
		postUrl = postUrl + (postUrl.contains("?") ? "&" : "?")
				+ URLEncodedUtils.format(nvps, ENCODING_UTF8);

		HttpPost post = createPost(postUrl, null, getReferer(context));
		post.setEntity(entity);
		String body;
		try {
			HttpResponse response = httpClient.execute(post);
			checkResponse(response);
			body = EntityUtils.toString(response.getEntity(), ENCODING_UTF8);
		} catch (Exception e) {
			post.abort();
			throw e;
		}

		EsriSecurityException[] securityError = new EsriSecurityException[1];
		String retryUrl;
		try {
			JsonParser errorParser = JsonUtils.createParserFromString(body);
			errorParser.nextToken();
			retryUrl = handleErrorResponse(body, errorParser, url, securityError, retryCount,
					context);
			errorParser.close();
		} catch (JsonParseException e) {
			// not JSON: the caller's parser reports it
			retryUrl = null;
		}
		if (retryUrl != null) {
			if (entity.isRepeatable() && retryCount < MAX_RETRIES) {
				return postEntity(retryUrl, entity, retryCount + 1, context);
			}
			throw new EsriSecurityException(-10002,
					"The upload could not be sent again after its token was renewed - " + url);
		}
		if (securityError[0] != null) {
			throw securityError[0];
		}

		JsonParser parser = JsonUtils.createParserFromString(body);
		parser.nextToken();
		return parser;
	}
}
