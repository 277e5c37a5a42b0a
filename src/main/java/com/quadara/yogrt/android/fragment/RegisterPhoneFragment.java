/*
 * Collects a country code and phone number and, on Next, sends them with target REGISTER through
 * one reused SMSSentNewRequest whose callback is smsSentCallback. While the request runs, the Next
 * button is hidden and a loading view is shown in its place. When the reply arrives and the
 * fragment is still attached, the two are swapped back. On success the number, the country code
 * and the reply's reference code go in a Bundle to RegisterSecurityFragment, which is added over
 * this fragment; on failure a toast gives the reason. The callback is registered on the first send
 * and unregistered in onDestroy.
 */
package com.quadara.yogrt.android.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.SMSSentNewRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.ConstantYogrt;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.ResponseUtils;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;
import com.quadara.yogrt.commons.constant.ExceptionStatus;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;

/**
 * First step of phone registration: country code and number. Next asks the server to send a code
 * and moves on to RegisterSecurityFragment with the number and the reply's reference code.
 */
public class RegisterPhoneFragment extends Fragment implements View.OnClickListener {
    private CustomEditText mEditCountryCode;
    private CustomEditText mEditPhone;
    private CustomButton2View mBtnNext;
    private View mLoadView;
    private String mCountry;
    private String mPhone;
    /**
     * Created on the first Next tap that has a number, then reused for every later tap.
     */
    private SMSSentNewRequest mSMSSentReq;
    /**
     * The body that mSMSSentReq sends; its fields are overwritten before each run, so nothing
     * carries over from a previous tap.
     */
    private PhoneVerification.GenerateRequest mSMSSentData;

    /**
     * Nothing happens once the fragment is detached, because the toasts and the switch need an
     * activity. The failure toasts are RegisterSecurityFragment's.
     */
    private BaseRequest.Callback smsSentCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                hideLoading();
                // The cast matches the DataResponse<GenerateResponse> that SMSSentNewRequest
                // stores in its success callback.
                DataResponse<PhoneVerification.GenerateResponse> response =
                        (DataResponse<PhoneVerification.GenerateResponse>) mSMSSentReq.getResponse();
                Bundle bundle = new Bundle();
                bundle.putString(ConstantYogrt.BUNDLE_PHONE_NUMBER, mPhone);
                // This key is a literal rather than a ConstantYogrt constant, so the receiving
                // fragment must read the country under this exact string.
                bundle.putString("country_code", mCountry);
                bundle.putString(ConstantYogrt.BUNDLE_SECURITY_CODE, response.getData().getReferenceCode());
                FragmentSwitcher.addFragment(activity, RegisterSecurityFragment.class,
                        RegisterPhoneFragment.this, bundle);
            }
        }

        @Override
        public void onFail(int code) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                hideLoading();
                // A null response means the transport itself failed, because SMSSentNewRequest
                // clears mResponse then. Code 103 (ALREADY_EXIST) gets its own message, and every
                // other code goes through mappingCode; for example, 1 gives remind_relogin.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_phone, container, false);
        mEditCountryCode = (CustomEditText) view.findViewById(R.id.edit_country_code);
        mEditPhone = (CustomEditText) view.findViewById(R.id.edit_phone);
        mBtnNext = (CustomButton2View) view.findViewById(R.id.btn_next);
        mLoadView = view.findViewById(R.id.register_loading);
        // The country code starts as the SIM's, when it is known.
        if (YogrtSdk.getCountyCode() != 0) {
            mEditCountryCode.setText(String.valueOf(YogrtSdk.getCountyCode()));
        }
        // A StateListDrawable that shows a primary pill normally and a primary_dark pill while
        // pressed.
        Drawable nextDraw = DrawableColorUtil.getInstance(getContext()).getClickableDrawable(
                DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary)
                , DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary_dark));
        // setBackground exists only from API 16, so older versions need setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBtnNext.setBackground(nextDraw);
        } else {
            mBtnNext.setBackgroundDrawable(nextDraw);
        }
        mBtnNext.setOnClickListener(this);
        view.findViewById(R.id.image_back).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_next) {
            // Kept in fields so the next step gets exactly the number that the code was sent to.
            mPhone = mEditPhone.getText().toString().trim();
            mCountry = mEditCountryCode.getText().toString().trim();
            // An empty number stops here with a toast, before the loading view appears. The
            // country code is not checked, so an empty field is sent as an empty string.
            if (TextUtils.isEmpty(mPhone)) {
                Toast.makeText(getActivity(), R.string.register_phone_empty, Toast.LENGTH_LONG).show();
                return;
            }
            // An INVISIBLE button receives no clicks, so a second tap cannot send another code
            // while this one is pending.
            showLoading();
            // The request is built once and its callback registered that one time.
            if (mSMSSentReq == null || mSMSSentData == null) {
                mSMSSentReq = new SMSSentNewRequest();
                mSMSSentData = new PhoneVerification.GenerateRequest();
                mSMSSentReq.setRequest(mSMSSentData);
                mSMSSentReq.register(smsSentCallback);
            }
            // Set on every tap because the same body object is reused.
            mSMSSentData.setTarget(PhoneVerification.Target.REGISTER);
            mSMSSentData.setCountryCode(mCountry);
            mSMSSentData.setPhoneNumber(mPhone);
            mSMSSentReq.run();
        } else if (v.getId() == R.id.image_back) {
            // getActivity is null once the fragment is detached, so back is forwarded only while
            // it is attached.
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    private void hideLoading() {
        mBtnNext.setVisibility(View.VISIBLE);
        mLoadView.setVisibility(View.GONE);
    }

    private void showLoading() {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift while
        // loading.
        mBtnNext.setVisibility(View.INVISIBLE);
        mLoadView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // mSMSSentReq stays null if no number was ever sent, and then there is nothing to
        // unregister.
        if (mSMSSentReq != null) {
            mSMSSentReq.unregister(smsSentCallback);
        }
        super.onDestroy();
    }
}
