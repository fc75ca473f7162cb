package com.milalia.eptt.core.transaction;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
  * A general class to handle HTTP transactions. It dispatches transactions,
  * and receives responses from the network. Response content is handed to
  * the derived class through onResponse().
  *
  */
public abstract class TransactionProcessor
{
	private EventQueue dispatcher = null;
	private Network network = null;
	private Util util = null;
	private VoicePrivacy voicePrivacy = null;
	
	/** The queue for the list of transactions to process */
	public Vector queue = new Vector(10, 1);
	/** The transaction that we are currently dealing with */
	protected Transaction currentTransaction = null;
	/** The currently open socket, if any */
	private Network.HttpSocket socket = null;
	/** holds the state of this Transaction Processor, see TransactionProcessorState */
	private int state = TransactionProcessorState.IDLE;
	/** listener object */
	private ProcessorListener listener = null;
	/** self registered socket listener */
	private SocketListener socketListener = new SocketListener();
	/** The Url to connect to */
	public String url = null;
	/** username to tag outgoing requests with */
	public String username = null;
	/** initial tag used in log messages */
	private String logTag = "TP";

	private BackoffTimer backoffTimer = new BackoffTimer();
	private static final int BACKOFF_START = 1000; // 1 second
	private static final int BACKOFF_MAX = 60000; // 60 seconds
	private int backoffDelay = BACKOFF_START;

	private int retryCount = 0;

	public TransactionProcessor(final EventQueue eventQueue, 
			final Network network, final Util util, final VoicePrivacy voicePrivacy) {
		this.dispatcher = eventQueue;
		this.network    = network;
		this.util     = util;
		this.voicePrivacy = voicePrivacy;
	}
	
	private void startBackoffTimer() {
		Debug.debug2(Debug.DEBUG, logTag, ": startBackoffTimer=", Integer.toString(backoffDelay));
		// Schedules the current delay, then doubles it for next time: 1000, 2000, 4000 … 32000,
		// then 64000 is capped to 60000 and every later wait is 60000 ms. cancelBackoffTimer
		// restores the 1000 ms start.
		util.scheduleTimer(backoffTimer, backoffDelay);
		backoffDelay <<= 1;
		// skip the value 240000 (240 seconds)
		if (240000 == backoffDelay) { backoffDelay <<= 1; }
		if (backoffDelay > BACKOFF_MAX) { backoffDelay = BACKOFF_MAX; }
	}

	/**
	  * Adds request at head of queue
	  *
	  * @param   req  form request object
	  */
	private void requeueFirst(final Transaction req)
	{
		// Puts a retried transaction ahead of newer ones so it is sent first.
		queue.add(0, req);
	}

	/*********************************************************************
	  * Entry point for transactions
	  *********************************************************************/

	public final void setListener(final ProcessorListener listener) { this.listener = listener; }

	/**
	  * Add a transaction to the processing queue and start processing if necessary
	  *
	  * @param  trans  Transaction to process
	  */
	public final void enqueue(final Transaction trans)
	{
		queue.addElement(trans);

		// kick ourselves when idle or backing off
		if (this.state == TransactionProcessorState.IDLE || this.state == TransactionProcessorState.BACKOFF) {
			Debug.debug1(Debug.DEBUG, logTag, ": kick transaction processor");
			this.cancelBackoffTimer();
			processTransactions();
		}
		else
			Debug.debug2(Debug.DEBUG, logTag, ": transaction processor is ", TransactionProcessorState.getName(this.state));
	}

	public final void setLogTag(final String tag) { this.logTag = tag; }

	/**
	  * submit(url)
	  *
	  * Submit a basic post transaction
	  *
	  * @param url -- url to submit
	  * @param queryString -- query parameters
	  */
	public final void submit(final String url, final Hashtable queryString)
	{
		submit(url, queryString, null);
	}

	protected final void submit(final String url, final Hashtable queryParams, final Hashtable postParams)
	{
		enqueue(new FormTransaction(url, queryParams, postParams));
	}

	protected final void submit(final String url, final Hashtable queryParams, final Hashtable postParams, final Hashtable headers)
	{
		enqueue(new FormTransaction(url, queryParams, postParams, headers));
	}

	protected final void submitNoRedirects(final String url, final Hashtable queryParams, final Hashtable postParams, final boolean followRedirects)
	{
		enqueue(new FormTransaction(url, queryParams, postParams, false));
	}

	protected abstract void onResponse(byte[] data);

	// returns processor details as name/value pairs for easy printing
	public String[][] describe() {
		String[][] info = new String[4][2];
		info[0][0] = "URL";
		info[0][1] = url;
		info[1][0] = "Username";
		info[1][1] = username;
		info[2][0] = "State";
		info[2][1] = TransactionProcessorState.getName(state);
		info[3][0] = "QueueSize";
		info[3][1] = Integer.toString(queue.size());
		return info;
	}

	/**
	  * Get the current state of the transaction processor
	  *
	  * @return  state of the transaction processor
	  * @see  TransactionProcessorState
	  * @see  TransactionProcessorState#getName
	  */
	public final int getState()
	{
		return state;
	}

	/**
	  * Set the transaction credentials
	  *
	  * @param  url URL of transaction server
	  * @param  username username to tag outgoing requests with
	  */
	public final void setCredentials(final String url, final String username)
	{
		this.url      = url;
		this.username = username;
	}

	/**
	  * Reset transaction processor
	  */
	public final void reset()
	{
		// Does not clear the queue, cancel the backoff timer or notify the listener. The next
		// processTransactions creates a new socket.
		if (this.socket != null) {
			this.socket.cancelTransaction();
			this.socket = null;
		}
		this.state = TransactionProcessorState.IDLE;
	}

	/*********************************************************************
	  * HTTP interface
	  *********************************************************************/

	/**
	 * Specify whether to retry if the first attempt fails.
	 *
	 * By default, the transaction will retry two times before backing off
	 * for later retries.
	 *
	 * @param autoRetry - true if we should retry on failure
	 */
	public final void setAutoRetry(final boolean autoRetry)
	{
		this.autoRetry = autoRetry;
	}

	/*
	  * Cancel the currently running transaction
	  *
	  * @return status  The status code returned from cancelling the transaction
	  */
	public final boolean cancelTransaction()
	{
		// Only a running transaction, or one with a pause pending, can be cancelled.
		if ((this.state == TransactionProcessorState.PROCESSING || this.state == TransactionProcessorState.PAUSE_PENDING) && this.socket != null)
			return this.socket.cancelTransaction();
		else {
			Debug.debug3(Debug.DEBUG, logTag, ": state=", this.state, " or null socket in cancel");
			return false;
		}
	}

	/**
	  * Pause processing of transactions
	  *
	  * A running transaction is allowed to finish; the pause takes effect
	  * the next time the queue is processed.
	  */
	public final void pause()
	{
		Debug.debug2(Debug.DEBUG, logTag, ": pause processing in state ", TransactionProcessorState.getName(this.state));
		// Idle or backing off becomes paused (2). Running becomes pause pending (3), which
		// processTransactions turns into paused once the current transaction completes. Other
		// states return without notifying. Requires setListener to have been called.
		if (this.state == TransactionProcessorState.IDLE) {
			this.state = TransactionProcessorState.PAUSED;
		}
		else if (this.state == TransactionProcessorState.PROCESSING) {
			this.state = TransactionProcessorState.PAUSE_PENDING;
		}
		else if (this.state == TransactionProcessorState.BACKOFF) {
			this.cancelBackoffTimer();
			this.state = TransactionProcessorState.PAUSED;
		}
		else {
			return;
		}
		listener.onStateChanged(this.state);
	}

	/**
	  * Resume processing of transactions after a pause
	  */
	public final void resume()
	{
		Debug.debug2(Debug.DEBUG, logTag, ": resume processing in state ", TransactionProcessorState.getName(this.state));
		// pause was still pending, just keep running
		if (this.state == TransactionProcessorState.PAUSE_PENDING) {
			this.state = TransactionProcessorState.PROCESSING;
			listener.onStateChanged(this.state);
			return;
		}
		// Any other state is logged but still resumed. With queued work the processor runs,
		// otherwise it goes idle.
		if (this.state != TransactionProcessorState.PAUSED && this.state != TransactionProcessorState.BACKOFF) {
			Debug.debug2(Debug.ERROR, logTag, ": Invalid state in resuming processing: ", TransactionProcessorState.getName(this.state));
		}
		if (queue.size() > 0) {
			if (this.state != TransactionProcessorState.PROCESSING) {
				this.state = TransactionProcessorState.PROCESSING;
				listener.onStateChanged(this.state);
			}
			processTransactions();
			return;
		}
		if (this.state != TransactionProcessorState.IDLE) {
			this.state = TransactionProcessorState.IDLE;
			listener.onStateChanged(this.state);
		}
	}

	/**
	  * Restart processing right away if the processor is backing off
	  */
	public final void kick()
	{
		if (this.state == TransactionProcessorState.BACKOFF) {
			Debug.debug1(Debug.DEBUG, logTag, ": kick transaction processor");
			this.cancelBackoffTimer();
			processTransactions();
		}
	}

	private boolean autoRetry = true;
	
	/** registered listener for socket callbacks */
	final class SocketListener implements Network.HttpSocket.Listener
	{
		private TransactionProcessor processor = TransactionProcessor.this;

		/**
		 * Receives response data.
		 *
		 * @param data contains the response data
		 */
		@Override
		public final void dataInd(final byte[] data)
		{
			// Socket callbacks are not handled here. They are queued as events so that response
			// and error handling run from the event queue.
			processor.dispatcher.enqueue(processor.new ResponseTask(data));
		}

		/**
		 * Receives any error conditions caught by lower layers.
		 *
		 * @param error the error condition
		 */
		@Override
		public final void error(final int error, final int code, final String title)
		{
			processor.dispatcher.enqueue(processor.new ErrorTask(error, code, title));
		}
	}

	/** inner class for event queue response processing, see onResponse */
	final class ResponseTask extends EventQueue.QueuedEvent
	{
		private TransactionProcessor processor = TransactionProcessor.this;

		private byte[] data = null;
		
		public ResponseTask(final byte[] data)
		{
			this.data = data;
		}

		@Override
		public final void process()
		{
			// A response with no current transaction is reported as error 2, and processing still
			// continues with the next one.
			if (null == processor.currentTransaction)
				processor.listener.onError(2, "currentTransaction null");
			else
				processor.currentTransaction.onResponse(data);				
			// A received response ends the failure streak, so the retry count and backoff delay go
			// back to their starting values before the next transaction.
			processor.retryCount = 0;
			processor.cancelBackoffTimer();					
			processor.processTransactions();
		}
	}
	
	/** inner class for event queue error processing, see onError */
	final class ErrorTask extends EventQueue.QueuedEvent
	{
		private TransactionProcessor processor = TransactionProcessor.this;

		private int error = 0;

		private String extra = null;

		public ErrorTask(final int error, final int code, final String extra)
		{
			this.error = error;
			this.extra = extra;
		}

		@Override
		public final void process()
		{
			Debug.debug4(Debug.ERROR, processor.logTag, ": error=", this.error, ", extra=", this.extra);

			// Socket errors map to listener types: 1 and 4 give 4, 3 gives 7, 2 gives 6. Any other
			// error is retried, or with autoRetry off is reported as 3 for error 0 and as 2
			// otherwise. The non-retry paths drop the transaction and move on to the next.
			switch(this.error) {
			case Network.HttpSocket.Listener.Error.ERROR_SECURITY_VIOLATION:
			case Network.HttpSocket.Listener.Error.ERROR_HTTP_RETURN_CODE:
				processor.listener.onError(4, this.extra);
				processor.currentTransaction = null;
				processor.processTransactions();
				break;

			case Network.HttpSocket.Listener.Error.ERROR_NO_DATA:
			case Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED:
				{
					switch (this.error) {
					case Network.HttpSocket.Listener.Error.ERROR_TRANSACTION_CANCELED:
						processor.listener.onError(7, this.extra);
						break;
					case Network.HttpSocket.Listener.Error.ERROR_NO_DATA:
						processor.listener.onError(6, this.extra);
						break;
					default:
						// shouldn't get here
					}
					processor.currentTransaction = null;
					processor.processTransactions();
				}
				break;

			default:
				{
					if (!processor.autoRetry) {
						if (Network.HttpSocket.Listener.Error.ERROR_SOCKET_CLOSED == this.error) {
							processor.listener.onError(3, this.extra);
						}
						else {
							processor.listener.onError(2, this.extra);
						}
						processor.currentTransaction = null;
						processor.processTransactions();
					}
					else {
						// backoff behavior.  if the connection fails 3 times
						// in a row without any data being received, back off and
						// wait increasingly longer periods of time before retrying
						processor.requeueFirst(processor.currentTransaction);
						// The failed transaction was put back at the head above, so queue order is
						// kept. State is left as it was here, whereas a start failure in
						// processTransactions moves to state 4.
						processor.currentTransaction = null;
						retryCount++;
						// The first two consecutive failures retry after a fixed 2000 ms, and from
						// the third on the growing delay applies. retryCount is reset only when a
						// response arrives.
						if (retryCount <= 2) {
							Debug.debug1(Debug.DEBUG, processor.logTag, ": Start backoff timer (auto retry)");
							util.scheduleTimer(backoffTimer, 2000);
						} else {
							startBackoffTimer();
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	  * Process all the pending transactions
	  *
	  * This method will process all the pending Transactions. It
	  * will continue to process until either the queue is exhausted OR
	  * until a state change is detected. If the processor is paused this
	  * method will return immediately.
	  */
	public final void processTransactions()
	{
		Debug.debug2(Debug.WARN, logTag, ": ProcessTransactions: ", TransactionProcessorState.getName(state));

		// a pending pause takes effect now
		if (this.state == TransactionProcessorState.PAUSE_PENDING) {
			this.state = TransactionProcessorState.PAUSED;			
			listener.onStateChanged(this.state);
			return;
		}
		if (this.state == TransactionProcessorState.PAUSED) { // nothing to do when paused
			return;
		}

		// might already have an open socket (retry)
		if (null == this.socket) {
			this.socket = network.createHttpSocket();
			if (null == this.socket) {
				listener.onError(3, "Could not get HTTP socket");
				// change state only if not already idle.
				// leave cached for later.
				if (this.state != TransactionProcessorState.IDLE) {
					this.state = TransactionProcessorState.IDLE;
					listener.onStateChanged(this.state);
				}
				return;
			}
			this.socket.registerListener(this.socketListener);
		}
		// The socket is kept across transactions and retries, and reset runs before each new
		// request is built on it.
		this.socket.reset();
		Transaction tx = null;
		try {
			// firstElement throws on an empty Vector. That case is caught and handled as an empty
			// queue below.
			tx = (Transaction)this.queue.firstElement();
			this.queue.removeElement(tx);
		}
		catch (Exception e) {
			// queue is empty
		}
		if (null == tx) {
			if (this.state != TransactionProcessorState.IDLE) {
				this.state = TransactionProcessorState.IDLE;
				listener.onStateChanged(this.state);
			}
			return;
		}

		if (this.state != TransactionProcessorState.PROCESSING) {
			this.state = TransactionProcessorState.PROCESSING;
			listener.onStateChanged(this.state);
		}

		this.currentTransaction = tx;

		// generate raw transaction from form data
		int ret = this.currentTransaction.buildRequest(this.socket);
		if (ret < 0) {
			Debug.debug2(Debug.ERROR, logTag, ": Failed to setup transaction, ret=", ret);
			// A negative build result becomes a positive listener error type, e.g. -2 gives 2, -4
			// gives 4 and -5 gives 5. The transaction is dropped and the next one is tried by
			// recursion, one stack frame per failed build.
			listener.onError(-ret, null);
			this.currentTransaction = null;
			processTransactions();
			return;
		}

		// build the transaction described by this transaction object and send data
		boolean success = this.socket.startTransaction();
		if (!success) {
			Debug.debug1(Debug.ERROR, logTag, ": Failed to start transaction");						
			if (!autoRetry) {
				listener.onError(3, null);
				this.currentTransaction = null;
				processTransactions();
				return;
			}
			else {
				// backoff behavior.  if the connection fails 3 times
				// in a row without any data being received, back off and
				// wait increasingly longer periods of time before retrying
				this.requeueFirst(this.currentTransaction);
				retryCount++;
				if (retryCount <= 2) {
					Debug.debug1(Debug.DEBUG, logTag, ": Start backoff timer (auto retry)");
					util.scheduleTimer(backoffTimer, 2000);
					// Returns while state stays 1, so enqueue does not restart the processor
					// during this 2000 ms wait.
					return;
				} else {
					startBackoffTimer();
					// Only this start-failure path enters state 4, which enqueue and kick treat as
					// backing off.
					this.state = TransactionProcessorState.BACKOFF;
				}				
			}
		}
		else if (this.state == TransactionProcessorState.PROCESSING) return;
		else this.state = TransactionProcessorState.PROCESSING;
		
		// Reached only from the backoff branch, because state is set to 1 before building and a
		// successful start returns just above.
		listener.onStateChanged(this.state);
	}
	
	/**
	  * Interface for notification of state changes and errors of the
	  * transaction processor
	  */
	public interface ProcessorListener
	{
		/**
		  * Called when a transaction processor changes state
		  *
		  * This can be a result of processing or you can make calls to the
		  * transaction processor that will result in a state change. You can
		  * fetch the current state back from the Transaction Processor
		  *
		  * @param  state The new state, see TransactionProcessorState for possibilities
		  * @see TransactionProcessorState
		  */
		void onStateChanged(int state);

		/**
		  * Error occured during processing
		  *
		  * The designation of error types is arbitrary. Derived class may
		  * create their own enumeration of the error types used.
		  *
		  * @param  type Type of the error
		  * @param  extra Extra data
		  */
		void onError(int type, String extra);

		/**
		 * Determines if this processor should sign its form transactions.
		 * @return true if form transactions must be signed
		 */
		boolean requiresSigning();
		
		String getPassword();

	} // end interface

	/** base class for queued network requests */
	public abstract class Transaction
	{

		private TransactionProcessor processor = TransactionProcessor.this;

		/** Extra headers to set, optional */
		protected Hashtable headers = null;

		/** post data parameters to include */
		protected Hashtable postParams = null;

		/** URL to process */
		protected String url = null;
		
		/**
		  * Construct a transaction object with a URL
		  *
		  * @param  url the URL of this transaction
		  */
		public Transaction(final String url, final Hashtable postParams)
		{
			// A null url takes the processor's URL at construction time, so a later setCredentials
			// does not change transactions already queued.
			if (null == url) this.url = processor.url;
			else             this.url = url;
			this.postParams = postParams;
		}

		public Transaction(final String url, final Hashtable postParams, final Hashtable headers)
		{
			this(url, postParams);
			this.headers = headers;
		}

		public abstract int buildRequest(final Network.HttpSocket socket);

		public final String getUrl() { return url; }

		public final void addPostParam(final String param, final String value)
		{
			if (null != this.postParams) {
				try {
					// Hashtable rejects null keys and values with NullPointerException, and that
					// case is only logged. Without a postParams table the call does nothing.
					this.postParams.put(param, value);
				}
				catch (NullPointerException npe) {
					Debug.debug4(Debug.DEBUG, processor.logTag, ": Fail Transaction.add: ", param, ":", value);
				}
			}
		}

		/**
		  * Call back for queued transaction to handle response data
		  *
		  * The specifics of this call back are up to the particular Transaction
		  * Processor and Transaction derived class.
		  *
		  * @param  data Response data
		  */
		public abstract void onResponse(byte[] data);
	}

	public class FormTransaction extends Transaction
	{
		private TransactionProcessor processor = TransactionProcessor.this;

		/** default constructed signals follow redirects */
		private boolean followRedirects = true;

		/** query (url) parameters to include */
		private Hashtable queryParams = null;

		/** rawBody is used if post params are null and you just want to send raw string as body */
		private byte[] rawBody = null;

		/**
		  * Construct a transaction object with a URL
		  *
		  * @param  url the URL of this transaction
		  */
		public FormTransaction(final String url, final Hashtable queryParams, final Hashtable postParams)
		{
			super(url, postParams);
			this.queryParams = queryParams;
		}

		public FormTransaction(final String url, final Hashtable queryParams, final Hashtable postParams, final Hashtable headers)
		{
			super(url, postParams, headers);
			this.queryParams = queryParams;
		}

		public FormTransaction(final String url, final Hashtable queryParams, final Hashtable postParams, final boolean followRedirects)
		{
			super(url, postParams);
			this.queryParams = queryParams;
			this.followRedirects = followRedirects;
		}

		public FormTransaction(final String url, final Hashtable query, final byte[] rawBody)
		{
			super(url, null);
			this.queryParams = query;
			this.rawBody = rawBody;
		}

		@Override
		public final int buildRequest(final Network.HttpSocket socket)
		{
			// append query to url
			String q = this.getUrl();
			String eq = this.getUrl();
			if (null != this.queryParams && !this.queryParams.isEmpty()) {

				Enumeration e = queryParams.keys();
				boolean first = true;

				String entry = null;
				String key = null;
				String value = null;

				while (e.hasMoreElements()) {

					key = (String) e.nextElement();
					value = (String) queryParams.get(key);

					if (first) {
						eq += "?";
						q += "?";
						first = false;
					} else {
						eq += "&";
						q += "&";
					}

					entry = key + "=" + value;

					q += entry;
					eq += socket.urlEncodePart(key) + "=" + socket.urlEncodePart(value);
				}
			}

			Debug.debug2(Debug.WARN, processor.logTag, ": doTransaction: ", eq);

			// quick sanity check
			if ((null == socket) || (!socket.setUrl(eq))) {
				return -2;
			}

			if (!socket.setRequestMethod(Network.HttpSocket.RequestMethod.POST)) {
				return -2;
			}

			// make sure we're in automatic redirection mode unless otherwise directed
			if (!followRedirects) {
				socket.setFollowRedirects(followRedirects);
			}

			// add all the headers to the HTTP request
			java.util.Enumeration e = null;
			String key = null, value = null;
			boolean contentTypeSet = false;
			if (null != headers) {
				e = headers.keys();
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					value = (String) headers.get(key);
					// The match is case-sensitive, so only the exact key "Content-Type" suppresses
					// the default.
					if (key.equals("Content-Type")) {
						contentTypeSet = true;
					}
					socket.setProperty(key, value);
				}
			}
			if (!contentTypeSet) {
				Debug.debug1(Debug.DEBUG, processor.logTag, ": set default content type");
				socket.setProperty("Content-Type", "application/x-www-form-urlencoded");
			}

			// do we need to sign this transaction
			if (processor.listener.requiresSigning()) {

				// These are output buffers filled by the signing call: a 4-byte nonce and a
				// 48-byte HMAC, both sent as hex.
				byte[] nonce = new byte[4];
				byte[] hmac = new byte[48];

				// create a text representation of the transaction to sign,
				// the url with its query when there are no post parameters
				String body = q;
				// key value pairs of body data
				if (null != postParams && !postParams.isEmpty()) {
					// The signed body joins pairs with no separator. For example,
					// {"a":"1","b":"2"} gives "a=1b=2" or "b=2a=1" in Hashtable order, and the
					// same pairs are added as post data in that order.
					body = "";
					e = postParams.keys();
					while (e.hasMoreElements()) {
						key = (String) e.nextElement();
						value = (String) this.postParams.get(key);
						body += key + "=" + value;
						socket.addPostData(key, value);
					}
				}

				// sign the transaction
				Debug.debug2(Debug.DEBUG, processor.logTag, ": sign body: ", body);
				try {
					processor.voicePrivacy.signListManagementTransaction(body, nonce, hmac);
				} 
				catch (KeyInvalidException ex) {
					Debug.debug1(Debug.ERROR, processor.logTag, ": Could not sign transaction");
					return -5;
				}

				// attach the AUTH, USERNAME, NONCE, and HMAC parameters
				socket.addPostData("AUTH", "VP");
				socket.addPostData("UserLogin", processor.username);
				socket.addPostData("Nonce", Helpers.toHexString(nonce));
				key = "HMAC";
				value = Helpers.toHexString(hmac);
				// now set post data with signed transaction
				socket.addPostData(key, value);
			}
			else {

				// check if we were provided with raw post data
				if (null != this.rawBody) {
					// Raw data replaces the post parameters and returns before any AUTH, UserLogin
					// or UserPwd parameters are added. The signing branch does not use rawBody.
					socket.setPostData(this.rawBody);
					return 0;
				}

				// not signing and no raw data provided, just use post parameters
				if (null != postParams && !postParams.isEmpty()) {
					e = postParams.keys();
					while(e.hasMoreElements()) {
						key = (String)e.nextElement();
						value = (String)postParams.get(key);
						socket.addPostData(key, value);
					}
				}

				// add username and password to auth if we have them
				if (null != processor.username) {
					socket.addPostData("AUTH", "NOVP");
					socket.addPostData("UserLogin", processor.username);

					// check if we have a password
					key = "UserPwd";
					value = processor.listener.getPassword();
					// Without a password only AUTH and UserLogin are sent. Without a username, no
					// auth parameters are sent at all.
					if (null == value) {
						return 0;
					}
					socket.addPostData(key, value);
				}
			}

			return 0;
		}

		/**
		  * Hands the body of the HTTP response to the processor's onResponse()
		  *
		  * @param  body The body of the HTTP response
		  */
		@Override
		public final void onResponse(byte[] body)
		{
			processor.onResponse(body);
		}
	}

	/**
	  * All encrypted transactions
	  *
	  */
	public final class EncryptedTransaction extends Transaction
	{
		private TransactionProcessor processor = TransactionProcessor.this;
		private int sequence = -1;
		private String body;

		/**
		  * Construct a transaction object for the processor's URL
		  *
		  * @param  message the body of this transaction
		  */
		public EncryptedTransaction(final String message)
		{
			// The null URL selects the processor's URL when the transaction is created.
			super(null, new Hashtable());
			this.body = message;
		}

		@Override
		public final int buildRequest(final Network.HttpSocket socket)
		{
			// quick sanity check
			Debug.debug2(Debug.WARN, processor.logTag, ": doTransaction: url=", this.url);
			if ((null == socket) || (!socket.setUrl(this.url))) {
				return -2;
			}

			// make sure this is a POST request
			if (!socket.setRequestMethod(Network.HttpSocket.RequestMethod.POST)) {
				return -2;
			}

			// add all the headers to the HTTP request
			java.util.Enumeration e = null;
			String key = null, value = null;
			boolean contentTypeSet = false;
			if (null != this.headers) {
				e = this.headers.keys();
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					value = (String) this.headers.get(key);
					if (key.equals("Content-Type")) {
						contentTypeSet = true;
					}
					socket.setProperty(key, value);
				}
			}
			if (!contentTypeSet) {
				Debug.debug1(Debug.DEBUG, processor.logTag, ": set default content type");
				socket.setProperty("Content-Type", "application/eschat-client-webservice-v2");
			}

			Debug.debug2(Debug.DEBUG, processor.logTag, ": body=", body);

			// sign the transaction
			byte[] hmac = new byte[48];
			try {
				processor.voicePrivacy.signTransaction(body, hmac);
			} 
			catch (KeyInvalidException ex) {
				Debug.debug1(Debug.ERROR, processor.logTag, ": Could not sign transaction");
				return -5;
			}

			// build the text
			String text = "HMAC=" + Helpers.toHexString(hmac) + "\r\n";
			text += body;

			// pad the text
			int rem = 16 - text.getBytes().length % 16;
			if (rem == 16) rem = 0;
			String pad = "";
			for (int i = 0; i < rem; ++i) { pad += "0"; }
			text += pad;

			// encrypt
			byte[] plain = text.getBytes();
			try {
				// The returned sequence is kept for decrypting this transaction's response. plain
				// is copied into the post data only after this call returns.
				sequence = processor.voicePrivacy.encryptTransaction(plain);
			} 
			catch (KeyInvalidException ex) {
				Debug.debug1(Debug.ERROR, processor.logTag, ": Could not encrypt transaction");
				return -4;
			}

			// setup the headers
			UUID TID = UUID.randomUUID();
			// The plaintext header lines come directly before the encrypted bytes, with no blank
			// line between them. TID is generated on every build, so a retried transaction is sent
			// with a new TID.
			String headers = "USERNAME=" + processor.username + "\r\n" +
					"TID=" + TID.toString() + "\r\n" +
					"SEQUENCE=" + Helpers.toFixedHexString(sequence) + "\r\n";
			Debug.debug2(Debug.DEBUG, processor.logTag, ": header: ", headers);
			byte[] headerBytes = headers.getBytes();
			int headerLength = headerBytes.length;
			byte[] postData = new byte[headerLength + plain.length];
			for (int i = 0; i < headerBytes.length; ++i) {
				postData[i] = headerBytes[i];
			}
			for (int i = 0; i < plain.length; ++i) {
				postData[headerLength + i] = plain[i];
			}

			// set the post data
			socket.setPostData(postData);

			return 0;
		}

		/**
		  * Set extra headers to be set for this transaction
		  *
		  * @param  headers Extra properties defined
		  */
		public final void setHeaders(final Hashtable headers)
		{
			this.headers = headers;
		}

		/**
		  * Decrypts and verifies the response, then hands the json data to
		  * the processor's onResponse(). Reports error 4 to the listener
		  * if the response could not be decrypted or verified.
		  *
		  * @param  message The encrypted body of the HTTP response
		  */
		@Override
		public final void onResponse(byte[] message)
		{
			boolean success = false;
			try {
				if (processor.voicePrivacy.decryptTransaction(sequence, message)) {
					String body = new String(message, "UTF-8");
					if (body.startsWith("HMAC=0x")) {
						int index = body.indexOf('\r');
						// The 7 characters of "HMAC=0x" plus 96 hex digits for the 48-byte HMAC
						// put the '\r' at index 103. The response fails if it sits anywhere else.
						final int hmacLength = 103; // HMAC=0x + 48 bytes as hex string
						if (index == hmacLength) {
							String signature = body.substring(7, index);
							Debug.debug2(Debug.DEBUG, processor.logTag, ": hmac        : ", signature);
							byte[] hmac = Helpers.toBytes(signature);
							int end = body.lastIndexOf('}');
							if (end > 0) {
								// Starts after the CRLF and ends at the last '}', which leaves out
								// the '0' padding added before encryption. For example,
								// "HMAC=0x…\r\n{"a":1}000" yields {"a":1}.
								String response = body.substring(index + 2, end + 1);
								Debug.debug2(Debug.DEBUG, processor.logTag, ": response: ", response);
								if (processor.voicePrivacy.verifyTransaction(response, hmac)) {
									success = true;
									processor.onResponse(response.getBytes());
								}
								else {
									Debug.debug2(Debug.ERROR, processor.logTag, ": failed to verify transaction: seq=", this.sequence);	
								}
							}
							else {
								Debug.debug2(Debug.ERROR, processor.logTag, ": could not find end of json data in message: seq=", this.sequence);	
							}
						}
						else {
							Debug.debug2(Debug.ERROR, processor.logTag, ": could not find end of HMAC in message: seq=", this.sequence);	
						}
					}
					else {
						Debug.debug2(Debug.ERROR, processor.logTag, ": could not find HMAC in message: seq=", this.sequence);	
					}
				}
				else {
					Debug.debug2(Debug.ERROR, processor.logTag, ": failed to decrypt transaction: seq=", this.sequence);	
				}
			}
			catch (Exception e) {
				Debug.exception(e);
			}
			finally {
				// Every failure path reports error 4 exactly once, including an exception from
				// decryption or parsing. The processor's onResponse runs only after the HMAC
				// verifies.
				if (!success) {
					processor.listener.onError(4, null);
				}
			}
		}
	}

	final class BackoffTimer extends Util.Timer
	{
		private TransactionProcessor processor = TransactionProcessor.this;

		public BackoffTimer()
		{
			name = "TpBackoffTimer";
		}

		@Override
		public final void expired()
		{
			Debug.debug1(Debug.DEBUG, processor.logTag, ": backoff timer expired");
			// Resumes with the transaction requeued at the head. The processor may be in state 4
			// or still in state 1 here.
			processor.processTransactions();
		}
	}

	public final void cancelBackoffTimer()
	{
		Debug.debug1(Debug.DEBUG, this.logTag, ": cancelBackoffTimer");
		// Resets the delay even when no timer is pending.
		backoffDelay = BACKOFF_START;
		util.cancelTimer(backoffTimer);
	}
}
