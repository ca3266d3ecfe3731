/*
 * Listens for Amazon in-app purchasing callbacks and hands each response to its own AsyncTask, so
 * the work runs in the background and any follow-up runs on the UI thread. A user data response
 * sets the current user and marketplace on the shared bfgPurchase instance, and then asks for the
 * user's full purchase history. Purchase and purchase-update responses are checked against that
 * current user before they are forwarded to bfgPurchaseAmazon. Purchase updates arrive in batches
 * and are followed up until the store reports no more. Entitled and consumable receipts are
 * reported fulfilled to PurchasingService.
 */
package com.telvator.bfglib.bfgpurchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class bfgPurchasingObserver implements PurchasingListener
{
	private static final String TAG = "bfgPurchasingObserver";
	private final Activity mActivity;
	/**
	 * Request ids of purchase-update requests. The set is synchronized because the response tasks
	 * use it from background threads. An id is removed when its response arrives for the current
	 * user.
	 */
	private Set<String> mUnfiltertedPurchaseUpdateRequests;

	public bfgPurchasingObserver(final Activity activity)
	{
		this.mActivity = activity;
		this.mUnfiltertedPurchaseUpdateRequests = Collections.<String>synchronizedSet(new HashSet<String>());
	}

	/**
	 * Invoked with the response to a user data request. The response is
	 * processed in the background.
	 */
	@Override
	public void onUserDataResponse(final UserDataResponse response)
	{
		// doInBackground handles the response away from the listener's thread, and onPostExecute
		// then runs on the UI thread.
		new UserDataResponseAsyncTask().execute(response);
	}

	/**
	 * Invoked once a product data request is completed.
	 * The response contains the request id, request status, a set of
	 * unavailable SKUs (if there were any), and a set of product data (if there was any).
	 */
	@Override
	public void onProductDataResponse(final ProductDataResponse response)
	{
		new ProductDataAsyncTask().execute(response);
	}

	/**
	 * Invoked with the response to a purchase request. The response is
	 * processed in the background.
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse response)
	{
		new PurchaseAsyncTask().execute(response);
	}

	/**
	 * Invoked once the call from initiatePurchaseUpdatesRequest is completed.
	 * On a successful response, a response object is passed which contains the
	 * request id, request status, purchase receipts, and the Amazon user.
	 *
	 */
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response)
	{
		new PurchaseUpdatesAsyncTask().execute(response);
	}

	/**
	 * Opens a private preferences file named after the current user's id string, so each Amazon
	 * user gets a separate store. The file changes whenever the current user is replaced.
	 */
	private SharedPreferences getSharedPreferencesForCurrentUser()
	{
		bfgPurchase purchaseInstance = bfgPurchase.sharedInstance();
		String currentUser = purchaseInstance.getCurrentUser();
		return mActivity.getSharedPreferences(currentUser, Context.MODE_PRIVATE);
	}

	@SuppressLint("CommitPrefEdits")
	private SharedPreferences.Editor getSharedPreferencesEditor()
	{
		return getSharedPreferencesForCurrentUser().edit();
	}

	/**
	 * With reset true, the store sends the purchase history from the beginning; with false, it
	 * continues from the last batch. The result arrives later in onPurchaseUpdatesResponse.
	 */
	public void initiatePurchaseUpdatesRequest(boolean reset)
	{
		PurchasingService.getPurchaseUpdates(reset).toString();
	}

	///Private classes


	private class UserDataResponseAsyncTask extends AsyncTask<UserDataResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(final UserDataResponse... args)
		{
			// Each task is executed with exactly one response, so only args[0] is read.
			final UserDataResponse response = args[0];

			if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
			{
				final UserData userData = response.getUserData();

				bfgPurchase purchaseInstance = bfgPurchase.sharedInstance();
				// This string becomes the current user id that the later purchase responses are
				// compared against, and it also names the preferences file.
				purchaseInstance.setCurrentUser(userData.toString());
				purchaseInstance.setCurrentUserMarketplace(userData.getMarketplace());

				return true;
			}
			else
			{
				bfgLog.e(TAG, "onGetUserIdResponse: Unable to get user ID.");
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);

			if (success)
			{
				// Once the user is known, the whole purchase history is requested from the start
				// so the updates task can process this user's receipts.
				initiatePurchaseUpdatesRequest(true);
			}
		}
	}

	private class ProductDataAsyncTask extends AsyncTask<ProductDataResponse, Void, Void>
	{
		@Override
		protected Void doInBackground(final ProductDataResponse... args)
		{
			final ProductDataResponse response = args[0];

			switch (response.getRequestStatus()) {
				case NOT_SUPPORTED:
					// Log unavailable SKU's for debug messaging purposes
					for (final String badSku : response.getUnavailableSkus())
					{
						bfgLog.v(TAG, "Unavailable SKU:" + badSku);
					}

				case SUCCESSFUL:
					final Map<String, Product> products = response.getProductData();

					for (final String key : products.keySet())
					{
						final Product product = products.get(key);

						((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onProductInfoRetrieved(product);

						bfgLog.v(TAG, String.format(
								"Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
								product.getTitle(),
								product.getProductType(),
								product.getSku(),
								product.getPrice(),
								product.getDescription()));
					}
					break;

				default:
					break;
			}

			return null;
		}
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(final PurchaseResponse... args)
		{
			Boolean successfulPurchase = false;

			final PurchaseResponse response = args[0];
			final String currentUserId = bfgPurchase.sharedInstance().getCurrentUser();

			// Without user data the purchase can't be tied to anyone, so the result is false and
			// nothing is forwarded.
			if (response.getUserData() == null) {
				successfulPurchase = false;
				bfgLog.d(TAG, "No user currently logged into the Amazon client.");
			}
			else {
				final String purchaseUserId = response.getUserData().toString();

				// A purchase made by a different Amazon user switches the current user and
				// restarts purchase updates from the beginning for that user. This happens before
				// the response is forwarded, so the forwarding code already sees the new user.
				if (!purchaseUserId.equals(currentUserId))
				{
					final bfgPurchase purchaseInstance = bfgPurchase.sharedInstance();
					purchaseInstance.setCurrentUser(response.getUserData().toString());
					initiatePurchaseUpdatesRequest(true);
				}

				((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseTaskComplete(response);

				switch (response.getRequestStatus()) {
					case SUCCESSFUL:
						successfulPurchase = true;
						printReceipt(response.getReceipt());
						// A new purchase is reported fulfilled right away using its receipt id.
						// ALREADY_PURCHASED also counts as success but sends no fulfillment.
						PurchasingService.notifyFulfillment(response.getReceipt().getReceiptId(), FulfillmentResult.FULFILLED);
						break;
					case ALREADY_PURCHASED:
						successfulPurchase = true;
						break;
					case NOT_SUPPORTED:
					case FAILED:
					case INVALID_SKU:
						successfulPurchase = false;
						break;
					default:
						successfulPurchase = false;
				}
			}

			return successfulPurchase;
		}

		@Override
		protected void onPostExecute(Boolean successfulPurchase)
		{
			super.onPostExecute(successfulPurchase);
		}
	}

	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(final PurchaseUpdatesResponse... args)
		{
			Boolean successfulPurchaseUpdate = false;

			final PurchaseUpdatesResponse response = args[0];
			final String currentUserId = bfgPurchase.sharedInstance().getCurrentUser();

			if (response.getUserData() == null) {
				successfulPurchaseUpdate = false;
				bfgLog.d(TAG, "No user currently logged into the Amazon client.");
			}
			else {
				final String purchaseUserId = response.getUserData().toString();

				// Updates for a different user are ignored
				if (purchaseUserId.equals(currentUserId))
				{
					// Only a response for the current user clears its request id from the tracked
					// set.
					final String requestId = response.getRequestId().toString();

					if (mUnfiltertedPurchaseUpdateRequests.contains(requestId))
					{
						mUnfiltertedPurchaseUpdateRequests.remove(requestId);
					}

					((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseUpdatesTaskComplete(response);
					switch (response.getRequestStatus()) {
						case SUCCESSFUL:
							successfulPurchaseUpdate = true;
							for (final Receipt receipt : response.getReceipts()) {

								// Entitled and consumable receipts are reported fulfilled.
								// Subscription receipts get no fulfillment call, but every receipt
								// is printed.
								switch (receipt.getProductType()) {
									case ENTITLED:
										PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
										break;
									case CONSUMABLE:
										PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
										break;
									case SUBSCRIPTION:
										break;
								}
								printReceipt(receipt);

							}

							// While hasMore is true, another request with reset false fetches the
							// next batch, and only the final batch triggers
							// onPurchaseUpdatesLastBatchProcessed. For example, a history in three
							// batches makes two follow-up requests and one last-batch callback.
							if (response.hasMore()) {
								initiatePurchaseUpdatesRequest(false);
							}
							else
							{
								((bfgPurchaseAmazon) bfgPurchase.sharedInstance()).onPurchaseUpdatesLastBatchProcessed();
							}

							break;
						case NOT_SUPPORTED:
						case FAILED:
							successfulPurchaseUpdate = false;
						default:
							successfulPurchaseUpdate = false;
							break;
					}
				}

			}
			// A response for a user other than the current one returns false without being
			// forwarded.
			return successfulPurchaseUpdate;
		}

		@Override
		protected void onPostExecute(Boolean successfulPurchaseUpdate)
		{
			super.onPostExecute(successfulPurchaseUpdate);
		}
	}

	private void printReceipt(final Receipt receipt)
	{
	}
}
