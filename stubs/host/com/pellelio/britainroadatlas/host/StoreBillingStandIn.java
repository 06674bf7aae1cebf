// Stand-in for the store's billing service: registers StoreBillingService with Robolectric for the
// intent BillingHelper binds, and ends a buy flow the way the store's buy screen does when the user
// leaves it without buying.
package com.pellelio.britainroadatlas.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.shadows.ShadowActivity;

public final class StoreBillingStandIn {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";
	static final int RESULT_USER_CANCELED = 1;

	private StoreBillingStandIn() {
	}

	/** Binds the unpaid stand-in for the billing intent and returns it. */
	public static StoreBillingService install(Application application) {
		StoreBillingService service = new StoreBillingService(application);
		install(application, service);
		return service;
	}

	/** Binds the given service for the billing intent. */
	public static void install(Application application, IBinder service) {
		Intent bind = new Intent(BIND_ACTION);
		bind.setPackage(STORE_PACKAGE);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService"), service);
	}

	/**
	 * Closes the buy screen the activity last opened without a purchase: the activity gets RESULT_CANCELED
	 * with the response "user cancelled". Returns false when no buy screen was opened.
	 */
	public static boolean endBuyFlow(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
		if (request == null) {
			return false;
		}
		Intent data = new Intent();
		data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
		shadow.callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, data);
		return true;
	}
}
