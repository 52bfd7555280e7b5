// Stand-in for Google Play services' sign-in screen, opened when a sign-in fails: the user
// cancels it, so it finishes at once with RESULT_CANCELED.
package com.google.android.gms.common;

import android.app.Activity;
import android.os.Bundle;

public class ResolutionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
