// Stand-in for Google+'s share dialog builder (not served by any registry): the share screen is
// a plain ACTION_SEND intent carrying the text.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;

public class PlusShare {
	public static class Builder {
		private final Intent mIntent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity, PlusClient client) {
		}

		public Builder setType(String type) {
			mIntent.setType(type);
			return this;
		}

		public Builder setText(CharSequence text) {
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Intent getIntent() {
			return mIntent;
		}
	}
}
