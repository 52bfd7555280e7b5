// Stand-in for the Play Store's purchase screen. It answers at once: cancelled by default, or
// the purchase when a test has called BillingService.setPaying(true).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BillingService service = BillingService.get();
		Intent data = service.answerPurchase(getIntent().getStringExtra(BillingService.EXTRA_SKU),
				getIntent().getStringExtra(BillingService.EXTRA_PACKAGE));
		setResult(service.isPaying() ? RESULT_OK : RESULT_CANCELED, data);
		finish();
	}
}
