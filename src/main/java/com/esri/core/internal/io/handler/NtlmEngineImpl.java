package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;

import bundled.codec.Base64Codec;
import bundled.ntlm.NtlmAuthenticateMessage;
import bundled.ntlm.NtlmChallengeMessage;
import bundled.ntlm.NtlmNegotiateMessage;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM engine building the type 1 and type 3 messages itself.
 */
public class NtlmEngineImpl implements NTLMEngine {

	
	private final static int ntlmFlags = -1610055676;
	
	private static final String domainMissingMessage = "NTLM authentication requires a non-null domain to be specified";
	
	public String generateType1Msg(final java.lang.String domain, final java.lang.String workstation) { 
		NtlmNegotiateMessage type1Msg = new NtlmNegotiateMessage(ntlmFlags,domain,workstation);
		return Base64Codec.encode(type1Msg.toByteArray());
	}

	public String generateType3Msg(final java.lang.String username, final java.lang.String password, final java.lang.String domain, 
	final java.lang.String workstation, final java.lang.String challenge) throws NTLMEngineException {
		
		if(domain==null) {
			throw new NTLMEngineException(domainMissingMessage,new EsriSecurityException(-10005,domainMissingMessage));
		}
		
		NtlmChallengeMessage type2Msg = null;
		try{
			type2Msg = new NtlmChallengeMessage (Base64Codec.decode(challenge));
		}catch(IOException e){
			throw new NTLMEngineException("Invalid NTLM type 2 message",e);
		}
		
		// clear the 0x30000 flag bits received in the challenge
		final int flags = type2Msg.flags & ~0x30000;
		NtlmAuthenticateMessage type3Msg = new NtlmAuthenticateMessage (type2Msg,password,domain,username,workstation,flags);
		return Base64Codec.encode(type3Msg.toByteArray());
	}
}
