/*
 * Computes SHA-1 digests through one MessageDigest held by a shared instance that is created on
 * first use.
 */
package com.quatelin.mdcclient.lib.utils;

import com.quatelin.mdcclient.debug.RMLogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHAUtil{
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards.
	 */
	public static SHAUtil getInstance(){
		if (m_Instance == null){
			m_Instance = new SHAUtil();
		}
		return m_Instance;
	}
	
	private SHAUtil(){
		try {
			m_MessageDigest = MessageDigest.getInstance("SHA-1");
			m_RMLogger = RMLogger.getInstance();
		} catch (NoSuchAlgorithmException e) {
			if(( m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				m_RMLogger.log(this, "No Such Algorithm\n" + UsefulTools.getExceptionStackTrace(e), 
									RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}
	
	/**
	 * digest returns the 20-byte SHA-1 of data and resets the shared MessageDigest, so each call
	 * hashes only its own input.
	 */
	public byte[] hash(byte[] data) throws UnsupportedEncodingException{
		return m_MessageDigest.digest(data);
	}
	
	private static SHAUtil m_Instance = null;
	private MessageDigest m_MessageDigest;
	private RMLogger m_RMLogger;
}
