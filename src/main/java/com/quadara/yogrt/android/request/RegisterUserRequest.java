/*
 * Registers a new user as a multipart upload with an optional photo. On a good reply it stores an
 * AccessToken built from the returned profile and from the user type that was sent, then signals
 * success.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.AccessToken;
import com.quadara.yogrt.android.YogrtSdk;
import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.Register;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterUserRequest extends BaseRequest {

    private Register.Request request;
    private TypedMedia photo;

    public void setRequest(Register.Request request, TypedMedia photo) {
        this.request = request;
        this.photo = photo;
    }

    /**
     * Leaves photo as it was, so on a fresh instance the image part is null.
     */
    public void setRequest(Register.Request request) {
        this.request = request;
    }

    @Override
    protected void doRequest() {
        // The photo goes as the image part and the request as the data part, matching the service
        // declaration.
        mService.registerUser(photo, request,new retrofit.Callback<DataResponse<Register.Response>>() {
            @Override
            public void success(DataResponse<Register.Response> responseDataResponse, Response response) {
                mResponse = responseDataResponse;
                // Needs code 0 and non-null data; any other reply reports the current code, which
                // is -1 after run.
                if (dataResponse(responseDataResponse)) {
                    Register.Response data = responseDataResponse.getData();

                    AccessToken token = new AccessToken();
                    token.setBirthday(data.getBirthDate());

                    token.setName(data.getName());
                    token.setToken(data.getToken());
                    token.setUid(data.getUid());
                    // The type comes from what was sent, not from the reply.
                    token.setType(request.getUserType().toString());
                    token.setProfileUrl(data.getImgUrl());

                    YogrtSdk.setToken(token);

                    RegisterUserRequest.this.success();
                } else {
                    RegisterUserRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                mResponse = null;
                RegisterUserRequest.this.failure(code);
            }
        });
    }
}
