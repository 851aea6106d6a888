/*
 * Sells a monthly subscription through IabHelper and reports the outcome to the app's web service.
 * onCreate starts helper setup asynchronously, and until it succeeds doPurchase only shows the
 * failure toast and checkPurchase does nothing. doPurchase queries the inventory first: an
 * existing subscription in state 0 goes straight to the server update, otherwise a purchase flow
 * starts whose result returns through onActivityResult into mPurchaseFinishedListener.
 * checkPurchase reports a cancellation when the inventory lacks that subscription.
 */
package com.ralvetec.comicsfix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.ralvetec.billing.util.IabHelper;
import com.ralvetec.billing.util.IabResult;
import com.ralvetec.billing.util.Inventory;
import com.ralvetec.billing.util.Purchase;
import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.utils.FsLog;

import java.util.ArrayList;

import org.json.JSONObject;

public class BillingActivity extends AnalyticsActivity
{
	/**
	 * Request code given to launchPurchaseFlow; the helper matches results against it in
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 10001;
	static final String SKU_MONTH_SUBSCRIPTION = "unlimited899";
	static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Static, so it is shared across instances and a new dialog replaces any one still showing.
	 */
	private static AlertDialog subscriptionAlertDialog;
	private IabHelper iabhelper;
	/**
	 * Set only by the setup callback; both inventory queries are guarded by it.
	 */
	private boolean isActive = false;

	IabHelper.QueryInventoryFinishedListener doPurchaseInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{		
		@Override
		public void onQueryInventoryFinished(IabResult res, Inventory inv)
		{
			FsLog.logFile("--- doPurchaseInventoryListener res: " + res);
			if (res.isFailure()) 
			{
				onPurchaseFail();
				return;
			}

			Purchase subscription = inv.getPurchase(SKU_MONTH_SUBSCRIPTION);
			FsLog.logFile("--- doPurchaseInventoryListener subscription: " + subscription);

			// already subscribed: just sync with the server, otherwise start the purchase flow
			if (subscription != null && subscription.getPurchaseState() == 0) 
			{
				onPurchaseOk();
			} 
			else
			{
				iabhelper.launchPurchaseFlow(BillingActivity.this, SKU_MONTH_SUBSCRIPTION, "subs", RC_REQUEST, mPurchaseFinishedListener, "");
			}				
		}
	};

	IabHelper.QueryInventoryFinishedListener doCheckInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{		
		@Override
		public void onQueryInventoryFinished(IabResult res, Inventory inv)
		{					
			FsLog.logFile("--- doCheckInventoryListener res: " + res);
			// A failed query is ignored, so no cancellation is sent when the inventory cannot be
			// read.
			if (res.isFailure()) return;

			Purchase subscription = inv.getPurchase(SKU_MONTH_SUBSCRIPTION);
			FsLog.logFile("--- doCheckInventoryListener subscription: " + subscription);

			if (subscription == null || subscription.getPurchaseState() != 0)
			{
				// Reports a cancellation when no subscription is recorded or its state is not 0.
				requestServerUpdate("cancel$SERVER_SECRET");
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()        
	{
		@Override
		public void onIabPurchaseFinished(IabResult res, Purchase purchase)
		{
			FsLog.logFile("--- onIabPurchaseFinished res: " + res);
			FsLog.logFile("--- onIabPurchaseFinished purchase: " + purchase);
			if (res.isFailure())
			{
				onPurchaseFail();
			} 
			else if (purchase.getSku().equals(SKU_MONTH_SUBSCRIPTION))
			{
				// A successful result for any other SKU is ignored.
				onPurchaseOk();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		iabhelper = new IabHelper(this, base64EncodedPublicKey);
		iabhelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult res)
			{
				// Setup runs asynchronously; isActive stays false until this callback fires.
				isActive = res.isSuccess();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results the helper does not claim reach the superclass.
		if (iabhelper != null && !iabhelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (iabhelper != null)
		{
			// Disposal errors are swallowed so teardown completes, and nulling the helper makes
			// onActivityResult skip it afterwards.
			try { iabhelper.dispose(); } catch (Exception e) {}			
			iabhelper = null;
		}
	}

	public void showPurchaseDialog()
	{
		showPurchaseDialog(true);
	}
	
	public void showPurchaseDialog(boolean withCancel)
	{
		if (subscriptionAlertDialog != null && subscriptionAlertDialog.isShowing())
		{
			subscriptionAlertDialog.dismiss();			
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(BillingActivity.this);								
		builder.setMessage(R.string.signup_purchase_msg);
		
		builder.setPositiveButton(R.string.signup_purchase_btn, new DialogInterface.OnClickListener()
		{	
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				doPurchase();		
			}
		});
		
		// a non-cancelable dialog gets a button that closes the activity instead
		if (!withCancel)
		{
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{					
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					finish();									
				}
			});
			
			// Back key and outside touches cannot close it, so the user must purchase or leave the
			// activity.
			builder.setCancelable(false);
		}

		subscriptionAlertDialog = builder.show();
	}

	public void doPurchase()
	{
		// Both successful setup and subscription support are required; otherwise the user only
		// sees the failure toast.
		if (isActive && iabhelper.subscriptionsSupported())
		{
			iabhelper.queryInventoryAsync(doPurchaseInventoryListener);
		} 
		else
		{
			onPurchaseFail();
		}	
	}

	public void checkPurchase()
	{
		if (isActive)
		{
			iabhelper.queryInventoryAsync(doCheckInventoryListener);
		}	
	}

	private void onPurchaseFail()
	{
		Toast.makeText(BillingActivity.this, R.string.billing_fail, Toast.LENGTH_LONG).show();
	}

	private void onPurchaseOk()
	{
		FsLog.log("--- onPurchaseOk ");
		// Both success paths end here, whether the subscription already existed or was just
		// bought.
		requestServerUpdate("paid$SERVER_SECRET");
	}

	private void requestServerUpdate(String membership)
	{
		JSONObject uInfo = GlobalData.getUserInfo(this);
		// Without stored user info there is no email to identify the account, so no update is
		// sent.
		if (uInfo != null)
		{
			String email = uInfo.optString("mail");

			ArrayList<DataGate.Param> params = new ArrayList<DataGate.Param>();
			params.add(new DataGate.Param("email", email));
			params.add(new DataGate.Param("membership", membership));

			// The callback is empty, so the server reply has no effect on this screen.
			DataGateAsyncTask updTask = new DataGateAsyncTask("webservice_update_user.php", params, new DataGateAsyncTask.DataGateCallback()
			{				
				@Override
				public void onDataLoad(String serviceName, JSONObject result)
				{				
				}
			});

			updTask.execute();
		}
	}
}
