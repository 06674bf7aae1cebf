package com.pellelio.britainroadatlas.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;

/**
 * Binds the store's in-app billing service (API version 3) and keeps the state of one purchase flow at a
 * time. The activity runs the steps of each flow itself; a purchase counts only once its signature is
 * verified against the app's key.
 */
public class BillingHelper {

	/** Told whether setup worked; a failed setup leaves billing off. */
	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own codes
	public static final int HELPER_ERROR_BASE = -1000;
	public static final int HELPER_REMOTE_EXCEPTION = -1001;
	public static final int HELPER_BAD_RESPONSE = -1002;
	public static final int HELPER_VERIFICATION_FAILED = -1003;
	public static final int HELPER_USER_CANCELLED = -1005;
	public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int HELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String STORE_PACKAGE = "com.android.vending";

	private static final String[] RESPONSE_DESCRIPTIONS = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
			+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
	private static final String[] HELPER_DESCRIPTIONS = ("0:OK/-1001:Remote exception during initialization/"
			+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
			+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
			+ "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available").split("/");

	public boolean debugLog = false;
	String debugTag = "BillingHelper";

	public boolean setupDone = false;
	public boolean subscriptionsSupported = false;

	private boolean asyncInProgress = false;
	private String asyncOperation = "";

	public Context context;
	public IInAppBillingService service;
	public ServiceConnection serviceConnection;

	/** The request code of the purchase flow in progress, matched in handleActivityResult. */
	public int requestCode;
	public String purchasingItemType;
	public PurchaseFinishedListener purchaseListener;

	/** The app's public key (base64), which purchase signatures are checked against. */
	final String signatureBase64;

	public BillingHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
		logDebug("Billing helper created.");
	}

	/**
	 * Binds the store's billing service and checks that it supports in-app items; the listener hears the
	 * outcome once.
	 */
	public void startSetup(final SetupFinishedListener listener) {
		if (setupDone) {
			throw new IllegalStateException("Billing helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				logDebug("Billing service connected.");
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				String packageName = context.getPackageName();
				try {
					logDebug("Checking for in-app billing 3 support.");
					int response = service.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						subscriptionsSupported = false;
						listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
						return;
					}
					logDebug("In-app billing version 3 supported for " + packageName);
					response = service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
					subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
					logDebug("Subscriptions " + (subscriptionsSupported ? "" : "NOT ") + "available.");
					setupDone = true;
				} catch (RemoteException e) {
					e.printStackTrace();
					listener.onSetupFinished(new BillingResult(HELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(STORE_PACKAGE);
		if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			// nothing was bound, so there is nothing to unbind later
			serviceConnection = null;
			listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Throws unless the helper holds a set-up billing service: before setup has finished, or once the
	 * activity has disposed of it (setupDone cleared, service dropped), no billing operation may start.
	 */
	public void checkNotDisposed(String operation) {
		if (!setupDone || service == null) {
			logError("Illegal state for operation (" + operation + "): billing helper is not set up or was disposed of.");
			throw new IllegalStateException("Billing helper is not set up or was disposed of. Can't perform operation: "
					+ operation);
		}
	}

	/** Marks the start of an asynchronous operation; only one may run at a time. */
	public void flagStartAsync(String operation) {
		synchronized (this) {
			if (asyncInProgress) {
				throw new IllegalStateException("Can't start async operation (" + operation
						+ ") because another async operation (" + asyncOperation + ") is in progress.");
			}
			asyncOperation = operation;
			asyncInProgress = true;
		}
		logDebug("Starting async operation: " + operation);
	}

	public void flagEndAsync() {
		synchronized (this) {
			logDebug("Ending async operation: " + asyncOperation);
			asyncOperation = "";
			asyncInProgress = false;
		}
	}

	/**
	 * Ends the purchase flow whose result this is: returns false when the request code is not the flow's,
	 * otherwise tells the purchase listener the outcome and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode) {
			return false;
		}
		checkNotDisposed("handleActivityResult");
		flagEndAsync();

		if (data == null) {
			logError("Null data in billing activity result.");
			notifyPurchase(new BillingResult(HELPER_BAD_RESPONSE, "Null data in billing result"), null);
			return true;
		}

		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			logDebug("Successful result code from purchase activity.");
			if (purchaseData == null || dataSignature == null) {
				logError("Either purchase data or data signature is null.");
				notifyPurchase(new BillingResult(HELPER_UNKNOWN_ERROR,
						"Billing returned null purchase data or data signature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(purchasingItemType, purchaseData);
			} catch (IOException e) {
				logError("Failed to parse purchase data.");
				e.printStackTrace();
				notifyPurchase(new BillingResult(HELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!Security.verifyPurchase(signatureBase64, purchaseData, dataSignature)) {
				logError("Purchase signature verification FAILED for sku " + purchase.sku);
				notifyPurchase(new BillingResult(HELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.sku), purchase);
				return true;
			}
			logDebug("Purchase signature successfully verified.");
			notifyPurchase(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
			notifyPurchase(new BillingResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
			notifyPurchase(new BillingResult(HELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			logError("Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			notifyPurchase(new BillingResult(HELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	private void notifyPurchase(BillingResult result, Purchase purchase) {
		if (purchaseListener != null) {
			purchaseListener.onPurchaseFinished(result, purchase);
		}
	}

	/** The response code in a service answer; a missing one counts as OK. */
	public int getResponseCodeFromBundle(Bundle bundle) {
		return responseCode(bundle.get(RESPONSE_CODE));
	}

	int getResponseCodeFromIntent(Intent intent) {
		return responseCode(intent.getExtras() == null ? null : intent.getExtras().get(RESPONSE_CODE));
	}

	private int responseCode(Object value) {
		if (value == null) {
			logDebug("Response code is null, assuming OK.");
			return BILLING_RESPONSE_RESULT_OK;
		}
		if (value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof Long) {
			return (int) ((Long) value).longValue();
		}
		logError("Unexpected type for response code: " + value.getClass().getName());
		throw new RuntimeException("Unexpected type for response code: " + value.getClass().getName());
	}

	/** A readable description of a store or helper response code. */
	public static String getResponseDesc(int code) {
		String[] table = code <= HELPER_ERROR_BASE ? HELPER_DESCRIPTIONS : RESPONSE_DESCRIPTIONS;
		for (String entry : table) {
			if (entry.startsWith(code + ":")) {
				return entry;
			}
		}
		return code + ":Unknown" + (code <= HELPER_ERROR_BASE ? " billing helper error" : "");
	}

	public void logDebug(String message) {
		if (debugLog) {
			Log.d(debugTag, message);
		}
	}

	public void logError(String message) {
		Log.e(debugTag, "In-app billing error: " + message);
	}
}
