/*
 * Supplies the login logic shared by login screens: email or mobile password login, and Facebook
 * login. Facebook login runs the server login and, when the server reports USER_NOT_FOUND,
 * registers a new account from the stored Facebook profile. Facebook login goes through ShareTools
 * with a lazily created CallbackManager, and onActivityResult forwards activity results to it. The
 * profile fields, mLoginRequest and mRegisterUserRequest are shared across these steps, and every
 * successful path ends in onLoginSuccess, which routes by the "action" argument. Subclasses supply
 * showLoading and hideLoading, and may override the empty hooks that mHandler calls for its
 * message codes.
 */
package com.quadara.yogrt.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.android.request.BaseRequest;
import com.quadara.yogrt.android.request.CheckSocialIdRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.android.request.RegisterUserRequest;
import com.quadara.yogrt.android.sdk.R;
import com.quadara.yogrt.android.utils.Build;
import com.quadara.yogrt.android.utils.ShareTools;
import com.quadara.yogrt.android.utils.Tools;
import com.quadara.yogrt.commons.constant.Client;
import com.quadara.yogrt.commons.constant.ExceptionStatus;
import com.quadara.yogrt.commons.constant.Gender;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.Register;
import com.facebook.CallbackManager;

public abstract class BaseLoginFragment extends Fragment {
    /**
     * Held only between onAttach and onDetach; null outside that window.
     */
    private Activity mActivity;
    private CheckSocialIdRequest mCheckSocialIdRequest;
    /**
     * Shared by the Facebook and password logins; whichever path runs first creates it.
     */
    private LoginRequest mLoginRequest;
    private RegisterUserRequest mRegisterUserRequest;
    protected CallbackManager manager;
    // Facebook profile data from the last Facebook login
    private String mFBEmail = null;
    private String mFBBirthday = null;
    private String mFBGender = null;
    private String mFBToken = null;
    private String mFBName = null;
    private String mFBId = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCheckSocialIdRequest = new CheckSocialIdRequest();
        mRegisterUserRequest = new RegisterUserRequest();
    }


    protected void onLoginSuccess() {
        // Returns early after detach, since every branch below needs the host activity.
        if (getActivity()==null){
            return;
        }
        if (getArguments()!=null) {
            String action = getArguments().getString("action");
            if ("pay".equals(action)) {
                Bundle bundle = getArguments();
                // getArguments() returns the fragment's own bundle, so "uid" is added to it in
                // place before it is handed to RechargeFragment.
                bundle.putString("uid", YogrtSdk.getToken().getUid());
                FragmentSwitcher.replaceFragment(getActivity(), RechargeFragment.class, bundle);
                return;
            } else if ("user_info".equals(action)) {
                FragmentSwitcher.replaceFragment(getActivity(), UserInfoFragment.class, null);
                if (!TextUtils.isEmpty(YogrtSdk.getUserId())) {
                    YogrtSdk.setDCAccountLogin();
                }
                YogrtSdk.resultLogin();
                return;
            }else if("recharge".equals(action)){
                return;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("token", YogrtSdk.getToken());
        // With no arguments, or any other action, the login is reported and the host activity is
        // closed.
        if (!TextUtils.isEmpty(YogrtSdk.getUserId())) {
            YogrtSdk.setDCAccountLogin();
        }
        YogrtSdk.resultLogin();
        if (getActivity()!=null)
        getActivity().finish();
    }

    protected abstract void hideLoading();

    protected abstract void showLoading();

    public abstract void FragmentFinish ();
    //Facebook
    public void clickFacebook() {
        ShareTools.loginFacebook(getActivity(), createManager(), new ShareTools.OnGetFbInfo() {
            @Override
            public void onGetInfo(String fbId, String birthday, String fbEmail, String fbGender, String fbName, String token) {
                showLoading();
                Log.i("ShareTools", "get info");
                // An empty Facebook id counts as a failed Facebook login, so only the loading view
                // is hidden.
                if (!TextUtils.isEmpty(fbId)) {
                    mFBId = fbId;
                    mFBEmail = fbEmail;
                    mFBGender = fbGender;
                    mFBToken = token;
                    mFBName = fbName;
                    mFBBirthday = birthday;
                    //write fb user name
                    if (mActivity != null) {
                        // Skipped while detached, because there is no Context to open the
                        // preferences with.
                        SharedPref.write(SharedPref.YOGRT_FBUSERNAME, fbName, mActivity);
                    }
                    Log.i("dai","facebook name received");
                    // If this path creates the request first, it is created without the handler
                    // that startLogin attaches.
                    if (mLoginRequest==null){
                        mLoginRequest = new LoginRequest();
                    }
                    mLoginRequest.register(socialIdRequestCallback);
                    LoginRequest.Request req = new LoginRequest.Request();
                    req.socialToken = token;
                    req.socialUid = fbId;
                    // The login request uses the "FACEBOOK" string, while the registration below
                    // uses UserType.FACEBOOK.
                    req.userType = "FACEBOOK";
                    mLoginRequest.setRequest(req,null);
                    mLoginRequest.run();
                } else {//something wrong , hide dialog again...
                    hideLoading();
                }
            }

            @Override
            public void onLogin() {
                showLoading();
            }
        });
    }


    /**
     * Reuses a single CallbackManager, so onActivityResult forwards results to the same instance
     * that was passed to the Facebook login.
     */
    protected CallbackManager createManager(){
        if (manager ==null){
            manager = CallbackManager.Factory.create();
        }
        return manager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager is still null if Facebook login was never started, so results are then
        // ignored.
        if (manager!=null)
            manager.onActivityResult(requestCode, resultCode, data);
    }


    // login with email or mobile number
    protected void startLogin(boolean loginWithEmail, String email, String password, String countryPhone, String countryCode) {
        showLoading();
        LoginRequest.Request request = new LoginRequest.Request();
        // Email login sends only the email. Mobile login sends the phone number and country code
        // instead. The password is set in both cases.
        if (loginWithEmail){
            request.email = email;
            request.userType = "EMAIL";
        }else {
            request.mobileNumber = countryPhone;
            request.countryCode = countryCode;
            request.userType = "MOBILE";
        }
        request.password = password;
        // The handler is attached only when the request is created, so it is set once per
        // fragment.
        if (mLoginRequest == null) {
            mLoginRequest = new LoginRequest();
            mLoginRequest.setHandler(mHandler);
        }
        mLoginRequest.setRequest(request,password);
        mLoginRequest.register(loginEmailCallback);
        mLoginRequest.run();
    }

    private BaseRequest.Callback loginFBCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            onLoginSuccess();
        }

        @Override
        public void onFail(int code) {
            hideLoading();
        }
    };

    private BaseRequest.Callback loginEmailCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            onLoginSuccess();
        }

        @Override
        public void onFail(int code) {
            // WRONG_PASSWORD shows the wrong-password message; any other code shows the generic
            // login failure message.
            if (code == ExceptionStatus.WRONG_PASSWORD.getCode()) {
                Tools.showToast(getActivity(), R.string.login_failed_pwd);
            } else {
                Tools.showToast(getActivity(), R.string.login_failed);
            }
            hideLoading();
            // After the toast, MSG_LOGIN_FAIL is posted so that the loginFail hook runs on the
            // handler's thread.
            mHandler.sendEmptyMessage(MSG_LOGIN_FAIL);
        }
    };
    /**
     * Message codes that mHandler dispatches to the matching hooks. This class sends only
     * MSG_LOGIN_FAIL itself.
     */
    public static final int MSG_SHOW_LOADING = 1007;
    public static final int MSG_HIDE_LOADING = 1008;
    public static final int MSG_ACCEPT_WRONG = 1011;
    public static final int MSG_PASSWORD_WRONG = 1012;
    public static final int MSG_LOGIN_FAIL = 1013;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates the
     * fragment. Codes not listed in the switch are ignored.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_SHOW_LOADING:
                    showLoading();
                    break;
                case MSG_HIDE_LOADING:
                    hideLoading();
                    break;
                case MSG_ACCEPT_WRONG:
                    acceptWrong();
                    break;
                case MSG_PASSWORD_WRONG:
                    passwordWrong();
                    break;
                case MSG_LOGIN_FAIL:
                    loginFail();
                    break;
            }
        }
    };
    /**
     * No-op hooks that subclasses may override to react to the handler messages.
     */
    protected void acceptWrong(){};
    protected void passwordWrong(){};
    protected void loginFail(){};
    BaseRequest.Callback socialIdRequestCallback = new BaseRequest.Callback() {
        @Override
        public void onSuccess() {
            Log.i("dai","socialIdRequestCallback onSuccess");
            onLoginSuccess();
        }

        @Override
        public void onFail(int code) {
            // With no response object there is no code to inspect, so the loading view is simply
            // hidden.
            if (mLoginRequest.getResponse()==null){
                hideLoading();
            }else{
                DataResponse<LoginRequest.Response> response = (DataResponse<LoginRequest.Response>) mLoginRequest.getResponse();
                Log.i("dai","getCode = "+response.getCode());
                Log.i("dai","user found = "+ ExceptionStatus.USER_NOT_FOUND.getCode());
                // unknown Facebook user: register a new account with the Facebook profile
                if (response!=null && response.getCode()== ExceptionStatus.USER_NOT_FOUND.getCode()){
                    Register.Request request = new Register.Request();
                    request.setUserType(UserType.FACEBOOK);
                    request.setSocialUid(mFBId);
                    request.setSocialToken(mFBToken);
                    request.setName(mFBName);
                    request.setGender(Gender.toGender(mFBGender));
                    request.setEmail(mFBEmail);
                    request.setBirthDate(mFBBirthday);
                    // The profile picture URL is built from the Facebook id.
                    request.setUrlImage("https://graph.facebook.com/" + mFBId + "/picture?type=large");
                    request.setAppClient(Client.ANDROID);
                    request.setAppVersion(Build.getVersion());
                    // mRegisterUserRequest is created in onCreate and reused, so loginFBCallback
                    // is unregistered before being registered on it again.
                    if (mRegisterUserRequest!=null){
                        mRegisterUserRequest.unregister(loginFBCallback);
                    }
                    mRegisterUserRequest.setRequest(request);
                    mRegisterUserRequest.register(loginFBCallback);
                    mRegisterUserRequest.run();
                }else{
                    hideLoading();
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Captured so that clickFacebook can write preferences without relying on getActivity().
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }
}
