// Stand-in for the Facebook SDK's login screen, started for a result when a session opens with no
// token. The local user signs in at once (RESULT_OK with a generated token); only when a test has
// made logins fail (Session.setLoginFails) does the user cancel it (RESULT_CANCELED).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Session.loginFails()) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(Session.EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""))
					.putExtra(Session.EXTRA_USER, Session.LOCAL_USER_ID));
		}
		finish();
	}
}
