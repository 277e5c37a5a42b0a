/*
 * A payment screen that takes an amount and product keys from its arguments or saved state and
 * lets the user pay by SMS, by card number (MogPay) or through Google Play. mState picks the
 * screen shown: the choose buttons, a price picker, or a send screen for one method. refrenshState
 * rebuilds the views for that state, and clicks move between states. Pressing send asks for any
 * missing permissions, then requests a transaction id with mCurrentPayType set. The shared
 * mCallback then starts the payment that matches mState, reports the result through
 * YogrtSdk.resultPay and finishes the activity. isLoading blocks all clicks while a request is
 * running.
 */
package com.quadara.yogrt.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.adapter.MogoPayAdapter;
import com.quadara.yogrt.android.adapter.PriceAdapter;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.GetTransactionIdRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.AnalyticsUtils;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.GoogleUtil;
import com.quadara.yogrt.android.utils.PayUtils;
import com.quadara.yogrt.android.utils.SpannableUtils;
import com.quadara.yogrt.android.utils.ToastUtils;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.utils.inapp.Purchase;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;
import com.quadara.yogrt.android.widget.CustomTextView;
import com.quadara.yogrt.commons.constant.ExceptionStatus;
import com.dataeye.DCVirtualCurrency;

/**
 * Handles its own button clicks and picks in the SMS price grid. The card price list has a
 * separate listener, set in initView.
 */
public class RechargeFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Keys used both for the creation arguments and for the saved instance state.
	 * BUNDLE_SMS_PLAY_LOAD carries the value kept in mSMSId.
	 */
	public static final String BUNDLE_STATE = "state";
	public static final String BUNDLE_COINS = "coins";
	public static final String BUNDLE_KEY = "key";
	public static final String BUNDLE_GAME_NAME = "game_name";
	public static final String BUNDLE_CARDNO = "card_no";
	public static final String BUNDLE_GOOGLE_PUBLIC_KEY = "googlePublicKey";
	public static final String BUNDLE_GOOGLE_PRODUCT_ID = "googleProductId";
	public static final String BUNDLE_SMS_PRODUCT_ID = "smsProductId";
	public static final String BUNDLE_GOOGLE_PLAY_LOAD = "googlePlayLoad";
	public static final String BUNDLE_SMS_PLAY_LOAD = "smsPlayLoad";
	public static final String BUNDLE_ACTION = "action";
	public static final String BUNDLE_CURRENCY_TYPE = "currencyType";
	public static final String BUNDLE_PRODUCT_NAME = "productName";
	public static final String BUNDLE_LOW_LEVEL = "lowLevel";
	public static final String BUNDLE_UID = "uid";

	/**
	 * Screen states held in mState. SMS, UNIPIN and GOOGLE are the only states in which btn_send
	 * starts a payment, and the only ones the transaction callback acts on.
	 */
	private final int STATE_CHOOSE = 0;
	private final int STATE_SMS = 1;
	private final int STATE_UNIPIN = 2;
	private final int STATE_GOOGLE = 3;
	private final int STATE_SELECT_SMS_PRICE = 4;
	private final int STATE_SELECT_UNIPIN_PRICE = 5;

	/**
	 * Request code for ActivityCompat.requestPermissions. onPermissionsResult resumes a payment
	 * only when the result carries this code.
	 */
	private final int REQUEST_PERMISSIONS = 1;

	private int mState;
	/**
	 * Amount shown on the choose screen. The Google flow also sends and reports it, rounded for
	 * the request.
	 */
	private double mCoins;
	/**
	 * True from showLoading until hideLoading. While it is set, onClick ignores every button.
	 */
	private boolean isLoading;
	private String mPayKey;
	private String mGameName;
	private String mAction;
	private String mGooglePublicKey;
	private String mGoogleProductId;
	/**
	 * Product id passed to both the SMS and the card payment calls.
	 */
	private int mSMSProductId;
	private String mCurrencyType;
	private String mGooglePlayLoad;
	/**
	 * Read from BUNDLE_SMS_PLAY_LOAD. The SMS and card flows use it as their id in payment calls,
	 * results and analytics.
	 */
	private String mSMSId;
	private String mProductName;
	private String mCardNo;
	private CustomEditText mEditCard;

	private View mLayoutChoose;
	private View mLayoutSMS;
	private View mLayoutUnipin;
	private ImageView mImageBack;
	private CustomTextView mTxtCoins;
	private CustomTextView mTxtTitle;
	private CustomTextView mTxtSMSHint;
	private CustomButton2View mBtnChooseSMS;
	private CustomButton2View mBtnChooseUnipin;
	private CustomButton2View mBtnChooseGoogle;
	private CustomButton2View mBtnSend;
	private View mLoadView;

	private View mLayoutSelectPrice;
	private TextView mPriceTitle;
	private GridView mGridView;
	private ListView mListView;
	private PriceAdapter mAdapter;
	private MogoPayAdapter mMogoPayAdapter;
	private CustomButton2View mConfirmPrice;

	/**
	 * Created on the first payment attempt and reused after that, so mCallback is registered once.
	 * onDestroy unregisters it.
	 */
	private GetTransactionIdRequest mGetTransactionIdRequest;
	/**
	 * Set in onAttach and cleared in onDetach. onFail uses it to show the re-login toast.
	 */
	private Activity mActivity;

	/**
	 * Defaults to true when the key is missing. In that case the choose screen offers only the
	 * Google button.
	 */
	private boolean lowLevel;
	/**
	 * Chosen SMS price from PayUtils.getCurrencySMSlist(), in whole currency units. showExchange
	 * sets it, first for position 0 and later for each grid pick.
	 */
	private int mSMSPrice;
	/**
	 * Card price picked in the list. It stays 0 until the user picks a row.
	 */
	private int mMogoPrice;
	/**
	 * Runs after the transaction id request. It dispatches on mState, so mState must still name
	 * the chosen method (STATE_SMS, STATE_UNIPIN or STATE_GOOGLE) when the reply arrives. Any
	 * other state (back was pressed while loading) starts no payment and hides the loading view.
	 */
	private BaseRequest.Callback mCallback = new BaseRequest.Callback() {
		@Override
		public void onSuccess() {
			// Only the Google branch uses this id. The SMS and card branches identify the payment
			// by mSMSId.
			final String transactionId = mGetTransactionIdRequest.getTransactionId();
			Log.i("dai", "trasactionID : " + transactionId);
			Log.e("tubing", "trasactionID : " + transactionId);
			Log.e("tubing", "mProductName : " + mProductName);
			if (mState == STATE_SMS) {
				// For example, a THB price of 10 is passed as 1000. Other currencies pass the
				// table value unchanged.
				int price = mSMSPrice;
				// THB amounts are sent in hundredths
				if("THB".equals(PayUtils.getCurrencyType())){
					price = mSMSPrice*100;
				}
				else{
					price = mSMSPrice;
				}
				PayUtils.payBySMS(getActivity(), mSMSProductId, mSMSId, PayUtils.getCurrencyType(), price, 0, mProductName, false, new PayUtils.CallBackCode() {
					@Override
					public void success(String price, Purchase purchase) {
						Log.i("dai", "pay SMS success");
						Log.e("tubing", "pay SMS success ");
						double smsPrice;
						// The returned THB price is read back from hundredths: "1000" becomes
						// 10.0. A null price falls back to mSMSPrice.
						if("THB".equals(PayUtils.getCurrencyType())){
							if (price != null) {
								smsPrice = Double.parseDouble(price) / 100;
							} else {
								smsPrice = mSMSPrice;
							}
						}
						else{
							if (price != null) {
								smsPrice = Double.parseDouble(price);
							} else {
								smsPrice = mSMSPrice;
							}
						}
						// The pay type passed after the amount matches mCurrentPayType.
						YogrtSdk.resultPay(mPayKey, null, mSMSId, smsPrice, PayUtils.PAY_TYPE_SMS, true, 200);
						DCVirtualCurrency.paymentSuccess(mSMSId,mGoogleProductId,smsPrice,PayUtils.getCurrencyType(), "paySMS");
						AnalyticsUtils.adjustPurchaseEvent(mSMSId,PayUtils.getCurrencyType(),mSMSPrice);
						if (getActivity() != null) {
							getActivity().finish();
						}
					}

					@Override
					public void failure(int code) {
						Log.i("dai", "pay SMS failed");
						Log.e("tubing", "pay SMS failed ");
						YogrtSdk.resultPay(mPayKey, null, mSMSId, mSMSPrice, PayUtils.PAY_TYPE_SMS, false, code);
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
				});
			} else if (mState == STATE_UNIPIN) {
				// A missing user id is sent as an empty string rather than null.
				String userId = YogrtSdk.getUserId();
				if(userId == null){
					userId = "";
				}
				PayUtils.payByMogPlay(getActivity(), mSMSProductId, userId, mSMSId, mProductName, mCardNo, new PayUtils.CallBackCode() {
					@Override
					public void success(String price, Purchase purchase) {
						Log.i("dai", "pay MogPlay success");
						// The card flow reports the price string returned by PayUtils, parsed as a
						// double, rather than mMogoPrice.
						YogrtSdk.resultPay(mPayKey,null,mSMSId,Double.parseDouble(price),PayUtils.PAY_TYPE_MOG,true,200);
						DCVirtualCurrency.paymentSuccess(mSMSId,mGoogleProductId,Double.parseDouble(price),PayUtils.getCurrencyType(), "MogPay");
						AnalyticsUtils.adjustPurchaseEvent(mSMSId,PayUtils.getCurrencyType(),Double.parseDouble(price));
						if (getActivity() != null) {
							getActivity().finish();
						}
					}

					@Override
					public void failure(int code) {
						Log.i("dai", "pay MogPlay failure");
						YogrtSdk.resultPay(mPayKey, null, mSMSId, mMogoPrice, PayUtils.PAY_TYPE_MOG, false, code);
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
				});
			} else if (mState == STATE_GOOGLE) {
				// The Google purchase is made with the product id and payload from the arguments.
				// The fragment reports mCoins as the amount.
				PayUtils.payByGoogle(getActivity(), mGoogleProductId, mGooglePlayLoad, new PayUtils.CallBackCode() {
					@Override
					public void success(String price, Purchase purchase) {
						Log.i("dai", "pay GOOGLE success");
						YogrtSdk.resultPay(mPayKey, purchase, transactionId,
								mCoins, PayUtils.PAY_TYPE_GOOGLE, true, 200);
						DCVirtualCurrency.paymentSuccess(transactionId,mGoogleProductId,mCoins,mCurrencyType,"payGoogle");
						// Analytics gets the Google order id, or null when no Purchase object came
						// back.
						AnalyticsUtils.adjustPurchaseEvent(purchase != null ? purchase.getOrderId() : null,mCurrencyType,mCoins);
						if (getActivity() != null) {
							getActivity().finish();
						}
					}

					@Override
					public void failure(int code) {
						Log.i("dai", "pay GOOGLE failed");
						YogrtSdk.resultPay(mPayKey,null,transactionId,mCoins,PayUtils.PAY_TYPE_GOOGLE,false,code);
						if (getActivity() != null) {
							getActivity().finish();
						}
					}
				});
			} else {
				hideLoading();
			}
		}

		@Override
		public void onFail(int code) {
			Log.i("dai", "GetTransactionId fail");
			// mCurrentPayType holds the method of the request that failed, so the reported failure
			// names the right pay type. TOKEN_INVALID also shows a request to log in again.
			YogrtSdk.resultPay(mPayKey, null, null, 0, mCurrentPayType, false, code);
			hideLoading();
			if(code == ExceptionStatus.TOKEN_INVALID.getCode()){
				ToastUtils.show(mActivity, getActivity().getString(R.string.remind_relogin));
			}
		}
	};
	/**
	 * Pay type of the request in flight. Each pay method sets it before run(), so onFail can
	 * report it. It is 0 before any request.
	 */
	private int mCurrentPayType = 0;

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		// Only saved state can supply a card number. It is applied after initView, once mEditCard
		// exists.
		String cardNo = null;
		if (savedInstanceState != null) {
			// Saved state wins over arguments, so after recreation mState brings back the same
			// screen. Missing numbers fall back to 0, and lowLevel falls back to true.
			mState = savedInstanceState.getInt(BUNDLE_STATE, 0);
			mCoins = savedInstanceState.getDouble(BUNDLE_COINS, 0.0);
			mProductName = savedInstanceState.getString(BUNDLE_PRODUCT_NAME);
			cardNo = savedInstanceState.getString(BUNDLE_CARDNO);
			mPayKey = savedInstanceState.getString(BUNDLE_KEY);
			mGameName = savedInstanceState.getString(BUNDLE_GAME_NAME);
			mGooglePublicKey = savedInstanceState.getString(BUNDLE_GOOGLE_PUBLIC_KEY);
			mGoogleProductId = savedInstanceState.getString(BUNDLE_GOOGLE_PRODUCT_ID);
			mSMSProductId = savedInstanceState.getInt(BUNDLE_SMS_PRODUCT_ID);
			mCurrencyType = savedInstanceState.getString(BUNDLE_CURRENCY_TYPE);
			mGooglePlayLoad = savedInstanceState.getString(BUNDLE_GOOGLE_PLAY_LOAD);
			mSMSId = savedInstanceState.getString(BUNDLE_SMS_PLAY_LOAD);
			lowLevel = savedInstanceState.getBoolean(BUNDLE_LOW_LEVEL, true);

		} else {
			// On first creation the fragment needs its arguments. getArguments() returning null
			// here would throw.
			mState = getArguments().getInt(BUNDLE_STATE, 0);
			mCoins = getArguments().getDouble(BUNDLE_COINS, 0.0);
			mProductName = getArguments().getString(BUNDLE_PRODUCT_NAME);
			mPayKey = getArguments().getString(BUNDLE_KEY);
			mGameName = getArguments().getString(BUNDLE_GAME_NAME);
			mGooglePublicKey = getArguments().getString(BUNDLE_GOOGLE_PUBLIC_KEY);
			mGoogleProductId = getArguments().getString(BUNDLE_GOOGLE_PRODUCT_ID);
			mSMSProductId = getArguments().getInt(BUNDLE_SMS_PRODUCT_ID);
			mCurrencyType = getArguments().getString(BUNDLE_CURRENCY_TYPE);
			mGooglePlayLoad = getArguments().getString(BUNDLE_GOOGLE_PLAY_LOAD);
			mSMSId = getArguments().getString(BUNDLE_SMS_PLAY_LOAD);
			lowLevel = getArguments().getBoolean(BUNDLE_LOW_LEVEL, true);
		}
		// initView must run before refrenshState and showExchange, because both write into the
		// views it looks up.
		View v = inflater.inflate(R.layout.fragment_pay, container, false);
		initView(v);
		refrenshState();
		mTxtTitle.setText(SpannableUtils.genSpannableLow(getContext(), mGameName, mGameName, R.color.blue));
		// For 5.0 coins the coins string receives "5.0 ", and mCurrencyType is appended after it.
		mTxtCoins.setText(getString(R.string.coins, mCoins + " ") + mCurrencyType);
		// Preselects the first SMS price, so mSMSPrice and the price title are set before any grid
		// pick.
		showExchange(0, true);
		if (!TextUtils.isEmpty(cardNo)) {
			mEditCard.setText(cardNo);
		}
		return v;


	}

	/**
	 * Looks up every view, gives each button a state drawable (grey when disabled, darker when
	 * pressed, a base colour otherwise) and wires the click listeners.
	 */
	private void initView(View v) {
		mTxtTitle = (CustomTextView) v.findViewById(R.id.txt_title);
		mTxtCoins = (CustomTextView) v.findViewById(R.id.txt_coins);
		mTxtSMSHint = (CustomTextView) v.findViewById(R.id.txt_sms_hint);
		mImageBack = (ImageView) v.findViewById(R.id.image_back);
		mBtnChooseSMS = (CustomButton2View) v.findViewById(R.id.btn_choose_sms);
		mBtnChooseUnipin = (CustomButton2View) v.findViewById(R.id.btn_choose_balance);
		mBtnChooseGoogle = (CustomButton2View) v.findViewById(R.id.btn_choose_google);
		mBtnSend = (CustomButton2View) v.findViewById(R.id.btn_send);
		mLayoutChoose = v.findViewById(R.id.layout_choose);
		mLayoutSMS = v.findViewById(R.id.layout_send);
		mLayoutUnipin = v.findViewById(R.id.layout_unipin);

		mLayoutSelectPrice = v.findViewById(R.id.layout_select_price);
		mPriceTitle = (TextView) v.findViewById(R.id.price_to_gold);
		mGridView = (GridView) v.findViewById(R.id.select_gridview);
		mListView = (ListView) v.findViewById(R.id.select_listview);
		mLoadView = v.findViewById(R.id.waitver_loading);
		mEditCard = (CustomEditText) v.findViewById(R.id.edit_card_no);
		mConfirmPrice = (CustomButton2View) v.findViewById(R.id.choice_price_bt);

		StateListDrawable yellowD = new StateListDrawable();
		yellowD.addState(new int[]{-android.R.attr.state_enabled}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_d7));
		yellowD.addState(new int[]{android.R.attr.state_pressed}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.orange));
		yellowD.addState(new int[]{}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.yellow));

		// Each button gets its own StateListDrawable instance, because a drawable holds per-view
		// state and callbacks and should not be shared between views.
		StateListDrawable yellowD1 = new StateListDrawable();
		yellowD1.addState(new int[]{-android.R.attr.state_enabled}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_d7));
		yellowD1.addState(new int[]{android.R.attr.state_pressed}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.orange));
		yellowD1.addState(new int[]{}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.yellow));

		StateListDrawable yellowD2 = new StateListDrawable();
		yellowD2.addState(new int[]{-android.R.attr.state_enabled}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_d7));
		yellowD2.addState(new int[]{android.R.attr.state_pressed}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.orange));
		yellowD2.addState(new int[]{}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.yellow));

		StateListDrawable blueD = new StateListDrawable();
		blueD.addState(new int[]{-android.R.attr.state_enabled}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_d7));
		blueD.addState(new int[]{android.R.attr.state_pressed}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary_dark));
		blueD.addState(new int[]{}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary));

		StateListDrawable grayD = new StateListDrawable();
		grayD.addState(new int[]{-android.R.attr.state_enabled}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_d7));
		grayD.addState(new int[]{android.R.attr.state_pressed}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.black));
		grayD.addState(new int[]{}, DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_89));

		// View.setBackground exists from API 16. Older devices take the same drawables through
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mConfirmPrice.setBackgroundDrawable(yellowD1);
			mBtnSend.setBackground(yellowD);
			mBtnChooseSMS.setBackground(yellowD2);
			mBtnChooseUnipin.setBackground(blueD);
			mBtnChooseGoogle.setBackground(grayD);
			mLoadView.setBackground(DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.yellow));

		} else {
			mConfirmPrice.setBackgroundDrawable(yellowD1);
			mBtnSend.setBackgroundDrawable(yellowD);
			mBtnChooseSMS.setBackgroundDrawable(yellowD2);
			mBtnChooseUnipin.setBackgroundDrawable(blueD);
			mBtnChooseGoogle.setBackgroundDrawable(grayD);
			mLoadView.setBackgroundDrawable(DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.yellow));
		}

		mBtnChooseSMS.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		mBtnChooseUnipin.setOnClickListener(this);
		mBtnChooseGoogle.setOnClickListener(this);
		mImageBack.setOnClickListener(this);
		mConfirmPrice.setOnClickListener(this);

		mAdapter = new PriceAdapter();
		// Picks in this grid go to onItemClick below. That method updates the SMS price and moves
		// to STATE_SMS.
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mMogoPayAdapter = new MogoPayAdapter(getActivity());
		mListView.setAdapter(mMogoPayAdapter);
		// A pick in the card price list is the price that the card payment asks and reports.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mMogoPrice = (Integer) mMogoPayAdapter.getItem(position);
			}
		});

	}

	/**
	 * Hides every section first, then shows only the ones for mState. Each state therefore starts
	 * from the same base, whatever screen was shown before.
	 */
	private void refrenshState() {
		mLayoutChoose.setVisibility(View.GONE);
		mLayoutSMS.setVisibility(View.GONE);
		mLayoutUnipin.setVisibility(View.GONE);
		mTxtCoins.setVisibility(View.VISIBLE);
		mLayoutSelectPrice.setVisibility(View.GONE);

		switch (mState) {
			case STATE_CHOOSE:
				mLayoutChoose.setVisibility(View.VISIBLE);
				// Low-level users see only Google. Otherwise PayUtils decides whether mCoins
				// qualifies for SMS and for card payment.
				if (lowLevel) {
					mBtnChooseSMS.setVisibility(View.GONE);
					mBtnChooseUnipin.setVisibility(View.GONE);
				} else {
					mBtnChooseSMS.setVisibility(PayUtils.checkSMSCoins(mCoins) ? View.VISIBLE : View.GONE);
					mBtnChooseUnipin.setVisibility(PayUtils.checkUnipinCoins(mCoins) ? View.VISIBLE : View.GONE);
				}
				mBtnChooseGoogle.setVisibility(View.VISIBLE);
				mTxtCoins.setText(getString(R.string.coins, mCoins + " ") + mCurrencyType);
				break;
			case STATE_SMS:
				mLayoutSMS.setVisibility(View.VISIBLE);
				mTxtSMSHint.setVisibility(View.VISIBLE);
				mLayoutUnipin.setVisibility(View.GONE);
				// The SMS screen shows the chosen SMS price in the local currency instead of
				// mCoins.
				mTxtCoins.setText(getString(R.string.coins, mSMSPrice + " ") + PayUtils.getCurrencyType());
				break;
			case STATE_UNIPIN:
				mLayoutSMS.setVisibility(View.VISIBLE);
				mLayoutUnipin.setVisibility(View.VISIBLE);
				mTxtSMSHint.setVisibility(View.GONE);
				mTxtCoins.setVisibility(View.GONE);
				break;
			case STATE_GOOGLE:
				mLayoutSMS.setVisibility(View.VISIBLE);
				mTxtSMSHint.setVisibility(View.VISIBLE);
				mLayoutUnipin.setVisibility(View.GONE);
				break;
			case STATE_SELECT_SMS_PRICE:
				mLayoutSMS.setVisibility(View.GONE);
				mLayoutSelectPrice.setVisibility(View.VISIBLE);
				mPriceTitle.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
				mTxtCoins.setVisibility(View.GONE);
				// Refills the grid from the currency's SMS price table each time the picker opens.
				mAdapter.setData(PayUtils.getCurrencySMSlist());
				mAdapter.notifyDataSetChanged();
				break;
			case STATE_SELECT_UNIPIN_PRICE:
				mLayoutSMS.setVisibility(View.GONE);
				mTxtCoins.setVisibility(View.GONE);
				mLayoutSelectPrice.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				mPriceTitle.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mMogoPayAdapter.setData(PayUtils.UNIPIN_COINS_LIST);
				mMogoPayAdapter.notifyDataSetChanged();
				// mState moves to STATE_UNIPIN while the list is still on screen. The confirm
				// button's refrenshState then shows the card entry, and btn_send takes the card
				// path.
				mState = STATE_UNIPIN;
				break;
		}


	}

	@Override
	public void onClick(View view) {
		// All clicks are dropped while a transaction request is loading. This prevents a second
		// request or a state change from redirecting the callback.
		if (!isLoading) {
			int id = view.getId();
			if (id == R.id.btn_choose_sms) {
				mState = STATE_SELECT_SMS_PRICE;
				// Clears any earlier grid highlight. The price shown still comes from mSMSPrice
				// until a new pick.
				mAdapter.setSelectItem(-1);
				mAdapter.notifyDataSetChanged();
				refrenshState();
			} else if (id == R.id.btn_choose_balance) {
				mState = STATE_SELECT_UNIPIN_PRICE;
				refrenshState();
			} else if (id == R.id.btn_choose_google) {
				// Google is entered only when GoogleUtil reports the service available. Otherwise
				// a toast is shown and mState stays unchanged.
				if (GoogleUtil.getInstance().isServiceAvailable(getActivity())) {
					mState = STATE_GOOGLE;
					refrenshState();
				} else {
					Tools.showToast(getActivity(), R.string.google_play_service_notavailable);
				}
			} else if (id == R.id.image_back) {
				// Hides the keyboard raised by the card field before handing back to the activity.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditCard.getWindowToken(), 0);
				getActivity().onBackPressed();
			} else if (id == R.id.btn_send) {
				if (mState == STATE_SMS) {
					dialog();
				} else if (mState == STATE_UNIPIN) {
					InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
					imm1.hideSoftInputFromWindow(mEditCard.getWindowToken(), 0);
					mCardNo = mEditCard.getText().toString().trim();
					// A card number shorter than 16 characters after trimming shows an error and
					// sends nothing.
					if (mCardNo == null || mCardNo.length() < 16) {
						showToast(getString(R.string.card_wrong));
					} else {
						payByMogPlay(true);
					}
				} else if (mState == STATE_GOOGLE) {
					payByGoogle(true);
				}
			} else if (id == R.id.choice_price_bt) {
				// Confirm only redraws. The state it shows was already set by a grid pick
				// (STATE_SMS) or by opening the card list (STATE_UNIPIN).
				refrenshState();
			}
		}
	}

	/**
	 * With checkper true, missing permissions are requested first and the flow resumes from
	 * onPermissionsResult with checkper false. Otherwise it shows loading, sends a transaction id
	 * request, and the reply comes to mCallback.
	 */
	private void payBySMS(boolean checkper) {
		if (checkper && !PayUtils.checkPermissions(getContext())) {
			requestPermissions();
		} else {
			showLoading();
			if (mGetTransactionIdRequest == null) {
				mGetTransactionIdRequest = new GetTransactionIdRequest();
				mGetTransactionIdRequest.register(mCallback);
			}
			// Set before run() so that a failure reply reports the SMS pay type.
			mCurrentPayType = PayUtils.PAY_TYPE_SMS;
			GetTransactionIdRequest.Request request = new GetTransactionIdRequest.Request();
			request.token = YogrtSdk.getToken().getToken();
			// The server request carries the whole-unit price, even though the THB payment call
			// itself uses hundredths.
			request.price = mSMSPrice;
			request.type = "SMS";
			mGetTransactionIdRequest.setRequst(request);
			mGetTransactionIdRequest.run();
		}

	}

	private void payByGoogle(boolean checkper) {
		if (checkper && !PayUtils.checkPermissions(getContext())) {
			requestPermissions();
		} else {
			showLoading();
			if (mGetTransactionIdRequest == null) {
				mGetTransactionIdRequest = new GetTransactionIdRequest();
				mGetTransactionIdRequest.register(mCallback);
			}
			mCurrentPayType = PayUtils.PAY_TYPE_GOOGLE;
			GetTransactionIdRequest.Request request = new GetTransactionIdRequest.Request();
			request.token = YogrtSdk.getToken().getToken();
			// Rounds half up to an int: 4.99 gives 5 and 4.4 gives 4.
			request.price = (int) (mCoins + 0.5);
			request.type = "GOOGLE";
			mGetTransactionIdRequest.setRequst(request);
			mGetTransactionIdRequest.run();
		}

	}

	private void payByMogPlay(boolean checkper) {
		if (checkper && !PayUtils.checkPermissions(getContext())) {
			requestPermissions();
		} else {
			showLoading();

			if (mGetTransactionIdRequest == null) {
				mGetTransactionIdRequest = new GetTransactionIdRequest();
				mGetTransactionIdRequest.register(mCallback);
			}
			mCurrentPayType = PayUtils.PAY_TYPE_MOG;
			GetTransactionIdRequest.Request request = new GetTransactionIdRequest.Request();
			request.token = YogrtSdk.getToken().getToken();
			// The price picked in the card list. It is 0 if no row was picked.
			request.price = mMogoPrice;
			request.type = "MogPay";
			mGetTransactionIdRequest.setRequst(request);
			mGetTransactionIdRequest.run();
		}

	}

	/**
	 * From any other state it returns to the choose screen and returns false. On the choose screen
	 * it changes nothing and returns true.
	 */
	public boolean onBackPressed() {

		if (mState != STATE_CHOOSE) {
			mState = STATE_CHOOSE;
			refrenshState();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * isLoading is reset in onFail and when a reply finds no method chosen. Otherwise the activity
	 * is closed instead.
	 */
	private void showLoading() {
		isLoading = true;
		mLoadView.setVisibility(View.VISIBLE);
	}

	private void hideLoading() {
		isLoading = false;
		mLoadView.setVisibility(View.GONE);
	}

	/**
	 * Asks only for the permissions PayUtils reports as not yet granted. When none are listed, it
	 * requests nothing.
	 */
	private void requestPermissions() {
		Activity activity = getActivity();
		String[] request = PayUtils.getNotAllowedPermissions(activity);
		if (request != null && request.length > 0) {
			ActivityCompat.requestPermissions(activity, request, REQUEST_PERMISSIONS);
		}
	}

	/**
	 * Not a Fragment override. The host activity must forward its permission results here for the
	 * payment to continue.
	 */
	public void onPermissionsResult(int requestCode,
	                                @NonNull String[] permissions,
	                                @NonNull int[] grantResults) {
		// Re-checks every permission rather than reading grantResults. It resumes the method for
		// the current mState without checking permissions a second time.
		if (requestCode == REQUEST_PERMISSIONS && PayUtils.checkPermissions(getContext())) {
			if (mState == STATE_SMS) {
				payBySMS(false);
			} else if (mState == STATE_UNIPIN) {
				payByMogPlay(false);
			} else if (mState == STATE_GOOGLE) {
				payByGoogle(false);
			}
		}
	}

	/**
	 * Shows a short toast centred on the screen rather than at the default position.
	 */
	private void showToast(String content) {
		Toast toast = Toast.makeText(getContext(), content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Asks the user to confirm the SMS charge, for example with "10THB" (the price followed
	 * directly by the currency code). Only the positive button starts payBySMS.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.smspay_dialog, mSMSPrice + PayUtils.getCurrencyType()));
		builder.setTitle("SMSPay");
		builder.setPositiveButton(getString(R.string.smspay_confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				payBySMS(true);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.smspay_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.create().show();

	}

	/**
	 * Stores everything onCreateView reads back, including the card number as typed, so a
	 * recreated screen resumes in the same state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(BUNDLE_STATE, mState);
		outState.putDouble(BUNDLE_COINS, mCoins);
		outState.putString(BUNDLE_KEY, mPayKey);
		outState.putString(BUNDLE_CARDNO, mEditCard.getText().toString());
		outState.putString(BUNDLE_GAME_NAME, mGameName);
		outState.putString(BUNDLE_GOOGLE_PUBLIC_KEY, mGooglePublicKey);
		outState.putString(BUNDLE_GOOGLE_PRODUCT_ID, mGoogleProductId);
		outState.putInt(BUNDLE_SMS_PRODUCT_ID, mSMSProductId);
		outState.putString(BUNDLE_CURRENCY_TYPE, mCurrencyType);
		outState.putString(BUNDLE_GOOGLE_PLAY_LOAD, mGooglePlayLoad);
		outState.putString(BUNDLE_SMS_PLAY_LOAD, mSMSId);
		outState.putBoolean(BUNDLE_LOW_LEVEL, lowLevel);
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onDestroy() {
		// Unregistering stops a late transaction reply from reaching this destroyed fragment.
		if (mGetTransactionIdRequest != null) {
			mGetTransactionIdRequest.unregister(mCallback);
		}
		super.onDestroy();
	}

	/**
	 * Always moves the grid highlight. The price and the state change only while an SMS price is
	 * being chosen.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mAdapter.setSelectItem(position);
		mAdapter.notifyDataSetChanged();
		if (mState == STATE_SELECT_SMS_PRICE || mState == STATE_SMS) {
			showExchange(position, false);
			mState = STATE_SMS;
		}
	}

	/**
	 * Works only when PayUtils.checkSMSCoins(mCoins) is true. It sets mSMSPrice from the price
	 * table at position and writes the price-to-gold line.
	 */
	private void showExchange(int position, boolean initText) {
		if (PayUtils.checkSMSCoins(mCoins)) {
			int[] prices = PayUtils.getCurrencySMSlist();
			mSMSPrice = prices[position];
			String target = PayUtils.getCurrencyType();
			double rate = 0;
			String goldName = YogrtSdk.getCurrencyName();
			// Only IDR, THB and VND have an exchange rate. Any other currency keeps a rate of 0.
			if ("IDR".equals(target)) {
				rate = YogrtSdk.getExchangeRate_idr();
			} else if ("THB".equals(target)) {
				rate = YogrtSdk.getExchangeRate_thb();
			} else if ("VND".equals(target)) {
				rate = YogrtSdk.getExchangeRate_vnd();
			}
			int gold;
			// without a known rate, fall back to the fixed gold table
			if (rate == 0) {
				gold = PayUtils.getCurrencySMSGoldlist()[position];
			} else {
				// Rounds half up: a price of 10 at rate 2.5 gives (int) 25.5 = 25.
				gold = (int) (mSMSPrice * rate + 0.5);
			}
			if (!initText) {
				// Format arguments are the price, the currency code, the gold amount, and the
				// currency name, or "gold" when the SDK has no name.
				mPriceTitle.setText(getString(R.string.price_to_gold, mSMSPrice, target, gold, goldName == null ? "gold" : goldName));
			} else {
				mPriceTitle.setText(getString(R.string.price_to_gold, mSMSPrice, target, gold, goldName == null ? "gold" : goldName));
			}
		}
	}

	/**
	 * Keeps the activity so onFail can show its toast.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
}
