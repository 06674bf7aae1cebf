package com.esri.core.internal.io.handler;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * NTLM authentication for the HTTP client, with the messages made by {@link NtlmEngineImpl}.
 */
class NtlmSchemeFactory implements AuthSchemeFactory {

	@Override
	public AuthScheme newInstance(HttpParams params) {
		return new NTLMScheme(new NtlmEngineImpl());
	}
}
