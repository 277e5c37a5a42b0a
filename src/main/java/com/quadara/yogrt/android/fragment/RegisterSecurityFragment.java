/*
 * Second step of phone registration: it shows the number a code was texted to, takes the typed
 * code, and checks it with the server before moving to the profile step. Phone, country and
 * reference code come from saved state or arguments in onCreateView, and the reference code is
 * replaced whenever a resend succeeds. Submitting runs a verification request whose callback, on a
 * valid reply, passes all four values on to RegisterProfileFragment. Resending runs a send request
 * whose callback restarts the countdown. A Handler countdown keeps resend disabled between sends,
 * and onDestroy stops it and detaches both callbacks.
 */
package com.quadara.yogrt.android.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.SMSSentNewRequest;
import com.quadara.yogrt.android.request.SMSVerificationRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.ResponseUtils;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;
import com.quadara.yogrt.android.widget.CustomTextView;
import com.quadara.yogrt.commons.constant.ExceptionStatus;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;

public class RegisterSecurityFragment extends Fragment implements View.OnClickListener {

    private String mCountry;
    private String mPhone;
    private CustomTextView mTxtPhone;
    private CustomTextView mTxtResend;
    private CustomEditText mEditSecurity;
    private CustomButton2View mBtnSubmit;
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Seconds left before resend becomes available; initTime resets it and mRunnable counts it
     * down.
     */
    private int mResendTime;
    private View mLoadResend;
    private View mLoadSubmit;
    /**
     * Created on the first submit and reused for every later attempt, with its callback registered
     * once.
     */
    private SMSVerificationRequest mSMSVerReq;
    private SMSSentNewRequest mSMSSentReq;
    private StateListDrawable mStateSubmit;
    /**
     * Reference code for the last text sent; it goes back with each verification and is forwarded
     * to the profile step.
     */
    private String mReferenceCode;
    /**
     * When true, the next edit resets the code's text colour to black.
     */
    private boolean isWrong;
    /**
     * The code as typed at the last submit, forwarded to the profile step on success.
     */
    private String mVerificationCode;

    private PhoneVerification.ValidateRequest mSMSVerData;
    private PhoneVerification.GenerateRequest mSMSSentData;
    /**
     * Both branches hide the submit spinner first, and do nothing once the fragment is detached,
     * so no toast or navigation runs without an activity.
     */
    private BaseRequest.Callback smsVerCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                hideSubmitLoading();
                DataResponse<PhoneVerification.ValidateResponse> response =
                        (DataResponse<PhoneVerification.ValidateResponse>) mSMSVerReq.getResponse();
                // Only a reply whose data says the code is valid advances; a missing response,
                // missing data or a false flag all lead to the invalid-code toast, as a failed
                // request does.
                if (response != null && response.getData() != null && response.getData().isValid
                ()) {
                    // These keys match the ones this fragment reads, so the next step gets phone,
                    // country, reference code and the typed code.
                    Bundle bundle = new Bundle();
                    bundle.putString("phone_number", mPhone);
                    bundle.putString("country_code", mCountry);
                    bundle.putString("bundle_security_code", mReferenceCode);
                    bundle.putString("phone_verificode", mVerificationCode);
                    FragmentSwitcher.addFragment(activity, RegisterProfileFragment.class,
                            RegisterSecurityFragment.this,
                            bundle);
                } else {
                    Toast.makeText(activity, R.string.invalid_vercode, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

        @Override
        public void onFail(int code) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                hideSubmitLoading();
                Toast.makeText(activity, R.string.invalid_vercode, Toast.LENGTH_LONG).show();
            }
        }
    };
    private BaseRequest.Callback smsSentCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            hideResendLoading();
            DataResponse<PhoneVerification.GenerateResponse> smsSentResponse =
                    (DataResponse<PhoneVerification.GenerateResponse>) mSMSSentReq.getResponse();
            // The new reference code replaces the one from the arguments, so later submits verify
            // against the latest text.
            mReferenceCode = smsSentResponse.getData().getReferenceCode();
            // Restarts the countdown, so resend is disabled again after each successful send.
            initTime();
        }

        @Override
        public void onFail(int code) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                hideResendLoading();
                // No response gives a generic error, an already-exists code says the phone is in
                // use, and any other code is turned into a message by ResponseUtils.
                if (mSMSSentReq.getResponse() == null) {
                    Toast.makeText(activity, R.string.something_wrong, Toast.LENGTH_LONG).show();
                } else if (mSMSSentReq.getResponse().getCode() == ExceptionStatus.ALREADY_EXIST
                        .getCode()) {
                    Toast.makeText(activity, R.string.phone_already_used, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity,
                            ResponseUtils.mappingCode(activity, mSMSSentReq.getResponse()
                                    .getCode()),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Saved state wins over arguments, so a recreated fragment keeps the reference code from
        // the latest resend; on first creation the arguments must be present.
        if (savedInstanceState != null) {
            mPhone = savedInstanceState.getString("phone_number");
            mCountry = savedInstanceState.getString("country_code");
            mReferenceCode = savedInstanceState.getString("bundle_security_code");
        } else {
            mPhone = getArguments().getString("phone_number");
            mCountry = getArguments().getString("country_code");
            mReferenceCode = getArguments().getString("bundle_security_code");
        }

        View view = inflater.inflate(R.layout.fragment_register_security, container, false);
        // Minimum width is the screen width less one margin on each side; for example, a 1080 px
        // screen with a 24 px margin gives 1032 px.
        view.setMinimumWidth(Tools.getDisplaySize(getContext()).x - getResources()
                .getDimensionPixelSize(R.dimen.margin) * 2);
        initView(view);
        mTxtPhone.setText(getString(R.string.register_security_title, "(" + mCountry + ") " +
                mPhone));
        // Resend starts disabled because a code was just sent; the countdown enables it later.
        mTxtResend.setEnabled(false);
        initTime();

        return view;
    }

    private void initView(View view) {
        mTxtPhone = (CustomTextView) view.findViewById(R.id.txt_phone);
        mTxtResend = (CustomTextView) view.findViewById(R.id.txt_resend);
        mEditSecurity = (CustomEditText) view.findViewById(R.id.edit_security_code);
        mBtnSubmit = (CustomButton2View) view.findViewById(R.id.btn_submit);
        mLoadResend = view.findViewById(R.id.load_resend);
        mLoadSubmit = view.findViewById(R.id.load_submit);

        // The submit button gets a grey outline when disabled, the dark primary colour when
        // selected, and the primary colour otherwise.
        Drawable disableDrawable = DrawableColorUtil.getInstance(getContext())
                .getHollowRoundColorDrawable(R.color.grey_d7, R.dimen.padding_1dp, R.dimen
                        .padding_24dp, 0);
        Drawable pressedDrawable = DrawableColorUtil.getInstance(getContext())
                .getRoundColorDrawable(R.color.primary_dark, R.dimen.padding_24dp);
        Drawable normalDrawable = DrawableColorUtil.getInstance(getContext())
                .getRoundColorDrawable(R.color.primary, R.dimen.padding_24dp);
        mStateSubmit = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so the disabled state is listed
        // first and the empty state set, which matches everything, must stay last.
        mStateSubmit.addState(new int[]{-android.R.attr.state_enabled}, disableDrawable);
        mStateSubmit.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
        mStateSubmit.addState(new int[]{}, normalDrawable);

        // setBackground exists only from API 16; older releases need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBtnSubmit.setBackground(mStateSubmit);
            // The submit spinner uses the normal background, so it looks like the button it stands
            // in for while loading.
            mLoadSubmit.setBackground(normalDrawable);
        } else {
            mBtnSubmit.setBackgroundDrawable(mStateSubmit);
            mLoadSubmit.setBackgroundDrawable(normalDrawable);
        }
        mBtnSubmit.setEnabled(false);

        SpannableString ss = new SpannableString(getString(R.string.register_security_hint));
        // The hint is drawn at 18 dip whatever the field's own text size.
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(18, true);
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mEditSecurity.setHint(new SpannedString(ss));
        mEditSecurity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isWrong) {
                    isWrong = false;
                    mEditSecurity.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                }
                // Submit turns on at four or more characters: "123" keeps it disabled, "1234"
                // enables it and turns its text white, and deleting back to three disables it and
                // greys the text. The isEnabled checks skip updates that change nothing.
                if (s.length() >= 4) {
                    if (!mBtnSubmit.isEnabled()) {
                        mBtnSubmit.setEnabled(true);
                        mBtnSubmit.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    }
                } else {
                    if (mBtnSubmit.isEnabled()) {
                        mBtnSubmit.setEnabled(false);
                        mBtnSubmit.setTextColor(ContextCompat.getColor(getContext(), R.color
                                .grey_d7));
                    }
                }
            }
        });

        mBtnSubmit.setOnClickListener(this);
        mTxtResend.setOnClickListener(this);
        view.findViewById(R.id.image_back).setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same keys onCreateView reads, so a recreated fragment keeps the latest
        // reference code.
        outState.putString("phone_number", mPhone);
        outState.putString("country_code", mCountry);
        outState.putString("bundle_security_code", mReferenceCode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            // The spinner stands in for the button until a callback calls hideSubmitLoading; an
            // invisible button takes no taps, so no second submit starts meanwhile.
            showSubmitLoading();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService
                    (Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditSecurity.getWindowToken(), 0);
            // The request and its data object are built only once; later submits refresh the
            // fields on that same data object and run it again.
            if (mSMSVerReq == null || mSMSVerData == null) {
                mSMSVerReq = new SMSVerificationRequest();
                mSMSVerData = new PhoneVerification.ValidateRequest();
                mSMSVerData.setTarget(PhoneVerification.Target.REGISTER);
                mSMSVerReq.setRequest(mSMSVerData);
                mSMSVerReq.register(smsVerCallback);
            }
            mVerificationCode = mEditSecurity.getText().toString();
            mSMSVerData.setPhoneNumber(mPhone);
            mSMSVerData.setCountryCode(mCountry);
            mSMSVerData.setReferenceCode(mReferenceCode);
            mSMSVerData.setVerificationCode(mVerificationCode);
            mSMSVerReq.run();
        } else if (v.getId() == R.id.txt_resend) {
            // The resend link stays behind a spinner until smsSentCallback reports back.
            showResendLoading();
            resendSMS();
        } else if (v.getId() == R.id.image_back) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    /**
     * Counts down from 5: the label shows 5 at once, then 4, 3, 2, 1 and 0 a second apart, and on
     * the next tick, about six seconds in, it shows the resend text and is enabled again.
     */
    private void initTime() {
        mTxtResend.setEnabled(false);
        mResendTime = 5;
        // getString needs an attached fragment, so the label is only set while attached.
        if (getActivity() != null) {
            mTxtResend.setText(getString(R.string.register_resend_time, mResendTime));
        }
        // The Handler and Runnable are made once and reused by every restart.
        if (mHandler == null) {
            mHandler = new Handler();
            // Counts down once per second, then re-enables the resend option
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Once the fragment is detached the runnable stops posting itself, which ends
                    // the countdown.
                    if (getActivity() != null) {
                        if (mResendTime > 0) {
                            mResendTime--;
                            mTxtResend.setText(getString(R.string.register_resend_time,
                                    mResendTime));
                            mHandler.postDelayed(mRunnable, 1000L);
                        } else {
                            mTxtResend.setText(R.string.resend);
                            mTxtResend.setEnabled(true);
                        }
                    }
                }
            };
        }
        mHandler.postDelayed(mRunnable, 1000L);
    }

    private void resendSMS() {
        // Built once with its callback registered; each resend sets target, country and phone on
        // the same data object before running.
        if (mSMSSentData == null || mSMSSentReq == null) {
            mSMSSentReq = new SMSSentNewRequest();
            mSMSSentData = new PhoneVerification.GenerateRequest();
            mSMSSentReq.setRequest(mSMSSentData);
            mSMSSentReq.register(smsSentCallback);
        }
        mSMSSentData.setTarget(PhoneVerification.Target.REGISTER);
        mSMSSentData.setCountryCode(mCountry);
        mSMSSentData.setPhoneNumber(mPhone);
        mSMSSentReq.run();
    }

    private void hideResendLoading() {
        // INVISIBLE in the matching show method keeps the link's space, so the layout does not
        // shift while the spinner shows.
        mTxtResend.setVisibility(View.VISIBLE);
        mLoadResend.setVisibility(View.GONE);
    }

    private void showResendLoading() {
        mTxtResend.setVisibility(View.INVISIBLE);
        mLoadResend.setVisibility(View.VISIBLE);
    }

    private void hideSubmitLoading() {
        // The same swap for the submit button and its spinner.
        mBtnSubmit.setVisibility(View.VISIBLE);
        mLoadSubmit.setVisibility(View.GONE);
    }

    private void showSubmitLoading() {
        mBtnSubmit.setVisibility(View.INVISIBLE);
        mLoadSubmit.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Drops pending countdown ticks so the runnable does not run after destruction.
            mHandler.removeCallbacks(mRunnable, null);
        }
        if (mSMSVerReq != null) {
            // Callbacks are detached so replies that arrive later do not reach this fragment.
            mSMSVerReq.unregister(smsVerCallback);
        }
        if (mSMSSentReq != null) {
            mSMSSentReq.unregister(smsSentCallback);
        }
        super.onDestroy();
    }
}
