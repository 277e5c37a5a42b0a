/*
 * Shows the first login screen: four buttons (go to login, phone registration, Facebook, guest)
 * and a loading overlay. The login and registration buttons open other fragments and pass along
 * this fragment's arguments. The Facebook button uses the inherited clickFacebook. Guest login
 * runs its own LoginRequest, whose success ends in the inherited onLoginSuccess. showLoading and
 * hideLoading toggle the overlay. The start and stop lifecycle calls are reported to a
 * YogrtActivity host, and onDestroy detaches the guest callback.
 */
package com.quadara.yogrt.android.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadara.yogrt.android.YogrtActivity;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.DrawableColorUtil;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.android.widget.CustomButton2View;

public final class HomeFragment extends BaseLoginFragment implements View.OnClickListener {
    /**
     * Home-screen visibility callbacks; onStart and onStop call the same-named methods on a
     * YogrtActivity host.
     */
    public interface OnHomeFragmentListener {
        void onStartHomeScreen();
        void onStopHomeScreen();
    }

    private CustomButton2View mBtnGoLogin;
    private CustomButton2View mBtnFacebook;
    private CustomButton2View mBtnPhoneRegist;
    private CustomButton2View mBtnGuest;
    private View mLoadView;
    /**
     * Separate from the parent's private mLoginRequest and used only for guest login.
     */
    private LoginRequest mLoginRequest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mBtnGoLogin = (CustomButton2View) view.findViewById(R.id.btn_go_login);
        mBtnFacebook = (CustomButton2View) view.findViewById(R.id.btn_facebook_login);
        mBtnPhoneRegist = (CustomButton2View) view.findViewById(R.id.btn_phone_regist);
        mBtnGuest = (CustomButton2View) view.findViewById(R.id.btn_phone_guest);
        mLoadView = view.findViewById(R.id.login_loading);
        // Each button background is built by getClickableDrawable from two half-circle drawables
        // in two colors. The phone button uses the offset variant with 1dp padding.
        Drawable phoneDraw = DrawableColorUtil.getInstance(getContext()).getClickableDrawable(
                DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawableOffset(R.color.white
                                , R.dimen.padding_1dp, 0)
                , DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawableOffset(R.color.grey_d7
                        , R.dimen.padding_1dp, 0));
        Drawable facebookDraw = DrawableColorUtil.getInstance(getContext()).getClickableDrawable(
                DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.facebook_blue)
                , DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.facebook_blue_50));
        Drawable goLoginDraw = DrawableColorUtil.getInstance(getContext()).getClickableDrawable(
                DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.blue)
                , DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.blue_dark));
        Drawable guestDraw = DrawableColorUtil.getInstance(getContext()).getClickableDrawable(
                DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.just_play_yellow)
                , DrawableColorUtil.getInstance(getContext()).getHalfCircleDrawable(R.color.grey_89));
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBtnPhoneRegist.setBackground(phoneDraw);
            mBtnFacebook.setBackground(facebookDraw);
            mBtnGoLogin.setBackground(goLoginDraw);
            mBtnGuest.setBackground(guestDraw);
        } else {
            mBtnPhoneRegist.setBackgroundDrawable(phoneDraw);
            mBtnFacebook.setBackgroundDrawable(facebookDraw);
            mBtnGoLogin.setBackgroundDrawable(goLoginDraw);
            mBtnGuest.setBackgroundDrawable(guestDraw);
        }
        mBtnGoLogin.setOnClickListener(this);
        mBtnPhoneRegist.setOnClickListener(this);
        mBtnFacebook.setOnClickListener(this);
        mBtnGuest.setOnClickListener(this);
        // The listener makes the overlay clickable, so it absorbs taps meant for the buttons
        // beneath it. onClick has no branch for it.
        mLoadView.setOnClickListener(this);
        // A guest token hides the guest button. INVISIBLE keeps its layout space, so the other
        // buttons do not move.
        if (YogrtSdk.getToken() != null && "GUEST".equals(YogrtSdk.getToken().getType())) {
            mBtnGuest.setVisibility(View.INVISIBLE);
        } else {
            mBtnGuest.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_go_login) {
            // Forwarding getArguments() carries the "action" value on to the next screen, where
            // onLoginSuccess reads it.
            FragmentSwitcher.addFragment(getActivity(), LoginFragment.class, this, getArguments());
        } else if (v.getId() == R.id.btn_phone_regist) {
            FragmentSwitcher.addFragment(getActivity(), RegisterPhoneFragment.class, this, getArguments());
        } else if (v.getId() == R.id.btn_facebook_login) {
            clickFacebook();
        } else if (v.getId() == R.id.btn_phone_guest) {
            showLoading();
            if (mLoginRequest == null) {
                mLoginRequest = new LoginRequest();
            }
            LoginRequest.Request request = new LoginRequest.Request();
            // A guest login sends only the user type, and passes no password to setRequest.
            request.userType = "GUEST";
            mLoginRequest.setRequest(request,null);
            // The callback is registered again on every guest tap, on the same request object.
            mLoginRequest.register(mLoginCallback);
            mLoginRequest.run();
        }
    }


    @Override
    public void FragmentFinish() {

    }

    @Override
    protected void hideLoading() {
        // Relies on mLoadView from onCreateView; a call before the view exists would throw.
        mLoadView.setVisibility(View.GONE);
    }

    @Override
    protected void showLoading() {
        mLoadView.setVisibility(View.VISIBLE);
    }


    private BaseRequest.Callback mLoginCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            // onLoginSuccess may finish the activity or switch fragments; the overlay is hidden
            // afterwards either way.
            onLoginSuccess();
            hideLoading();
        }

        @Override
        public void onFail(int code) {
            // The toast needs an attached activity, but hideLoading still runs while detached.
            if (getActivity() != null) {
                Tools.showToast(getActivity(), R.string.login_failed);
            }
            hideLoading();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof YogrtActivity) {
            ((YogrtActivity) getActivity()).onStartHomeScreen();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof YogrtActivity) {
            ((YogrtActivity) getActivity()).onStopHomeScreen();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The request exists only if guest login was started.
        if (mLoginRequest != null) {
            mLoginRequest.unregister(mLoginCallback);
        }
    }
}
