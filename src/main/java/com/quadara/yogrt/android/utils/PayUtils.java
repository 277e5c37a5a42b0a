/*
 * Starts in-app payments through Google Play billing and through the LanreVan SMS, offline ATM and
 * cash-card flows, and keeps per-country price tables for SMS top-ups. Each LanreVan path first
 * sets reference info on Client and then runs Client.init. A payment call on the LanreVan
 * singleton follows only when init reports success. Results reach the caller through CallBackCode,
 * or through YogrtSdk.resultPay for ATM. The SMS and cash-card paths also pass checkPermissions
 * before init, and checkSMSCoins must run before the two table getters, which return null until it
 * has filled the static tables.
 */
package com.quadara.yogrt.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.quadara.yogrt.android.PayATMUIFragment;
import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.inapp.IabHelper;
import com.quadara.yogrt.android.utils.inapp.IabResult;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.lanrevan.data.PriceNode;
import com.lanrevan.interfaceClass.BlueInitCallback;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;
import com.dataeye.DCVirtualCurrency;

import java.util.ArrayList;
import java.util.List;

public class PayUtils {
	/**
	 * Current SMS price list, set only by checkSMSCoins and null until that has run.
	 */
	private static int[] SMS_COINS_LIST;
	/**
	 * Gold amounts for the current SMS prices. Each gold table has as many entries as its price
	 * table, so the two line up by index, e.g. IDR 5000 goes with 86 gold.
	 */
	private static int[] SMS_GOLDS_LIST;
	/**
	 * Last currency chosen by checkSMSCoins or getCurrencyType. An unknown county code leaves it
	 * unchanged, so it stays IDR until a known code is seen.
	 */
	private static String CURRENCY_TYPE = "IDR";
	private static final int[] SMS_COINS_LIST_IDR = { 5000, 10000, 20000, 25000, 50000, 100000, 200000 };
    public static final int[] SMS_GOLD_LIST_IDR = { 86, 171, 342, 428, 855, 1713, 3425 };

	private static final int[] SMS_COINS_LIST_THB = { 5, 9, 10, 15, 19, 20, 25, 29, 30, 35, 39, 49, 50, 59, 69, 79, 89, 99, 100, 149, 150,
			200, 250 };
	public static final int[] SMS_GOLD_LIST_THB = { 34, 61, 68, 102, 129, 135, 169, 196, 203, 237, 264, 331, 338, 399, 466, 534, 601, 669,
			675, 1006, 1013, 1350, 1688 };

	private static final int[] SMS_COINS_LIST_VND = { 5000, 10000, 15000, 20000, 30000, 50000 };
	public static final int[] SMS_GOLD_LIST_VND = { 50, 102, 152, 203, 304, 507 };
	
	/**
	 * UniPin prices and their gold amounts, paired by index, e.g. 20000 with 342.
	 */
	public static final int[] UNIPIN_COINS_LIST = { 20000, 50000, 100000, 200000, 500000 };
	public static final int[] UNIPIN_GOLD_LIST = { 342, 855, 1713, 3425, 8550 };
	
	
	/**
	 * Pay-type codes passed to YogrtSdk.resultPay; within this class only PAY_TYPE_ATM is sent.
	 */
	public static final int PAY_TYPE_PAY = 0;
	public static final int PAY_TYPE_GOOGLE = 1;
	public static final int PAY_TYPE_SMS = 2;
	public static final int PAY_TYPE_MOG = 3;
	public static final int PAY_TYPE_ATM = 4;
	
	/**
	 * Both permissions must be granted before any LanreVan SMS or cash-card flow starts (see
	 * clintInit).
	 */
	private static String[] mPermissions = new String[]{Manifest.permission.SEND_SMS,
		Manifest.permission.READ_PHONE_STATE};
	/**
	 * ATM payment-code dialog shared across payByATM calls. payByATM replaces it with the dialog
	 * it is given and creates a new one when that is null.
	 */
	private static PayATMUIFragment mDialog;

	/**
	 * Result of clintInit: success after LanreVan init returns 200, failure on missing
	 * permissions, on 404 or on an exception.
	 */
	public interface CallBack {
		public void success();
		public void failure();
	}
	
	/**
	 * Payment result. success carries the price string from LanreVan (null for Google) and the
	 * Google Purchase (null for LanreVan). failure carries a billing response or LanreVan code,
	 * with 700 standing for a permission or init failure.
	 */
	public interface CallBackCode {
		public void success(String price, Purchase purchase);
		public void failure(int code);
	}
	
	/**
	 * Below Android M permissions are granted at install, so the result is true. On M and later a
	 * null context gives false, and the first denied entry of mPermissions ends the loop with
	 * false.
	 */
	public static boolean checkPermissions(Context context){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			if (context != null){
				for (int i = 0; i < mPermissions.length; i++){
					int result = ContextCompat.checkSelfPermission(context, mPermissions[i]);
					Log.i("dai", mPermissions[i] + " result = " + result);
					if (PackageManager.PERMISSION_GRANTED != result){
						Log.i("dai", mPermissions[i] + " not allowed");
						return false;
					}
				}
				return true;
			}else{
				return false;
			}
		}else{
			return true;
		}
	}
	
	/**
	 * Returns only the denied permissions, in mPermissions order, ready for a runtime request.
	 * Null means there is nothing to ask for: all are granted, the context is null or the device
	 * is below M. E.g. with SEND_SMS granted and READ_PHONE_STATE denied it returns a one-element
	 * array.
	 */
	public static String[] getNotAllowedPermissions(Context context){
		if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			List<String> askPermission = new ArrayList<>();
			for (int i = 0; i < mPermissions.length; i++){
				int result = ContextCompat.checkSelfPermission(context, mPermissions[i]);
				if (PackageManager.PERMISSION_GRANTED != result){
					askPermission.add(mPermissions[i]);
				}
			}
			if (askPermission.size() > 0){
				return askPermission.toArray(new String[askPermission.size()]);
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Fails fast through callback.failure when permissions are missing. Otherwise LanreVan is
	 * initialised twice, and only the second init's result decides success.
	 */
	private static void clintInit(final Activity activity, final CallBack callback) {
		if (!checkPermissions(activity)){
			if (callback != null) {
				callback.failure();
			}
			return;
		}
		Client.init(activity, new BlueInitCallback() {
			@Override
			public void initComplete(String loginResult, String resultDesc) {
				Client.init(activity, new BlueInitCallback() {
					@Override
					public void initComplete(String loginResult, String resultDesc) {
						// Only codes 200 and 404 reach the callback. Any other code leaves result
						// null with no callback. A null loginResult throws in equals and lands in
						// the catch, which reports failure.
						String result = null;
						try {
							if (loginResult.equals("200")) {
								if (callback != null) {
									callback.success();
								}
								result = "User Login Success!";
							} else if (loginResult.equals("404")) {
								if (callback != null) {
									callback.failure();
								}
								result = "User Login Failed!";
							}
						} catch (Exception e) {
							if (callback != null) {
								callback.failure();
							}
							result = e.getMessage();
						}
						Log.i("dai", "----> " + result);
					}
				});
			}
		});
	}
	
	/**
	 * Runs a Google Play purchase and then consumes it so the product can be bought again; success
	 * is reported only after consumption succeeds. The activity must be a YogrtActivity whose
	 * mHelper drives billing. With no helper nothing starts and no callback fires.
	 */
	public static void payByGoogle(final Activity activity, String googleProductId, String googlePlayLoad, final CallBackCode callback) {
		try{
			if (((YogrtActivity)activity).mHelper != null){
				// A null developer payload is replaced by a fixed default string.
				if (googlePlayLoad == null){
					googlePlayLoad = "yogrtpayload";
				}
				final IabHelper iabHelper = ((YogrtActivity)activity).mHelper;
				// RC_REQUEST is the request code handed to the purchase flow; the activity's result
				// handling must forward it to the same IabHelper.
				iabHelper.launchPurchaseFlow(activity, googleProductId, YogrtActivity.RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
						Log.e("KOS", "Purchase finished: " + result + ", purchase: " + purchase);
		
						if (iabHelper == null) {
							if (callback != null) {
								callback.failure(result.getResponse());
							}
							return;
						}
		
						// A failed or cancelled purchase reports the billing response code and
						// skips consumption.
						if (result.isFailure()) {
							Log.i("IabPurchaseFinished:", "Error purchasing: " + result);
							if (callback != null) {
								callback.failure(result.getResponse());
							}
							return;
						}
						Log.e("KOS", "Purchase successful.");
						

						try {
							// Consumption is asynchronous. The purchase is stored through
							// Tools.setSPPurchase only on success, after the callback has run.
							iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
								public void onConsumeFinished(Purchase purchase, IabResult result) {
									Log.e("KOS", "Consumption finished. Purchase: " + purchase + ", result: " + result);
									if (result.isSuccess()) {
										Log.e("KOS", "Consumption successful. Provisioning.");
										if (callback != null) {
											callback.success(null, purchase);
										}
										if (activity != null){
											Tools.setSPPurchase(activity, purchase);
										}
									} else {
										Log.e("KOS", "Error while consuming:" + result);
										if (callback != null) {
											callback.failure(result.getResponse());
										}
									}
								}
							});
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}, googlePlayLoad);
			}
		} catch (IabHelper.IabAsyncInProgressException e) {
			Tools.showToast(activity, "Error launching purchase flow. Another async operation in progress.");
		} catch(IllegalStateException e){
			Tools.showToast(activity, R.string.google_play_service_notavailable);
		}
	}
	
	/**
	 * Starts an offline ATM payment in IDR and shows the issued payment code in a
	 * PayATMUIFragment. Outcomes go to YogrtSdk.resultPay under key rather than to a callback:
	 * success with 200, failure with LanreVan's code, or 700 when init fails.
	 */
	public static void payByATM(final DialogFragment dialog, final Activity context, final String transactionId, int appId,
								final int price, String productionName, final String key) {
		// A null product name is sent as an empty string.
		final String finalProductionName = productionName == null ? "" : productionName;
		Client.setRefInfo("en", "YOUR_LANREVAN_KEY",
				appId, "1000", new ArrayList<PriceNode>());
		
		Client.init(context, new BlueInitCallback() {
			
			@Override
			public void initComplete(String resultcode, String resultdesc) {
				
				mDialog= (PayATMUIFragment)dialog;
				if(resultcode.equals("200")){
					
					LanreVan lanreVan = LanreVan.getInstance();
					lanreVan.payByOffline(context, transactionId,
									YogrtSdk.getUserId() == null ? "" : YogrtSdk.getUserId(),
							"IDR", String.valueOf(price), finalProductionName, "atm", false,
							new IPayCallback() {


								@Override
								public String onPrepared() {
									return null;
								}

								@Override
								public void onFinished(BlueMessage blueMessage) {
									if (blueMessage == null)
										return;

									// Code 200 means paid. The dialog is closed if visible and the
									// result is reported with the price string from blueMessage,
									// which parseDouble must be able to read. DCVirtualCurrency
									// and AnalyticsUtils get the price originally requested.
									if (blueMessage.getCode() == 200) {

                                        if (mDialog != null && mDialog.isVisible())
                                            mDialog.dismissAllowingStateLoss();

                                        YogrtSdk.resultPay(key, null,
                                                blueMessage.getTransactionId(),
                                                Double.parseDouble(blueMessage.getPrice()),
                                                PAY_TYPE_ATM, true, 200);
                                        double currencyAmount = price;
                                        DCVirtualCurrency.paymentSuccess(
                                                transactionId,
                                                "ATMPay" + blueMessage.getPrice(),
                                                currencyAmount, "IDR", "ATMPay");
										AnalyticsUtils.adjustPurchaseEvent(blueMessage.getTransactionId(), "IDR", currencyAmount);
                                        Toast.makeText(
                                                context,
                                                "Recharge success",
                                                Toast.LENGTH_SHORT).show();
                                    } else if (blueMessage.getCode() == 201) {
                                        // Code 201 means a payment code was issued. The code is
                                        // shown with the price in the dialog, which is created and
                                        // attached to the activity's FragmentManager when none
                                        // exists, and no result is reported yet.
                                        if (mDialog == null) {
                                            mDialog = new PayATMUIFragment();
                                            FragmentManager fm = context.getFragmentManager();
                                            mDialog.show(fm,
                                                    blueMessage.getOfflinePaymentCode(),
                                                    blueMessage.getPrice());
                                        } else {
                                            mDialog.show(blueMessage.getOfflinePaymentCode(),
                                                    blueMessage.getPrice());
                                        }

                                    } else if (blueMessage.getCode() == 603) {

                                        // Code 603 closes the dialog, visible or not, and reports
                                        // failure with that code without showing a message.
                                        if (mDialog != null)
                                            mDialog.dismissAllowingStateLoss();

                                        YogrtSdk.resultPay(key, null,
                                                blueMessage.getTransactionId(),
                                                Double.parseDouble(blueMessage.getPrice()),
                                                PAY_TYPE_ATM, false, blueMessage.getCode());

                                    } else {

                                        // Any other code shows "Request failed" with the price in
                                        // the dialog and reports failure with that code.
                                        if (mDialog == null) {
                                            mDialog = new PayATMUIFragment();
                                            FragmentManager fm = context.getFragmentManager();
                                            mDialog.show(fm, "Request failed",
                                                    blueMessage.getPrice());
                                        } else {
                                            mDialog.show("Request failed",
                                                    blueMessage.getPrice());
                                        }

                                        YogrtSdk.resultPay(key, null,
                                                blueMessage.getTransactionId(),
                                                Double.parseDouble(blueMessage.getPrice()),
                                                PAY_TYPE_ATM, false, blueMessage.getCode());
                                    }
								}
							});
					
				}else{
					// Init did not return 200, so the dialog shows the failure with the requested
					// price and the transaction is reported as failed with code 700.
					if (mDialog == null) {
						mDialog = new PayATMUIFragment();
						FragmentManager fm = context.getFragmentManager();
						mDialog.show(fm, "Request failed", String.valueOf(price));
					} else {
						mDialog.show("Request failed", String.valueOf(price));
					}
					Log.e("yogrt", "initLanreVan: failed ");
					YogrtSdk.resultPay(key, null, transactionId,
							price, PAY_TYPE_ATM, false, 700);
					
				}
			}
		});
		
	}
	
	/**
	 * Permission and init failure both report 700. When the SMS flow finishes, the country code
	 * LanreVan detected is passed to YogrtSdk so the SMS price tables follow it.
	 */
	public static void payBySMS(final Activity activity, int appId, final String transactionId, final String currency, final int price,
			final int smsId, final String productionName, final boolean isShowDialog, final CallBackCode callback) {
		// setRefInfo comes before init in each LanreVan path here (ATM, SMS and cash card).
		Client.setRefInfo("en", "YOUR_LANREVAN_KEY",
				appId, "1000", new ArrayList<PriceNode>());
		
		clintInit(activity, new CallBack() {
			@Override
			public void success() {
				 LanreVan lanreVan = LanreVan.getInstance();
				 // Landscape mode is set on the shared LanreVan instance before each SMS or
				 // cash-card payment.
				 lanreVan.setLandscape(true);
				 lanreVan.payBySMSV2(activity, transactionId, currency, price + "", smsId, productionName, null, isShowDialog, new IPayCallback() {
				
					 @Override
					 public void onFinished(BlueMessage blueMessage) {
						 YogrtSdk.updateCountyCode(Client.CONTRY_CODE);
						 
						 Log.i("dai", "result_ok");
						 // Code 200 with a callback reports success and returns early. Any non-200
						 // code is logged and then reported through failure with that code.
						 if (blueMessage != null){
						 if (blueMessage.getCode() == 200) {
							 if (callback != null){
								 callback.success(blueMessage.getPrice(), null);
								 return;
							 }
			 		     } else {
			 		    	Log.i("dai", "pay failed");
			 		     }
					 } else {
						 Log.i("dai", "blueMessage == null");
					 }
							 if (callback != null){
							 callback.failure(blueMessage.getCode());
						 }
					 }
								 @Override
								 public String onPrepared() {
									 return null;
								 }
							 });

			}
			
			@Override
			public void failure() {
				if (callback != null){
					callback.failure(700);
				}
			}

		});
	}
	

	/**
	 * Pays with an indomog cash-card PIN through LanreVan after the same permission check and init
	 * as payBySMS. Results follow the same rules, including 700 for a permission or init failure.
	 */
	public static void payByMogPlay(final Activity activity, int appId, final String uid, final String transactionId, final  String productionName,
			final String pinCard, final CallBackCode callback) {
		Client.setRefInfo("en", "YOUR_LANREVAN_KEY",
				appId, "1000", new ArrayList<PriceNode>());
		
		clintInit(activity, new CallBack() {
			@Override
			public void success() {
				 LanreVan lanreVan = LanreVan.getInstance();
				 lanreVan.setLandscape(true);
				 lanreVan.payByCashcard(activity,uid, transactionId, productionName,
						 "indomog", pinCard, null, new IPayCallback() {
					@Override
					public void onFinished (BlueMessage blueMessage){
						Log.i("dai", "result_ok");
						  if (blueMessage != null){
							 // As in payBySMS, only code 200 leads to success; other codes fall
							 // through to failure with the message's code.
							 if (blueMessage.getCode() == 200) {
							   if (callback != null){
								   callback.success(blueMessage.getPrice(), null);
								   return;
							 }
						 } else {
							 Log.i("dai", "pay failed");
						 }
					  } else {
							 Log.i("dai", "blueMessage == null");
					 }
								 if (callback != null){
								 callback.failure(blueMessage.getCode());
							 }
				  	}
						@Override
						 public String onPrepared() {
							 return null;
						 }});
			}
			
			@Override
			public void failure() {
				if (callback != null){
					callback.failure(700);
				}
			}

		});
	}
	
	
	/**
	 * Picks the SMS price table, gold table and currency for the county code from YogrtSdk: 86 and
	 * 62 give IDR, 66 gives THB and 84 gives VND. Any other code loads the IDR tables, leaves
	 * CURRENCY_TYPE unchanged and returns false.
	 */
	public static boolean checkSMSCoins(double smsLeft) {
		final int countyCode = YogrtSdk.getCountyCode();
		switch(countyCode){
		case 86:
			SMS_COINS_LIST = SMS_COINS_LIST_IDR;
			SMS_GOLDS_LIST = SMS_GOLD_LIST_IDR;
			CURRENCY_TYPE = "IDR";
			break;
		case 62:
			SMS_COINS_LIST = SMS_COINS_LIST_IDR;
			SMS_GOLDS_LIST = SMS_GOLD_LIST_IDR;
			CURRENCY_TYPE = "IDR";
			break;
		case 66:
			SMS_COINS_LIST = SMS_COINS_LIST_THB;
			SMS_GOLDS_LIST = SMS_GOLD_LIST_THB;
			CURRENCY_TYPE = "THB";
			break;
		case 84:
			SMS_COINS_LIST = SMS_COINS_LIST_VND;
			SMS_GOLDS_LIST = SMS_GOLD_LIST_VND;
			CURRENCY_TYPE = "VND";
			break;
		default:
			SMS_COINS_LIST = SMS_COINS_LIST_IDR;
			SMS_GOLDS_LIST = SMS_GOLD_LIST_IDR;
			return false;
		}
		return true;
		
	}
	
	/**
	 * Maps the county code the same way as checkSMSCoins but sets no tables. An unknown code
	 * returns whichever currency was set last, IDR at start.
	 */
	public static String getCurrencyType() {
		final int countyCode = YogrtSdk.getCountyCode();
		switch(countyCode){
		case 86:
			CURRENCY_TYPE = "IDR";
			break;
		case 62:
			CURRENCY_TYPE = "IDR";
			break;
		case 66:
			CURRENCY_TYPE = "THB";
			break;
		case 84:
			CURRENCY_TYPE = "VND";
			break;
		}
		return CURRENCY_TYPE;
	}
	
	/**
	 * Returns the shared table array itself, so a caller's changes would alter it for later calls.
	 * It is null before checkSMSCoins has run.
	 */
	public static int[] getCurrencySMSlist(){
		return SMS_COINS_LIST;
	}
	
	public static int[] getCurrencySMSGoldlist(){
		return SMS_GOLDS_LIST;
	}
	
	/**
	 * UniPin is offered only for county codes 86 and 62.
	 */
	public static boolean checkUnipinCoins(double smsLeft){
		final int countyCode = YogrtSdk.getCountyCode();
		switch(countyCode){
		case 86:
			return true;
			
		case 62:
			return true;
		default:
			return false;
		}
	}
	
	
	
	
}
