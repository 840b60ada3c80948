/*
 * Static helpers for the broadsoft client: a challenge digest from a password and a nonce,
 * splitting of bracketed error text into a BSError, readable names for XmlPullParser event types,
 * null-safe trimming and a process-wide increasing token counter. The counter is the only state,
 * and the private constructor prevents instances.
 */
package org.lansavel.broadsoft;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import org.lansavel.util.MmxLog;
import org.xmlpull.v1.XmlPullParser;

public final class BSUtils {
	
	/**
	 * Next value handed out by getNextToken; starts at 0 and is shared by every caller in the
	 * process.
	 */
	private static volatile long sToken = 0;
	
	/**
	 * BS end string pattern 
	 */
    public final static String BROADSOFT_DOCUMENT_END = "</BroadsoftDocument>"; 
    
    /**
     * end string pattern as characters
     */
    public final static char[] PATTERN = BSUtils.BROADSOFT_DOCUMENT_END.toCharArray();
   
    /**
     * Length of the end marker, 20 characters, kept so that stream scanners need not recompute it.
     */
    public final static int PATTERN_LENGTH = PATTERN.length;

	private BSUtils() {
	}

	
	 /**
     * calculate server nonce: MD5 hex of "nonce:" followed by the SHA-1 hex of the password
     * 
     * @param passwd password
     * @param nonce server nonce
     * @return hex digest, empty string if an algorithm is missing
     */
	public static String calcNonce(String passwd, String nonce) {
		StringBuilder md5_conv = new StringBuilder();
		StringBuilder sh1_conv = new StringBuilder();
		
		sh1_conv.append(nonce);
		sh1_conv.append(':');
		
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
			// Password bytes come from the platform default charset, so the digest of a non-ASCII
			// password depends on that charset.
			byte[] data_sh1 = sha1.digest(passwd.getBytes());
			// The fixed loops of 20 and 16 bytes match the SHA-1 and MD5 digest lengths. Each byte
			// gives two lowercase hex digits, high nibble first: 0x0A gives "0a", and -1 gives
			// "ff" because the mask drops the sign-extended bits before the shift.
			for (int i = 0; i < 20; i++) {
				byte tmp = data_sh1[i];
				sh1_conv.append(Integer.toHexString((tmp & 0xf0) >> 4));
				sh1_conv.append(Integer.toHexString(tmp & 0xf));
			}
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] data_md5 = md5.digest(sh1_conv.toString().getBytes());
			
			for (int i = 0; i < 16; i++) {
				byte tmp = data_md5[i];
				md5_conv.append(Integer.toHexString((tmp & 0xf0) >> 4));
				md5_conv.append(Integer.toHexString(tmp & 0xf));
			}

			return md5_conv.toString();
		} catch (NoSuchAlgorithmException e) {
			MmxLog.e(e, "BSUtils: calcNonce");
		}

		return "";
	}
	
	public static String[] parseBSError(String resultStr) {
		String pattern = "[]";
		// Each of '[' and ']' is a separate delimiter, and empty tokens are skipped, so "a [b] c"
		// yields "a", "b" and "c" after trimming.
		StringTokenizer tokens = new StringTokenizer(resultStr, pattern);
		int count = tokens.countTokens();
		String [] strResult = new String[count];
		for (int i=0; i<count; i++) {
			strResult[i] =  ((String) tokens.nextElement()).trim();
		}
		
		return strResult;
	}
	

	/**
	 * Needs at least two tokens; with fewer, indexing errStr throws
	 * ArrayIndexOutOfBoundsException. Fills and returns the same object that was passed in.
	 */
	public static BSError parseBSError(String resultStr, BSError error) {
		String[] errStr =  parseBSError(resultStr);
		error.setError(errStr[0]);
		error.setDescription(errStr[1]);
		return error;
	}
	
    public static String getXmlEventName (int eventType) {
        String response;
	    switch (eventType) {
	        case XmlPullParser.START_DOCUMENT:
	            response = "START_DOCUMENT";
	            break;
	        case XmlPullParser.END_DOCUMENT:
	            response = "END_DOCUMENT";
	            break;
	        case XmlPullParser.START_TAG:
	            response = "START_TAG";
	            break;
	        case XmlPullParser.END_TAG:
	            response = "END_TAG";
	            break;
	        case XmlPullParser.TEXT:
	        	response = "TEXT";
	        	break;
			case XmlPullParser.CDSECT:
				response = "CDSECT";
				break;
			case XmlPullParser.ENTITY_REF:
				response = "ENTITY_REF";
				break;
			case XmlPullParser.IGNORABLE_WHITESPACE:
				response = "IGNORABLE_WHITESPACE";
				break;
			case XmlPullParser.PROCESSING_INSTRUCTION:
				response = "PROCESSING_INSTRUCTION";
				break;
			case XmlPullParser.COMMENT:
				response = "COMMENT";
				break;
			case XmlPullParser.DOCDECL:
				response = "DOCDECL";
				break;
	        default:
	        	// Unlisted values keep their number, so 42 gives "UNKNOWN(42)".
	        	response = "UNKNOWN(" + eventType+ ")";
	    }
	    return response;
    }
    
    public static String initAndTrim(String s) {
    	return (s == null)  ? "" : s.trim();
    }
    
    /**
     * Synchronized because ++ on a volatile field is not atomic; the first call returns 0.
     */
    public static synchronized long getNextToken() {
    	return sToken++;
    }

}
