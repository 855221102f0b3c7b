/*
 * Builds the full endpoint URLs of a server API as constants, appending each private script name
 * to one shared base made from protocol, host and folder. Callers read the public URL fields, and
 * no state changes at run time.
 */
package org.talvimex.galaxy.api;

public class URLCollection {

	/**
	 * Script file names, kept private so callers use only the full URLs below.
	 */
	private static final String LOGIN_API_NAME="login.php";
	private static final String CDRS_API_NAME="cdrs.php";
	private static final String CREATE_OF_ACC_API_NAME="create_openfire_account.php";
	private static final String SHOW_CREDIT_API_NAME="show_credit.php";
	private static final String GET_ACC_DETAIL_API_NAME="get_account_details.php";
	private static final String GET_SIP_CONT_API_NAME="get_sip_contact.php";
	
	public static final String SERVER_IP = "203.0.113.10";
	public static final String SERVER_PROTOCOL="http";
	public static final String API_FOLDER="API";
	public static final String FILE_SEPERATOR="/";
	public static final String COLON=":";
	
	public static final String BASE_URL=SERVER_PROTOCOL+COLON+FILE_SEPERATOR+FILE_SEPERATOR+SERVER_IP+FILE_SEPERATOR+API_FOLDER+FILE_SEPERATOR;
	/**
	 * The registration server uses the same base, so changing BASE_URL moves every endpoint below.
	 */
	public static final String REG_SERVER_URL=BASE_URL;
	public static final String LOGIN_URL=REG_SERVER_URL+LOGIN_API_NAME;
	public static final String CDRS_URL=REG_SERVER_URL+CDRS_API_NAME;
	public static final String CREATE_OF_ACC_URL=REG_SERVER_URL+CREATE_OF_ACC_API_NAME;
	public static final String SHOW_CREDIT_URL=REG_SERVER_URL+SHOW_CREDIT_API_NAME;
	public static final String GET_ACC_DETAIL_URL=REG_SERVER_URL+GET_ACC_DETAIL_API_NAME;
	public static final String GET_SIP_CONT_URL=REG_SERVER_URL+GET_SIP_CONT_API_NAME;
	
}
