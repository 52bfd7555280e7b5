package com.dalbelio.inappimpl.util;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IabException's response code, use getResult().getResponse().
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;


		IabResult mResult;

		public IabException(int response, String message) {
			this(new IabResult(response, message));
		}

		public IabException(int response, String message, Exception cause) {
			this(new IabResult(response, message), cause);
		}

		public IabException(IabResult r) {
			this(r, null);
		}

		/**
		 * Every other constructor ends here. The message comes from the result, so r must not be
		 * null.
		 */
		public IabException(IabResult r, Exception cause) {
			super(r.getMessage(), cause);
			mResult = r;
		}

		public IabResult getResult() {
			return mResult;
		}
	}
