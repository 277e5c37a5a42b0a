/*
 * Builds the password sign-in form: country code, account and password, with a sign-in button that
 * a spinner replaces while a request runs. onClick checks the fields and hands them to
 * BaseLoginFragment.startLogin. The base class then calls back showLoading, hideLoading and
 * loginFail to drive the view.
 */
package com.quadara.yogrt.android.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomButton2View;
import com.quadara.yogrt.android.widget.CustomEditText;

/**
 * Sign-in with a password. An account with '@' is an e-mail; any other account is a phone number
 * in the country code above it. The base class handles the reply and the "action" routing.
 */
public class LoginFragment extends BaseLoginFragment implements View.OnClickListener {
    private CustomEditText mEditCountryCode;
    private CustomEditText mEditAccount;
    private CustomEditText mEditPassword;
    private CustomButton2View mBtnLogin;
    private View mLoadView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mEditCountryCode = (CustomEditText) view.findViewById(R.id.edit_country_code);
        mEditAccount = (CustomEditText) view.findViewById(R.id.edit_account);
        mEditPassword = (CustomEditText) view.findViewById(R.id.edit_password);
        mBtnLogin = (CustomButton2View) view.findViewById(R.id.btn_login);
        mLoadView = view.findViewById(R.id.login_loading);
        // The country code starts as the SIM's, when it is known.
        if (YogrtSdk.getCountyCode() != 0) {
            // A result of 0 means neither a stored code nor a known SIM country, so the field
            // stays empty for the player to fill.
            mEditCountryCode.setText(String.valueOf(YogrtSdk.getCountyCode()));
        }
        // A pressed state in primary_dark over a normal state in primary, both with half-circle
        // ends.
        Drawable loginDraw = DrawableColorUtil.getInstance(getContext()).getClickableDrawable(
                DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary)
                , DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.primary_dark));
        // setBackground exists only from API 16 (JELLY_BEAN); older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBtnLogin.setBackground(loginDraw);
        } else {
            mBtnLogin.setBackgroundDrawable(loginDraw);
        }
        mBtnLogin.setOnClickListener(this);
        view.findViewById(R.id.image_back).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            // The account and country code are trimmed, the password is not, so spaces in a
            // password are kept.
            String account = mEditAccount.getText().toString().trim();
            String password = mEditPassword.getText().toString();
            String countryCode = mEditCountryCode.getText().toString().trim();
            boolean loginWithEmail = account.contains("@");
            // Nothing is sent while a field that this login needs is empty.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)
                    || (!loginWithEmail && TextUtils.isEmpty(countryCode))) {
                Tools.showToast(getActivity(), R.string.login_screen_empty);
                return;
            }
            // The country code is passed even for an e-mail sign-in, where it may be empty.
            startLogin(loginWithEmail, account, password, account, countryCode);
        } else if (v.getId() == R.id.image_back) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void FragmentFinish() {

    }

    @Override
    protected void hideLoading() {
        mBtnLogin.setVisibility(View.VISIBLE);
        mLoadView.setVisibility(View.GONE);
    }

    @Override
    protected void showLoading() {
        // INVISIBLE keeps the button's space, so the form does not shift while the spinner is
        // shown.
        mBtnLogin.setVisibility(View.INVISIBLE);
        mLoadView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void loginFail() {
        // Only the password is cleared, so the player can retry without retyping the account and
        // country code.
        mEditPassword.setText("");
    }
}
