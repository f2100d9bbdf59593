/*
 * Wraps one ProgressDialog, created lazily against the Context given to the constructor and then
 * reused by every start, show, hide and stop call.
 */
package com.dalnoza.bhinstitute.mobxz.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * This is a custom class to handle ActivityIndicators (Progress Dialog) in no UI class.
 */
public class ActivityIndicator {
	
	// Progress Dialog
	private ProgressDialog progressDialog = null;
	private Context context = null;	
	private String message="Loading...";
	
	/**
	 * Constructor for ActivityIndicator
	 * 
	 * @param context
	 */
	public ActivityIndicator(Context context){
		
		this.context = context;
	}

	
	public void startIndicator(View progressBarView, String title, String message){
		
		if(progressDialog == null) {
			
			// Shows at once as indeterminate and not cancelable; title and message are applied
			// only here, so later start calls keep the first ones.
			progressDialog = ProgressDialog.show(this.context,title, message,true,false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			
			if(progressBarView != null) {
				progressDialog.setView(progressBarView);
			}
			
			
		}
		
		// Reshows a dialog that was hidden or dismissed earlier.
		if(!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	
	public void startIndicator(String title, String message) {
		
		startIndicator(null,title,message);
	}

	
	public void startIndicator() {
		
		startIndicator("", this.message);
	}
	
	public void stopIndicator(){
		
		if(progressDialog!=null && progressDialog.isShowing()){
			
			progressDialog.dismiss();
		}
	}
	
	public void hideIndicator(){
		
		if(progressDialog!=null && progressDialog.isShowing()){
			
			progressDialog.hide();
		}
	}
	
	
	public void showIndicator(){
		
		if(progressDialog!=null){
			progressDialog.show();
		}
		else if(progressDialog==null){
			
			// With no dialog yet, this starts one with an empty title and the stored message,
			// which setMessage changes beforehand.
			startIndicator();
		}
	}
	
	public void setMessage(String message){
		this.message=message;
	}
}
