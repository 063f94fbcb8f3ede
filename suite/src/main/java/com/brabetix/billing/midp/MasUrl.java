package com.brabetix.billing.midp;

/**
 * Every field is public, static and non-final, so values are process-wide and any class may
 * reassign them; the null and -1 defaults hold until something does.
 */
public class MasUrl {

	// For subscription Start
	public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;
	// For subscription End
	
	

	// For Packet Start
	 public static String MAS_PACKET_BASE_BILLING_URL = null;
	// For Packet End
	
	// For PreLoad Application Start
	public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
	public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
	// For PreLoad Application end.
	
	// For OverStep Start
	public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
	public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
	// For OverStep End
	
	// For OTA Notification Start
	public static String OTA_NOTIFICATION_RECORD_STORE=null;
	public static String OTA_NOTIFICATION_URL = null;
	// For OTA Notification End
	
	
	// For Time Expiration Start   ....    Timed Trial....Launches  
	
	public static long MAS_EXPIRATION_DATE = -1;
	

	public static String MAS_CLIENT_TIMED_EXPIRATION_URL =null;

	public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL=null;
	public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL=null;
	public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE=null;
	
	/**
	 * Unlike the other numeric settings, this starts at 1 rather than -1.
	 */
	public static int MAS_EXPIRATION_LAUNCHES=1;

	/**
	 * The only message here with text by default; the button labels and response message stay null
	 * until assigned.
	 */
	public static String DISPLAY_MESSAGE ="This trial application has expired. Please download the full version";

	// For Time Expiration End   ....   Timed Trial...Launches
	
	///For Permitrun Starts Here
	
	public static String MAS_PERMITRUN_URL="http://mbox.monternet.com/4g/w?d=MotorolaE398&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DPermitRun%26key%3DYOUR_APP_KEY";
	
	///For Permitrun End Here
	

}
