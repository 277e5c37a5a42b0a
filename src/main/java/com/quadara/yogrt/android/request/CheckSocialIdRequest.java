/*
 * Sends a social-login lookup and, when the server returns user data, turns it into an AccessToken
 * that is stored through YogrtSdk before success is reported. Call setRequest before run.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.commons.constant.UserType;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.SocialLogin;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CheckSocialIdRequest extends BaseRequest {
    private SocialLogin.Request request;

    public void setRequest(SocialLogin.Request request) {
        this.request = request;
    }

    @Override
    protected void doRequest() {
        mService.checkSocialId(request, new retrofit.Callback<DataResponse<SocialLogin.Response>>() {
            @Override
            public void success(DataResponse<SocialLogin.Response> responseDataResponse, Response response) {
                // Stored before data is checked, so getResponse shows the reply even when the call
                // reports failure.
                mResponse = responseDataResponse;

                SocialLogin.Response data = responseDataResponse.getData();
                // Only the presence of data decides the outcome here; the reply code is not
                // examined, unlike dataResponse in the base class.
                if (data != null) {
                    AccessToken token = new AccessToken();
                    token.setBirthday(data.getBirthDate());
                    token.setGender(data.getGender().toString());
                    token.setName(data.getName());
                    token.setToken(data.getToken());
                    token.setUid(data.getUid());
                    token.setProfileUrl(data.getImgUrl());
                    // The token type is always set to FACEBOOK, whatever the request carried.
                    token.setType(UserType.FACEBOOK.name());

                    YogrtSdk.setToken(token);

                    CheckSocialIdRequest.this.success();
                } else {
                    CheckSocialIdRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Cleared on a transport error so that getResponse does not return a reply left
                // over from an earlier run.
                mResponse = null;
                CheckSocialIdRequest.this.failure(code);
            }
        });
    }

}
