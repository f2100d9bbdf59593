/*
 * Holds shared string constants used as key names. Most values repeat their field names, such as
 * USERNAME, while COMP_ID, INTENT_EXTRA_COURSE_NAME and the three PREF_ fields map to different
 * lowercase strings.
 */
package com.dalnoza.bhinstitute.mobxz.util;

/********************* Local Strings ***********************************/
public final class Strings {

	public static final String USERNAME = "USERNAME";
	public static final String PASSWORD = "PASSWORD";
	public static final String COURSE_ID = "COURSE_ID";
	public static final String PURPOSE = "PURPOSE";
	public static final String TITLE = "TITLE";
	public static final String URL_DATA = "URL_DATA";
	public static final String URL_TO_TRIGGER = "URL_TO_TRIGGER";
	/**
	 * Its value matches the name of Constants.ENVIRONMENT_TYPE but is only a key string, not the
	 * environment number.
	 */
	public static final String ENVIRONMENT_TYPE = "ENVIRONMENT_TYPE";

	public static final String COMP_ID = "compId";

	public static final String INTENT_EXTRA_COURSE_NAME = "course_name";

	public static final String PREF_TITLE = "title";

	public static final String PREF_COURSES_KEEP_IDS = "courses_keep_ids";

	public static final String PREF_COURSES_MAP = "courses_map";

}
