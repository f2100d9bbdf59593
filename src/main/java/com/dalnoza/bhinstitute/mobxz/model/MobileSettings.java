package com.dalnoza.bhinstitute.mobxz.model;

import java.io.Serializable;

/**
 * Per-app feature switches sent in the login reply; unset booleans are false, except
 * triggerStatus, which defaults to true.
 */
public class MobileSettings implements Serializable {

	/**
	 * Keep this value fixed so serialized copies still read after the class changes.
	 */
	private static final long serialVersionUID = 4432430067008227295L;
	/**
	 * The only field that defaults to true, so a reply without triggerStatus leaves triggering on.
	 */
	private boolean triggerStatus = true;
	private boolean isLiveChat;
	private String liveChatUrl;
	private boolean isFacebook;
	private boolean isGpsStatus;
	private boolean isHelp;
	private boolean isLogOut;
	private boolean isMcCalculator;
	private boolean isQRCode;
	private boolean isOffline;
	private boolean isMap;
	private String appName;
	private boolean bluetooth;
	private boolean comment;
	
	/**
	 * @return the appName
	 */
	public final String getAppName() {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public final void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the triggerStatus
	 */
	public final boolean isTriggerStatus() {
		return triggerStatus;
	}

	/**
	 * @param triggerStatus
	 *            the triggerStatus to set
	 */
	public final void setTriggerStatus(boolean triggerStatus) {
		this.triggerStatus = triggerStatus;
	}

	/**
	 * @return the isLiveChat
	 */
	public final boolean isLiveChat() {
		return isLiveChat;
	}

	/**
	 * @param isLiveChat
	 *            the isLiveChat to set
	 */
	public final void setLiveChat(boolean isLiveChat) {
		this.isLiveChat = isLiveChat;
	}
	

	/**
	 * @return the liveChatUrl
	 */
	public final String getLiveChatUrl() {
		return liveChatUrl;
	}

	/**
	 * @param liveChatUrl the liveChatUrl to set
	 */
	public final void setLiveChatUrl(String liveChatUrl) {
		// liveChatUrl must not be null, or equalsIgnoreCase throws; the parser always passes a
		// string, empty at least.
		if(liveChatUrl.equalsIgnoreCase("https://server.iad.liveperson.net")){
		        	// Only this exact base URL, ignoring case, is swapped for the full chat-entry
		        	// URL; any other value, trailing slash included, is kept as given.
		        	this.liveChatUrl = "https://server.iad.liveperson.net/hc/YOUR_SITE_ID/?cmd=file&file=visitorWantsToChat&site=YOUR_SITE_ID&imageUrl=http://chatsite.example/images/chatMB/home&referrer=http%3A//www.chatsite.example/";
		        }
		 else{
			 this.liveChatUrl = liveChatUrl;
		 }
	}

	/**
	 * @return the isFacebook
	 */
	public final boolean isFacebook() {
		return isFacebook;
	}

	/**
	 * @param isFacebook
	 *            the isFacebook to set
	 */
	public final void setFacebook(boolean isFacebook) {
		this.isFacebook = isFacebook;
	}

	/**
	 * @return the isGpsStatus
	 */
	public final boolean isGpsStatus() {
		return isGpsStatus;
	}

	/**
	 * @param isGpsStatus
	 *            the isGpsStatus to set
	 */
	public final void setGpsStatus(boolean isGpsStatus) {
		this.isGpsStatus = isGpsStatus;
	}

	/**
	 * @return the isHelp
	 */
	public final boolean isHelp() {
		return isHelp;
	}

	/**
	 * @param isHelp
	 *            the isHelp to set
	 */
	public final void setHelp(boolean isHelp) {
		this.isHelp = isHelp;
	}

	/**
	 * @return the isLogOut
	 */
	public final boolean isLogOut() {
		return isLogOut;
	}

	/**
	 * @param isLogOut
	 *            the isLogOut to set
	 */
	public final void setLogOut(boolean isLogOut) {
		this.isLogOut = isLogOut;
	}

	/**
	 * @return the isMcCalculator
	 */
	public final boolean isMcCalculator() {
		return isMcCalculator;
	}

	/**
	 * @param isMcCalculator
	 *            the isMcCalculator to set
	 */
	public final void setMcCalculator(boolean isMcCalculator) {
		this.isMcCalculator = isMcCalculator;
	}

	/**
	 * @return the isQRCode
	 */
	public final boolean isQRCode() {
		return isQRCode;
	}

	/**
	 * @param isQRCode
	 *            the isQRCode to set
	 */
	public final void setQRCode(boolean isQRCode) {
		this.isQRCode = isQRCode;
	}

	public void setOffline(boolean isOffline) {
		this.isOffline = isOffline;
	}

	public boolean isOffline() {
		return isOffline;
	}

	/**
	 * @return the isMap
	 */
	public final boolean isMap() {
		return isMap;
	}

	/**
	 * @param isMap the isMap to set
	 */
	public final void setMap(boolean isMap) {
		this.isMap = isMap;
	}

	public void setBluetooth(boolean bluetooth) {
		this.bluetooth = bluetooth;
	}

	public boolean isBluetooth() {
		return bluetooth;
	}

	public void setComment(boolean comment) {
		this.comment = comment;
	}

	public boolean isComment() {
		return comment;
	}
	
	

}
