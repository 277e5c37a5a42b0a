/*
 * Logs a user in through the service's login call. It builds an AccessToken from the returned
 * fields and the request's user type, stores it with YogrtSdk, then signals success. Response and
 * Request are the shapes received and posted; their public fields are filled by the caller and by
 * the converter. On a rejected reply, the server's code is passed on to onFail when the reply
 * carries one.
 */
package com.quadara.yogrt.android.request;

import android.os.Handler;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.database.SharedPref;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.RetrofitError;

public class LoginRequest extends BaseRequest {

    public static class Response {
        public String uid;
        public String name;
        public String token;
        public String birthDate;
        public String imgUrl;
        public String gender;
    }

    /**
     * The fields after userType serve social logins; for FACEBOOK, socialUid also feeds the
     * profile picture address.
     */
    public static class Request {
        public String countryCode;
        public String  mobileNumber;
        public String password;
        public String userType;

        public String userName;
        public String socialUid;
        public String email;
        public String socialToken;
    }

    private Request request;
    private Handler mHandler;
    private String mPassWord;

    public void setRequest(Request request, String passWord){
        this.request = request;
        mPassWord = passWord;
    }

    public void setHandler(Handler handler){
        mHandler = handler;
    }

    @Override
    protected void doRequest() {
        mService.loginUser(request, new retrofit.Callback<DataResponse<LoginRequest.Response>>() {
            @Override
            public void success(DataResponse<LoginRequest.Response> responseDataResponse, retrofit.client.Response response) {
                mResponse = responseDataResponse;
                // dataResponse requires code 0 and non-null data, so data below is never null.
                if (dataResponse(responseDataResponse)) {
                    LoginRequest.Response data = responseDataResponse.getData();

                    AccessToken token = new AccessToken();
                    token.setBirthday(data.birthDate);

                    token.setName(data.name);
                    token.setToken(data.token);
                    token.setUid(data.uid);
                    token.setType(request.userType);
                    token.setProfileUrl(data.imgUrl);

                    // For FACEBOOK logins the server's picture and name are replaced: the picture
                    // address is built from socialUid, and the name is the fbUserName value saved
                    // in SharedPref.
                    if ("FACEBOOK".equals(request.userType)) {
                        token.setProfileUrl("https://graph.facebook.com/" + request.socialUid + "/picture?type=large");
                        String userName = SharedPref.read("fbUserName",YogrtSdk.mApplicationContext);
                        token.setName(userName);
                    }

                    YogrtSdk.setToken(token);

                    LoginRequest.this.success();
                } else {
                    // A reply with a code other than -1 sets code first; for example, code 401
                    // reaches onFail as 401. A null reply, or code -1, leaves code as it was,
                    // which is -1 after run.
                    if (mResponse != null && mResponse.getCode() !=-1){
                        code = mResponse.getCode();
                        LoginRequest.this.failure(code);
                    }else {
                        LoginRequest.this.failure(code);
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                mResponse = null;
                LoginRequest.this.failure(code);
            }
        });
    }
}
