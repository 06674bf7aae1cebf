/*
 * Builds the NTLM handshake messages that HttpClient's NTLMEngine asks for, using jcifs NTLMSSP
 * classes and Base64-encoding the results. The type 1 message is built from the fixed flag set
 * plus domain and workstation. The type 3 message decodes the server's type 2 challenge and
 * answers it with the user's password.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import java.io.IOException;

import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;

/**
 * NTLM engine building the type 1 and type 3 messages with the NTLMSSP messages of jcifs.
 */
public class NtlmEngineImpl implements NTLMEngine {

	
	private final static int ntlmFlags = -1610055676;
	
	private static final String domainMissingMessage = "NTLM authentication requires a non-null domain to be specified";
	
	public String generateType1Msg(final java.lang.String domain, final java.lang.String workstation) { 
		// The same flag constant is sent with every negotiate message.
		Type1Message type1Msg = new Type1Message(ntlmFlags,domain,workstation);
		return Base64.encode(type1Msg.toByteArray());
	}

	public String generateType3Msg(final java.lang.String username, final java.lang.String password, final java.lang.String domain, 
	final java.lang.String workstation, final java.lang.String challenge) throws NTLMEngineException {
		
		// The domain is checked before any decoding; the Esri exception carrying code -10005 is
		// attached as the cause so callers can surface it.
		if(domain==null) {
			throw new NTLMEngineException(domainMissingMessage,new EsriSecurityException(-10005,domainMissingMessage));
		}
		
		Type2Message type2Msg = null;
		try{
			// A challenge that is not a valid type 2 message is reported as an
			// NTLMEngineException.
			type2Msg = new Type2Message (Base64.decode(challenge));
		}catch(IOException e){
			throw new NTLMEngineException("Invalid NTLM type 2 message",e);
		}
		
		// clear the 0x30000 flag bits received in the challenge
		final int flags = type2Msg.getFlags() & ~0x30000;
		Type3Message type3Msg = new Type3Message (type2Msg,password,domain,username,workstation,flags);
		return Base64.encode(type3Msg.toByteArray());
	}
}
