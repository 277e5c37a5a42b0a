/*
 * Checks an SMS code with the server and reports success or failure; only the last reply is kept.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SMSVerificationRequest extends BaseRequest {
    private PhoneVerification.ValidateRequest mRequest;

    public void setRequest(PhoneVerification.ValidateRequest request){
        mRequest = request;
    }
    @Override
    protected void doRequest() {
        mService.verifySMS(mRequest, new retrofit.Callback<DataResponse<PhoneVerification.ValidateResponse>>() {
            @Override
            public void success(DataResponse<PhoneVerification.ValidateResponse> responseDataResponse, Response response) {
                mResponse = responseDataResponse;
                // Uses response rather than dataResponse, so code 0 counts as success even when
                // the reply carries no data.
                if (response(responseDataResponse)) {
                    SMSVerificationRequest.this.success();
                } else {
                    SMSVerificationRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A transport error clears the last reply and reports code, which is -1 after run.
                mResponse = null;
                SMSVerificationRequest.this.failure(code);
            }
        });
    }
}
