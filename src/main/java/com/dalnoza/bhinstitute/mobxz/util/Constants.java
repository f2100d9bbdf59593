/*
 * Holds the app's fixed settings and its server URLs, and the URLs stay null until setEnvironment
 * runs. setEnvironment picks a base host and a service host for production, staging or
 * development, then builds every service and page URL from those two plus the company id. The URLs
 * are plain static fields, so each later call rebuilds them all and the last call wins. The
 * remaining constants are fixed keys, upload type names and a recording size limit.
 */
package com.dalnoza.bhinstitute.mobxz.util;

/********************* Miscellaneous ***********************************/
/**
 * The Class Constants.
 */
public final class Constants {

	/************************************************ Server *************************************************/

	public static final byte BUILD_TAB = 1;
	public static final byte BUILD_NORMAL = 1;
	public static final byte BUILD_TYPE = BUILD_NORMAL;
	public static final boolean LOG_ENABLED = true;
	/**
	 * Mutable and starts at the development value, but that alone sets no URL; setEnvironment
	 * overwrites it.
	 */
	public static byte ENVIRONMENT_TYPE = 2;
	public static final byte ENVIRONMENT_TYPE_PRODUCTION = 0;
	public static final byte ENVIRONMENT_TYPE_STAGING = 1;
	public static final byte ENVIRONMENT_TYPE_DEVELOPMENT = 2;

	/**
	 * COMPANY_ID is copied into several URLs when they are built, so changing it afterwards does
	 * not alter them without another setEnvironment call.
	 */
	public static String COMPANY_ID;
	public static String BASE_URL;
	public static String SERVICE_BASE_URL;
	public static String MOBILE_URL;
	public static String LINGUA_URL;
	public static String QUIZ_URL;
	public static String REGISTRATION_URL;
	public static String LAUNCH_URL;
	public static String HELP_URL;
	public static String HOME_URL;
	public static String AUTHENTICATION_URL;
	public static String LAYOUT_URL;
	public static String PRODUCT_URL;
	public static String UPLOAD_URL;
	public static String GET_COURSES_URL;

	public static String CALC_EDD_BY_LMP;
	public static String CALC_EDD_BY_LMP_V2;
	public static String CALC_GESTATION_BY_EDD;
	public static String CALC_GESTATION_BY_EDD_V2;
	public static String CALC_EDD_BY_GESTATION_AGE;
	public static String GET_ALL_COURSES_URL;
	public static String DOWNLOAD_COURSE_URL;
	public static String SYNC_OFFLINE_QUIZ_URL;
	public static String OFFLINE_COURSEIDS_KEEP;
	public static String CHAT_IMAGE_UPLOAD_URL;
	public static String COMMENT_UPLOAD;
	public static String SUBSCRIPTION_URL;

	public static String PAYMENT_URL = "http://billing.partner-site.example/ClientSitesMobile/MobileRegistration.aspx?regId=REGISTRATION_ID_PLACEHOLDER";

	public static final String CHAT_URL = "https://server.iad.liveperson.net/hc/LIVEPERSON_SITE_ID/?cmd=file&file=visitorWantsToChat&site=LIVEPERSON_SITE_ID&imageUrl=http://clinic-site.example/images/chatMB/home&referrer=http%3A//www.clinic-site.example/";

	public static final String COMMENT_UPLOAD_URL = "https://test.coursehost.example/upload.aspx";

	/**
	 * Sets the environment type.
	 * 
	 * @param environmentType
	 *            the new environment type
	 * @param companyId
	 *            the company id
	 */
	public static final void setEnvironment(byte environmentType, String companyId) {

		COMPANY_ID = companyId;
		ENVIRONMENT_TYPE = environmentType;
		// The switch has no default: any other value leaves BASE_URL and SERVICE_BASE_URL as they
		// were, which are null on a first call, and string concatenation then yields URLs starting
		// with the text null.
		switch (environmentType) {
		case ENVIRONMENT_TYPE_PRODUCTION:
			BASE_URL = "http://prod.coursehost.example";
			// Production and staging put the services on port 82 of the same host, e.g. a base of
			// host gives host:82/ and an AUTHENTICATION_URL of
			// host:82/PlayerService.svc/mobileloginv2.
			SERVICE_BASE_URL = BASE_URL + ":82/";
			CHAT_IMAGE_UPLOAD_URL = BASE_URL + "/livechat/UserCommentData.aspx";

			break;
		case ENVIRONMENT_TYPE_STAGING:
			BASE_URL = "http://stage.coursehost.example";
			SERVICE_BASE_URL = BASE_URL + ":82/";
			CHAT_IMAGE_UPLOAD_URL = BASE_URL + "/livechat/UserCommentData.aspx";
			break;
		case ENVIRONMENT_TYPE_DEVELOPMENT:
			BASE_URL = "http://test.coursehost.example";
			// Development alone uses a service host not derived from BASE_URL, on port 9000.
			SERVICE_BASE_URL = "http://svc.sample-backend.example:9000/";
			CHAT_IMAGE_UPLOAD_URL = "https://test.coursehost.example/livechat/UserCommentData.aspx";
			break;

		}

		/***************************** Initializing server urs *************************************/

		MOBILE_URL = BASE_URL + "/mobile";
		// The %s slots are left open for the user id and password, in that order; the company id
		// is already fixed into the string.
		LINGUA_URL = BASE_URL + "/Login.aspx?id=%s&Password=%s&CompanyID=" + COMPANY_ID;
		// QUIZ_URL takes three %s values, uid, pwd and compcode, and does not include COMPANY_ID.
		QUIZ_URL = BASE_URL + "/Quiz/ShowMobileQuiz.aspx?uid=%s&pwd=%s&compcode=%s&QuizId=1";
		REGISTRATION_URL = BASE_URL + "/OpenRegistration/registration.aspx";
		LAUNCH_URL = MOBILE_URL + "/launch.aspx?agent=2&id=%s&Password=%s&CompanyID=" + COMPANY_ID;
		HELP_URL = MOBILE_URL + "/launch.aspx?agent=2&t=h&id=%s&Password=%s&CompanyID=" + COMPANY_ID;
		HOME_URL = MOBILE_URL + "/list.aspx?id=%s&Password=%s&CompanyID=" + COMPANY_ID;

		AUTHENTICATION_URL = SERVICE_BASE_URL + "PlayerService.svc/mobileloginv2";
		LAYOUT_URL = SERVICE_BASE_URL + "PlayerService.svc/getcourselayout";
		// Service URLs ending in %s take one path value; GET_COURSES_URL takes three.
		PRODUCT_URL = SERVICE_BASE_URL + "PlayerService.svc/geturl/%s";
		UPLOAD_URL = SERVICE_BASE_URL + "MIMServices.svc/upload";
		GET_COURSES_URL = SERVICE_BASE_URL + "PlayerService.svc/getlocationinfo_get/%s/%s/%s";

		CALC_EDD_BY_LMP = SERVICE_BASE_URL + "PlayerService.svc/CalculateEDDByLMP";
		CALC_EDD_BY_LMP_V2 = SERVICE_BASE_URL + "PlayerService.svc/CalculateEddByLMP_v2";
		CALC_GESTATION_BY_EDD = SERVICE_BASE_URL + "PlayerService.svc/CalculateGestationByEDD";
		CALC_GESTATION_BY_EDD_V2 = SERVICE_BASE_URL + "PlayerService.svc/CalculateGestationByEDD_v2";
		CALC_EDD_BY_GESTATION_AGE = SERVICE_BASE_URL + "PlayerService.svc/CalculateEDDByGestationAge";
		GET_ALL_COURSES_URL = SERVICE_BASE_URL + "PlayerService.svc/getallcourse";
		DOWNLOAD_COURSE_URL = SERVICE_BASE_URL + "PlayerService.svc/downloadcourse/%s";

		SYNC_OFFLINE_QUIZ_URL = SERVICE_BASE_URL + "PlayerService.svc/syncofflinequiz";
		OFFLINE_COURSEIDS_KEEP = SERVICE_BASE_URL + "PlayerService.svc/GetAllCourseIds/%s";
		COMMENT_UPLOAD = SERVICE_BASE_URL + "PlayerService.svc/uploadusercomment";
		SUBSCRIPTION_URL = SERVICE_BASE_URL + "PlayerService.svc/subscriptioninfo";

	}

	/***************************** Others *************************************/

	public static final String POPUP_CHECK = "popupwindow";

	public final static String INVALID_CREDENTIAL_KEY = "INVALID_CREDENTIAL_KEY";

	public final static String QUIZ_CHECK = "ShowMobileQuiz.aspx";

	public final static String UPLOAD_TYPE_TEXT = "text";
	public final static String UPLOAD_TYPE_AUDIO = "audio";
	public final static String UPLOAD_TYPE_IMAGE = "image";
	public final static String UPLOAD_TYPE_VIDEO = "video";

	public final static String LOGOUT_KEY = "LOGOUT_KEY";

	/**
	 * 200 * 1024 = 204800 bytes.
	 */
	public final static int MAX_AUDIO_RECORDING_BYTES = 200 * 1024;

	public static final String EXTRA_AUDIO_FILE_URI = "extra_audio_url";

}
