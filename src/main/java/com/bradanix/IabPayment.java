/*
 * Runs one Google Play in-app purchase and reports the outcome to the caller's PaymentListener.
 * payWithProductID creates an instance and calls startPayment. That method sets up billing and
 * queries the inventory. A purchase the user already owns is resubmitted at once. Otherwise
 * getOrderID asks the pay server for an order ID on a worker thread, and perperPay launches the
 * purchase flow with that ID as the developer payload. submit posts the signed receipt to the
 * server, finishPay consumes the purchase, and invoke delivers success or cancel on the UI thread;
 * the host activity must forward onActivityResult here so the helper sees the purchase result.
 */
package com.bradanix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.bradanix.billing.IabHelper;
import com.bradanix.billing.IabResult;
import com.bradanix.billing.Inventory;
import com.bradanix.billing.Purchase;
import com.bradanix.billing.SkuDetails;
import com.bradanix.xdsdk.CometOptions;
import com.bradanix.xdsdk.CometUtility;
import com.bradanix.xdsdk.Constants;
import com.bradanix.xdsdk.HttpHelper;
import com.bradanix.xdsdk.ThirdParty;
import com.bradanix.xdsdk.XDHelper;
import com.bradanix.xdsdk.utils.LogUtil;
import com.bradanix.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IabPayment {

	private String mSvrID;
	private String mProductID;
	private int mLevel;
	private String mMark;
	private GameCaffSDK.PaymentListener mListener;
	/**
	 * Every constructor overwrites this, so it points at the newest payment. invoke clears it once
	 * a result is delivered, and finalize clears it only if it still refers to this object.
	 */
	private static IabPayment ourInstance = null;
	private SkuDetails mDetails;
	private Inventory mInventory;

	public static IabPayment getInstance() {
		return ourInstance;
	}

	@Override
	protected void finalize() {
		if (ourInstance == this) ourInstance = null;
	}

	/**
	 * Only builds the helper with the public key from CometUtility; billing setup waits until
	 * startPayment.
	 */
	public IabPayment(Activity activity) {
		ourInstance = this;
		mSetupDone = false;
		mOrderID = "";
		String base64EncodedPublicKey = CometUtility.getIABPubkey(activity);
		mIabHelper = new IabHelper(activity, base64EncodedPublicKey);
		mIabHelper.enableDebugLogging(true, "SDK:Iap:");
		mActivity = activity;
	}

	/**
	 * The fields are filled before startPayment because every asynchronous callback below reads
	 * them.
	 */
	public static void payWithProductID(Activity activity, String productID, String svrID, String mark, int level, GameCaffSDK.PaymentListener listener) {
		IabPayment inst = new IabPayment(activity);
		inst.mListener = listener;
		inst.mSvrID = svrID;
		inst.mProductID = productID;
		inst.mLevel = level;
		inst.mMark = mark;

		inst.startPayment();
	}

	private String mOrderID;
	private IabHelper mIabHelper;
	private boolean mSetupDone;
	private Activity mActivity;
	private Purchase mPurchase;

	/**
	 * Network work runs on a new thread. The sign is md5(md5(APPKEY + time) + APPID + svrID + UID
	 * + productID + "1" + mark), with time in seconds and 1 matching the fixed quantity in the
	 * body. With time 100 and APPKEY k, the inner hash is md5("k100").
	 */
	public void getOrderID() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				long time = System.currentTimeMillis() / 1000;
				LogUtil.d("SDK", String.valueOf(time));
				LogUtil.d("SDK", SP.getString(mActivity, Constants.APPID, "") + mSvrID + SP.getInt(mActivity, Constants.UID, 0) + mProductID + 1 + mMark);
				String sign = CometUtility.md5(CometUtility.md5(SP.getString(mActivity, Constants.APPKEY, "") + time) + SP.getString(mActivity, Constants.APPID, "") + mSvrID + SP.getInt(mActivity, Constants.UID, 0) + mProductID + 1 + mMark);
				String p = String.format(CometOptions.lang, "appid=%s&svrid=%s&pid=%s&uid=%d&uname=%s&quantity=1&device_id=%s&adid=%s&platform=google&mark=%s&l=%s&time=%d&sign=%s",
						SP.getString(mActivity, Constants.APPID, ""), CometUtility.urlencode(mSvrID), CometUtility.urlencode(mProductID), SP.getInt(mActivity, Constants.UID, 0), CometUtility.urlencode(SP.getString(mActivity, Constants.USERNAME, "")),
						CometUtility.urlencode(SP.getString(mActivity, Constants.DEVICEID, "")), CometUtility.urlencode(SP.getString(mActivity, Constants.ADVERTISING_ID, "")), CometUtility.urlencode(mMark), SP.getString(mActivity, Constants.LANGUAGE, ""), time, sign);
				String url = String.format("http://%s/gate.php?mod=api&opt=getorder", CometOptions.getPayHost(mActivity));
				JSONObject result = HttpHelper.post(url, p, mActivity);
				LogUtil.d("SDK", String.format("%s&%s\r\n%s", url, p, result.toString()));
				// A missing or empty ret, or one that fails to parse, leaves retCode 0, and the
				// response is then judged only by whether it holds an order_id.
				int retCode = 0;
				if (result.has("ret")) {
					try {
						if (!result.getString("ret").isEmpty())
							retCode = result.getInt("ret");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				String msg = "";
				// A nonzero ret shows the server msg, which is empty when absent, and ends as a
				// cancel.
				if (retCode != 0) {
					if (result.has("msg"))
						try {
							msg = result.getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					XDHelper.showToast(mActivity, msg);
					invoke(false);
					return;
				}
				if (result.has("data"))
					try {
						if (result.getJSONObject("data").has("order_id"))
							mOrderID = result.getJSONObject("data").getString("order_id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				// The constructor sets mOrderID to "", so a response without data.order_id stops
				// here.
				if (mOrderID.isEmpty()) {
					XDHelper.showToast(mActivity, "Invalid order ID.");
					invoke(false);
					return;
				}

				// Runs on this worker thread, not the UI thread.
				perperPay();
			}
		};
		thread.start();
	}

	/**
	 * Returns whether the helper consumed this result; results with other request codes pass
	 * through untouched.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses request code 0 and passes mOrderID as the payload; submit later reads it back from the
	 * purchase.
	 */
	public void perperPay() {
		try {
			mIabHelper.launchPurchaseFlow(mActivity, mProductID, 0, new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					Log.d("SDK", String.format("Purchase finished: [%d]%s , purchase: %s", result.getResponse(), result, purchase));
					// A -1005 response ends as a cancel with no toast. Other failures show code
					// 02, except for product "android.test.purchased", which goes on to submit; if
					// that purchase is null, submit fails with 08.
					if (result.isFailure()) {
						// 嘗試重複(-1005)購買
						// 其它原因不送消耗
						if (result.getResponse() == -1005) {
							invoke(false);
							return;
						} else if (!mProductID.equals("android.test.purchased")) {
							showFail("02");
							invoke(false);
							return;
						}
					}
					submit(purchase);
				}
			}, mOrderID);
		} catch (IllegalStateException error) {
			// Only a retry toast is shown here, and the listener is not called on this path.
			XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "MSG_PAYMENT_RETRY", "string")));
		}
	}

	public void startPayment() {
		// A second call is ignored, so setup runs at most once per instance.
		if (mSetupDone) return;
		mSetupDone = true;
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					Log.d("SDK", "Problem setting up in-app billing: " + result);
					showFail("01");
					invoke(false);
					return;
				} else {
					// 查詢購買紀錄（如果有，則提醒用戶先進行耗用）
					Log.d("SDK", "Setup successful. Querying inventory.");
					List<String> skulist = new ArrayList<>();
					skulist.add(mProductID);
					try {
						mIabHelper.queryInventoryAsync(true, skulist, new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								if (result.isFailure()) {
									Log.d("SDK", "Query inventory failed: " + result);
									showFail("04");
									invoke(false);
									return;
								}
								mInventory = inv;
								Log.d("SDK", "Query inventory success.");
								// Any owned SKU that has a purchase is submitted instead of a new
								// order, even if it differs from mProductID.
								if (!inv.getAllOwnedSkus().isEmpty()) {
									for (String sku : inv.getAllOwnedSkus()) {
										Purchase p = inv.getPurchase(sku);
										if (p != null) {
											Log.d("SDK", "Show Repayment message.");
											mActivity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
												}
											});
											mDetails = mInventory.getSkuDetails(mProductID);
											submit(p);
											return;
										}
									}
								}
								// No details for mProductID means the store does not list it, so
								// the payment fails with code 10 before any order is requested.
								mDetails = mInventory.getSkuDetails(mProductID);
								if (mDetails == null) {
									Log.d("SDK", "mDetails is null");
									showFail("10");
									invoke(false);
									return;
								}
								Log.d("SDK", "Getting Order ID.");
								getOrderID();
							}
						});
					} catch (IllegalStateException ex) {
						showFail("07");
						invoke(false);
						return;
					}
				}
			}
		});
	}

	/**
	 * Failure codes: 01 setup, 02 purchase, 04 inventory query, 06 receipt JSON, 07 query start,
	 * 08 null purchase, 10 no SKU details.
	 */
	private void showFail(String code) {
		XDHelper.showToast(mActivity, String.format("[%s]in-app billing failed.", code));
	}

	/**
	 * The receipt is a JSON object holding the purchase's original JSON and its signature.
	 * mOrderID is replaced with the payload, so a resubmitted older purchase uses its own order.
	 */
	private void submit(Purchase purchase) {
		if (purchase == null) {
			showFail("08");
			invoke(false);
			return;
		}

		String receipt = "";

		mPurchase = purchase;
		try {
			JSONObject p = new JSONObject();
			p.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
			p.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
			receipt = p.toString();
			mOrderID = purchase.getDeveloperPayload();
		} catch (JSONException e) {
			e.printStackTrace();
			showFail("06");
			invoke(false);
			return;
		}
		final String receipt_ = receipt;
		Thread thread = new Thread() {
			@Override
			public void run() {
				long time = System.currentTimeMillis() / 1000;
				// The sign is md5(md5(APPKEY + time) + receipt + orderID + token). The receipt is
				// URL-encoded only in the body, not in the sign, and the order ID and token are
				// sent as they are.
				String k = CometUtility.md5(CometUtility.md5(SP.getString(mActivity, Constants.APPKEY, "") + time) + receipt_ + mOrderID + mPurchase.getToken());
				String p = String.format(CometOptions.lang, "orderid=%s&receipt=%s&tid=%s&time=%d&sign=%s&l=%s", mOrderID, CometUtility.urlencode(receipt_), mPurchase.getToken(), time, k, SP.getString(mActivity, Constants.LANGUAGE, ""));
				String url = String.format("http://%s/gate.php?mod=api&opt=submit", CometOptions.getPayHost(mActivity));
				JSONObject result = HttpHelper.post(url, p, mActivity);
				LogUtil.d("SDK", String.format("%s&%s\r\n%s", url, p, result.toString()));
				int retCode = 0;
				if (result.has("ret")) {
					try {
						if (!result.getString("ret").isEmpty()) {
							retCode = result.getInt("ret");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				String msg = "";
				if (result.has("msg"))
					try {
						msg = result.getString("msg");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				// A nonzero ret shows msg and cancels. A zero ret shows msg only when it is
				// non-empty.
				if (retCode != 0) {
					XDHelper.showToast(mActivity, msg);
					invoke(false);
					return;
				} else {
					if (!msg.isEmpty())
						XDHelper.showToast(mActivity, msg);
				}

				// price stays "ok" when data has no price, and finishPay then skips ThirdParty. If
				// price is present but currency is missing, price keeps the server value and
				// currency stays "".
				String price = "ok";
				String currency = "";
				if (result.has("data"))
					try {
						if (result.getJSONObject("data").has("price")) {
							price = result.getJSONObject("data").getString("price");
							currency = result.getJSONObject("data").getString("currency");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				String finalPrice = price;
				String finalCurrency = currency;
				// finishPay starts the consume on the UI thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishPay(finalPrice, finalCurrency);
					}
				});
			}
		};
		thread.start();
	}

	/**
	 * An empty price from the server cancels without consuming. The consume runs asynchronously,
	 * and invoke(true) does not wait for its result.
	 */
	public void finishPay(String price, String currency) {
		if (price.equals("")) {
			invoke(false);
			return;
		}
		// Consume
		mIabHelper.consumeAsync(mPurchase, new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.d("SDK", "Consumption finished. Purchase: " + purchase + ", result: " + result);
			}
		});
		invoke(true);
		// A price that does not parse as a float is only logged, because the listener has already
		// been told the payment succeeded.
		if (!price.equals("ok")) {
			Log.d("SDK", "ThirdParty.paymentSuccess");
			try {
				ThirdParty.paymentSuccess(mActivity, mProductID, Float.parseFloat(price), mOrderID, currency);
			}catch (NumberFormatException e){
				Log.e("SDK", e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Posted to the UI thread. On the owned-purchase path, mDetails passed to onPayment can be
	 * null when the store has no details for mProductID.
	 */
	private void invoke(final boolean success) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ourInstance = null;
				if (success) mListener.onPayment(mDetails);
				else mListener.onCancel();
			}
		});
	}

}
