// Stand-in for the Facebook SDK's login screen, shown only when a test has made logins fail
// (Session.setLoginFails): the user cancels it, so it finishes at once with RESULT_CANCELED.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
