package com.quatelin.mdcclient.lib.tasks.requests;

/**
 * Interface to provide callbacks to interested parties upon the receipt of a
 * response
 */
public interface ResponseListener 
 { 
 		/**
 		 * Called after the handler, and only when a response was found.
 		 */
 		public void onResponseReceived();
 }
