/*
 * Integer status codes: errCodeFromMessage picks one from a message's type and service, and
 * setErroCode and getErrCode keep them per mode.
 */
package org.lansavel.broadsoft;

public interface PBXParserErrCode {

	public static int ERR_UPDATE_SERVER_SUCCESS = 0;

	public static int ERR_UPDATE_FROM_SERVER_SUCCESS = 1;

	public static int ERR_UPDATE_SERVER_FAILED = 2;
	
	public static int ERR_UPDATE_FROM_SERVER_FAILED = 3;
	
	public static int ERR_PARSE_RES_FROM_SERVER_FAILED = 4;
	
	public static int ERR_OPEN_CONNECTION_FAILED = 5;
	
	public static int ERR_OPEN_CONNECTION_GET_OK = 6;
	
	public static int ERR_OPEN_CONNECTION_SET_OK = 7;
	
	public static int ERR_WRONG_CREDENTIALS = 8;
	
}
