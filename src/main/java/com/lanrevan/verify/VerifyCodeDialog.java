/*
 * Shows a modal dialog in which the user enters a phone number and a one-time code, asks a server
 * to send that code, and then asks it to check the entered code. showVerifyDialog builds the
 * dialog on the UI thread. A known number, or a tap on the get-code button, leads to sendCode,
 * which runs requestCode on a new thread and, on success, starts a 120-second CodeTimer kept in
 * the shared static currentTimer. The confirm button goes through VerifyClickListener, which runs
 * verifyCode on a new thread. Both requests wrap their fields in the same digested and encrypted
 * envelope, report the server status through VerifyCallback, and turn any error into a
 * PayException that the dialog passes to the PayCallback.
 */
package com.lanrevan.verify;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrevan.common.exception.PayException;
import com.lanrevan.common.http.HttpClient;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.data.Billing;
import com.lanrevan.data.LocalText;
import com.lanrevan.data.StatusCode;
import com.lanrevan.data.UrlConfig;
import com.lanrevan.interfaceClass.HttpResponse;
import com.lanrevan.interfaceClass.NoDoubleClickListener;
import com.lanrevan.interfaceClass.PayCallback;
import com.lanrevan.pay.Client;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class VerifyCodeDialog {

	/**
	 * Shared by every dialog. Each successful code request replaces it, and the cancel button
	 * cancels whichever timer is current.
	 */
	static CodeTimer currentTimer = null;

	/**
	 * Request the verification code from the server side
	 * 
	 * @param activity
	 * @param vistorId
	 * @param callback
	 * @throws PayException
	 *             if the request fails
	 */
	public static void requestCode(Activity activity, String vistorId, VerifyCallback callback) throws PayException {
		try {
			// A LinkedHashMap keeps insertion order, so buildParams sees the keys in the order
			// they are put here, both for the digest and for the encrypted text.
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("imsi", Client.m_iIMSI);
			params.put("msisdn", Utils.formatMsisdn(vistorId));
			params.put("type", "2");
			params.put("countryCode", String.valueOf(Client.CONTRY_CODE));
			params.put("productid", Client.getProductId());

			// The digest covers the serialized fields with Client.getEncrypt() appended. It is
			// then added as the "encrypt" entry, so the next line encrypts the fields together
			// with their digest.
			params.put("encrypt", CryptUtils.digest(CryptUtils.buildParams(params) + Client.getEncrypt()));
			String paramstext = CryptUtils.encrypt(Client.getEncrypt(), CryptUtils.buildParams(params));
			// The map is reused for the outer envelope, so only the ciphertext and the product id
			// travel as plain fields.
			params.clear();

			params.put("enctext", URLEncoder.encode(paramstext, "UTF-8"));
			params.put("productid", Client.getProductId());

			String enctext = CryptUtils.buildParams(params);

			// The request gets the envelope both as a serialized string and as the map.
			HttpResponse response = HttpClient.sendRequest(activity, UrlConfig.getUrl(1), enctext, params);

			handleCodeResponse(activity, response, callback);
		} catch (Exception e) {
			// Every exception is caught here, including any thrown while the response is handled
			// or the callback runs. Each one becomes a REQUEST_ERROR PayException with a fixed
			// message, so the cause shows only in the printed stack trace.
			e.printStackTrace();
			throw new PayException(StatusCode.REQUEST_ERROR, "Obtain verifycation code error");
		}

	}

	/**
	 * Send the entered verification code to the server side for checking
	 * 
	 * @param activity
	 * @param vistorId
	 * @param code
	 * @param callback
	 * @throws PayException
	 *             if the request fails
	 */
	public static void verifyCode(Activity activity, String vistorId, String code, VerifyCallback callback) throws PayException {
		try {
			// Builds the same envelope as requestCode, but without the imsi field and with the
			// entered code. It is sent with HttpClient.post instead of sendRequest.
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("msisdn", Utils.formatMsisdn(vistorId));
			params.put("type", "2");
			params.put("code", code);
			params.put("countryCode", String.valueOf(Client.CONTRY_CODE));
			params.put("productid", Client.getProductId());

			params.put("encrypt", CryptUtils.digest(CryptUtils.buildParams(params) + Client.getEncrypt()));
			String paramstext = CryptUtils.encrypt(Client.getEncrypt(), CryptUtils.buildParams(params));

			params.clear();

			params.put("enctext", URLEncoder.encode(paramstext, "UTF-8"));
			params.put("productid", Client.getProductId());

			HttpResponse response = HttpClient.post(UrlConfig.getUrl(2), params);
			handleVerifyResponse(activity, response, vistorId, callback);
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike requestCode, the message here carries the cause's localized message, which
			// sendCode and VerifyClickListener copy into product.desc.
			throw new PayException(StatusCode.REQUEST_ERROR, "Verifi code error：" + e.getLocalizedMessage());
		}

	}

	/**
	 * Process the server response to a verification code request
	 * 
	 * @param activity
	 * @param response
	 * @param callback
	 * @throws PayException
	 */
	private static void handleCodeResponse(Activity activity, HttpResponse response, VerifyCallback callback) throws PayException {
		// A non-200 response is reported as a failure, so the caller's progress UI stops waiting.
		if (response.getCode() == 200) {
			// Only the integer "status" field of the body is read, and it is compared against
			// StatusCode.SUCCESS.
			ResponseParser parserManager = ResponseParser.parse(response.getBody());

			int code = parserManager.getInt("status");

			if (code == StatusCode.SUCCESS) {
				callback.onResult(VerifyCallback.RESULT_SUCCESS);
			} else {
				// A server-side rejection shows a toast before the failure is reported. A non-200
				// response reports failure without a toast.
				Utils.showToast(activity, LocalText.get((byte) 6));
				callback.onResult(VerifyCallback.RESULT_FAILURE);
			}
		} else {
			callback.onResult(VerifyCallback.RESULT_FAILURE);
		}

	}

	/**
	 * Process the server response to a code verification
	 * 
	 * @param activity
	 * @param response
	 * @param vistorId
	 * @param callback
	 * @throws PayException
	 */
	private static void handleVerifyResponse(Activity activity, HttpResponse response, String vistorId, VerifyCallback callback) throws PayException {
		if (response.getCode() == 200) {
			ResponseParser parserManager = ResponseParser.parse(response.getBody());

			int code = parserManager.getInt("status");

			if (code == StatusCode.SUCCESS) {
				// Both outcomes echo the caller's vistorId as the msisdn. On success
				// VerifyClickListener saves it as the remembered phone.
				callback.onResultWithMessage(VerifyCallback.RESULT_SUCCESS, vistorId);
			} else {
				callback.onResultWithMessage(VerifyCallback.RESULT_FAILURE, vistorId);
			}
		}
	}
	
	/**
	 * Pop-up for the input verification code dialog.
	 * 
	 * @param activity
	 * @param product
	 * @param payCallback
	 * @param vistorId
	 * @param callback
	 */
	public static void showVerifyDialog(final Activity activity, final Billing product, final PayCallback payCallback,
			final String vistorId, final VerifyCallback callback) {
		// With a null activity nothing is shown and no callback runs.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final AlertDialog dialog = new AlertDialog.Builder(activity).create();
					// show() comes before setContentView, so the custom layout replaces the
					// content that the dialog sets up when it is first shown.
					dialog.show();
					dialog.getWindow().setContentView(Utils.getResId(activity, "layout", "bluep_pay_opt"));

					ImageView ivLanrevanLogo = (ImageView) dialog.getWindow().findViewById(
							Utils.getResId(activity, "id", "iv_lanrevan_logo"));
					TextView tvLabeLPhoneNo = (TextView) dialog.getWindow().findViewById(
							Utils.getResId(activity, "id", "tv_label_phoneno"));

					TextView tvLabelVerification = (TextView) dialog.getWindow().findViewById(
							Utils.getResId(activity, "id", "tv_label_verification"));

					final EditText etPhoneNumber = (EditText) dialog.getWindow().findViewById(
							Utils.getResId(activity, "id", "et_bluep_phone"));
					final EditText etOpt = (EditText) dialog.getWindow().findViewById(Utils.getResId(activity, "id", "et_lanrevan_opt"));

					final Button btnGetOpt = (Button) dialog.getWindow().findViewById(Utils.getResId(activity, "id", "btn_lanrevan_get_opt"));

					ImageView btnCancel = (ImageView) dialog.getWindow().findViewById(
							Utils.getResId(activity, "id", "btn_lanrevan_opt_cancel"));
					final TextView tvTips = (TextView) dialog.getWindow().findViewById(Utils.getResId(activity, "id", "tv_tips"));

					final Button btnConfirm = (Button) dialog.getWindow().findViewById(Utils.getResId(activity, "id", "btn_lanrevan_opt_confirm"));

					final ProgressBar progressBar = (ProgressBar) dialog.getWindow().findViewById(
							Utils.getResId(activity, "id", "pb_send_code"));

					// With a known number the field is locked and a code is requested at once.
					// Otherwise a saved phone number, if there is one, is filled in but stays
					// editable.
					if (!TextUtils.isEmpty(vistorId)) {
						etPhoneNumber.setText(vistorId);
						etPhoneNumber.setEnabled(false);
						// Number is known, request a code right away
						sendCode(progressBar, btnGetOpt, activity, etPhoneNumber, etOpt, product, payCallback);
					} else {
						if (!TextUtils.isEmpty(Utils.getSavedPhone(activity))) {
							etPhoneNumber.setText(Utils.getSavedPhone(activity));
						}
					}

					tvLabeLPhoneNo.setText(LocalText.get((byte) 33));
					tvLabelVerification.setText((LocalText.get((byte) 34)));

					btnConfirm.setText(LocalText.get((byte) 0));

					btnConfirm
							.setBackgroundResource(Utils.getResId(activity, "drawable", "bluep_ui_confirm_bg_enable"));
					// Confirm starts disabled and is enabled by the watcher below once the code
					// has at least four characters.
					btnConfirm.setEnabled(false);

					etOpt.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// For example, "123" keeps confirm disabled with the disabled
							// background, while "1234" enables it with the selector background.
							if (etOpt.getText().toString().length() >= 4) {
								btnConfirm.setBackgroundResource(Utils.getResId(activity, "drawable",
										"bluep_ui_confirm_bg_selector"));
								btnConfirm.setEnabled(true);
							} else {
								btnConfirm.setBackgroundResource(Utils.getResId(activity, "drawable",
										"bluep_ui_confirm_bg_enable"));
								btnConfirm.setEnabled(false);
							}

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});

					// Touching the code field clears the error background and the tip that a
					// failed verification shows. Returning false lets the field still handle the
					// touch.
					etOpt.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							etOpt.setBackgroundResource(Utils.getResId(activity, "drawable", "bluep_ui_input_bg"));
							tvTips.setVisibility(View.GONE);
							return false;
						}
					});

					btnGetOpt.setOnClickListener(new NoDoubleClickListener() {
						@Override
						public void onNoDoubleClick(View v) {
							String phoneNo = etPhoneNumber.getText().toString().trim();

							// Invalid input sets lastClickTime back to 0 and sends no request. The
							// confirm listener does the same after its own checks.
							if (TextUtils.isEmpty(phoneNo)) {
								Utils.showToast(activity, LocalText.get((byte) 2));
								this.lastClickTime = 0;
							} else if(!Utils.isValidPhone(phoneNo,Client.telcoName)){
								Utils.showToast(activity, LocalText.format((byte) 19, new Object[]{Client.telcoName}));
								this.lastClickTime = 0;
							}else {

								sendCode(progressBar, btnGetOpt, activity, etPhoneNumber, etOpt, product, payCallback);
							}

						}
					});

					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancelling the current timer stops its ticks and its onFinish from
							// later changing the get-code button.
							progressBar.setVisibility(View.GONE);
							if (currentTimer != null) {
								currentTimer.cancel();
							}
							dialog.dismiss();
							// On cancel the callback gets STATUS_NONE and an empty number, which is
							// neither RESULT_SUCCESS nor RESULT_FAILURE.
							callback.onResultWithMessage(VerifyCallback.STATUS_NONE, "");
						}
					});

					btnConfirm.setOnClickListener(new VerifyClickListener(activity, dialog, etPhoneNumber, etOpt, tvTips, product,
							payCallback, callback));
					// Clearing these flags lets the dialog's text fields take focus and bring up
					// the soft keyboard.
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					// Back and outside taps do not close the dialog. It closes only through the
					// cancel button or a successful verification.
					dialog.setCancelable(false);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			});
		}

	}

	/**
	 * Requests a verification code and starts the resend countdown on success
	 * 
	 * @param progressBar
	 * @param timeLabel
	 * @param activity
	 * @param etPhoneNumber
	 * @param etOpt
	 * @param product
	 * @param payCallback
	 */
	private static void sendCode(final ProgressBar progressBar, final Button timeLabel, final Activity activity,
			final EditText etPhoneNumber, final EditText etOpt, final Billing product,
			final PayCallback payCallback) {

		// Runs on the UI thread. The progress bar shows, and the button text is blanked until the
		// request finishes on the new thread below.
		progressBar.setVisibility(View.VISIBLE);
		timeLabel.setText("");

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					requestCode(activity, etPhoneNumber.getText().toString().trim(), new VerifyCallback() {
						@Override
						public void onResultWithMessage(int status, String msisdn) {
						}

						@Override
						public void onResult(final int status) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressBar.setVisibility(View.GONE);
									if (status == RESULT_SUCCESS) {
										// 120000 ms with 1000 ms ticks, so the button shows 119s,
										// 118s and so on. It stays unclickable until
										// CodeTimer.onFinish makes it clickable again.
										currentTimer = new CodeTimer(120000, 1000, activity, timeLabel);
										timeLabel.setClickable(false);
										currentTimer.start();
										etOpt.requestFocus();
									} else {
										timeLabel.setText(LocalText.get((byte) 35));
									}
								}
							});
						}
					});
				} catch (PayException e) {
					// On a request error the UI is restored first. product.desc is then
					// overwritten with the error message, and the failure goes to payCallback.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
							timeLabel.setText(LocalText.get((byte) 35));
						}
					});

					e.printStackTrace();
					product.desc = e.getMessage();
					payCallback.onPayResult(14, StatusCode.REQUEST_ERROR, 0, product);
				}
			}
		}).start();
	}

	/**
	 * Handles the confirm tap. It repeats the get-code phone checks, then requires a non-empty
	 * code, and only then sends the verification on a new thread.
	 */
	static class VerifyClickListener extends NoDoubleClickListener {
		Activity activity;
		EditText etPhoneNumber;
		EditText etOpt;
		Billing product;
		AlertDialog dialog;
		VerifyCallback callback;
		TextView tvTips;
		PayCallback payCallback;

		public VerifyClickListener(Activity activity, AlertDialog dialog, EditText etPhoneNumber, EditText etOpt,
				TextView tvTips, Billing product, PayCallback payCallback,
				VerifyCallback callback) {
			this.activity = activity;
			this.dialog = dialog;
			this.etPhoneNumber = etPhoneNumber;
			this.etOpt = etOpt;
			this.tvTips = tvTips;
			this.product = product;
			this.payCallback = payCallback;
			this.callback = callback;
		}

		@Override
		public void onNoDoubleClick(View v) {
			String phoneNo = etPhoneNumber.getText().toString().trim();

			if (TextUtils.isEmpty(phoneNo)) {
				Utils.showToast(activity, LocalText.get((byte) 2));
				this.lastClickTime = 0;
			} else if(!Utils.isValidPhone(phoneNo,Client.telcoName)){
				Utils.showToast(activity, LocalText.format((byte) 19, new Object[]{Client.telcoName}));
				this.lastClickTime = 0;
			} else {
				String otp = etOpt.getText().toString().trim();

				if (TextUtils.isEmpty(otp)) {
					Utils.showToast(activity, LocalText.get((byte) 20));
					this.lastClickTime = 0;
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {

							try {
								verifyCode(activity, etPhoneNumber.getText().toString().trim(),
										etOpt.getText().toString().trim(), new VerifyCallback() {
											@Override
											public void onResultWithMessage(int status, String msisdn) {
												if (status == RESULT_SUCCESS) {
													dialog.dismiss();
													Utils.savePhone(activity, msisdn);

													callback.onResultWithMessage(RESULT_SUCCESS, msisdn);
												} else {
													activity.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Utils.showToast(activity, LocalText.get((byte) 21));
															etOpt.setBackgroundResource(Utils.getResId(activity, "drawable",
																	"bluep_ui_input_error_bg"));
															tvTips.setVisibility(View.VISIBLE);
															tvTips.setText(LocalText.get((byte) 21));
															// Setting lastClickTime back to 0 after a rejected
															// code lets the user correct it and tap confirm
															// again.
															VerifyClickListener.this.lastClickTime = 0;
														}
													});
												}
											}

											@Override
											public void onResult(int status) {

											}
										});
							} catch (PayException e) {
								e.printStackTrace();
								product.desc = e.getMessage();
								payCallback.onPayResult(14, StatusCode.REQUEST_ERROR, 0, product);
							}

						}
					}).start();

				}
			}

		}
	}

	/**
	 * onResult carries the outcome of a code request. onResultWithMessage carries the outcome of a
	 * verification, or STATUS_NONE on cancel, together with the phone number. STATUS_OK and
	 * STATUS_ERROR have the same values as RESULT_SUCCESS and RESULT_FAILURE.
	 */
	public interface VerifyCallback {

		public final static int RESULT_SUCCESS = 1;
		public final static int RESULT_FAILURE = -1;

		public final static int STATUS_OK = 1;
		public final static int STATUS_ERROR = -1;
		public final static int STATUS_NONE = 0;

		void onResultWithMessage(int status, String msisdn);

		void onResult(int status);
	}
}
