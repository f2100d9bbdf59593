package com.dalnoza.bhinstitute.mobxz.model;

/**
 * The login reply: the GenericResponse fields plus the settings parsed from the embedded res
 * markup.
 */
public class AuthenticationResponse extends GenericResponse {

	/**
	 * Stays null when the res text has no mobilesetting element.
	 */
	private MobileSettings mobileSettings;

	/**
	 * @return the mobileSettings
	 */
	public final MobileSettings getMobileSettings() {
		return mobileSettings;
	}

	/**
	 * @param mobileSettings the mobileSettings to set
	 */
	public final void setMobileSettings(MobileSettings mobileSettings) {
		this.mobileSettings = mobileSettings;
	}

}
