/*
 * Posts the GenerateRequest set through setRequest to mService.sendSMSVerification, stores the
 * reply in mResponse and signals success or failure with a code through BaseRequest.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the server to send a verification code to a phone number; the reply's data holds the
 * reference code that validation needs.
 */
public class SMSSentNewRequest extends BaseRequest {
    /**
     * Held by reference, so changes the caller makes to the same object before run are what gets
     * sent.
     */
    private PhoneVerification.GenerateRequest mRequest;

    public void setRequest(PhoneVerification.GenerateRequest request) {
        mRequest = request;
    }

    @Override
    protected void doRequest() {
        mService.sendSMSVerification(mRequest, new retrofit.Callback<DataResponse<PhoneVerification.GenerateResponse>>() {
            @Override
            public void success(DataResponse<PhoneVerification.GenerateResponse> responseDataResponse, Response response) {
                mResponse = responseDataResponse;
                if (dataResponse(responseDataResponse)) {
                    SMSSentNewRequest.this.success();
                } else {
                    if (mResponse != null) {
                        // The reply's status code replaces code, so onFail can tell, for example,
                        // 103 (ALREADY_EXIST) from other codes.
                        code = mResponse.getCode();
                    }
                    SMSSentNewRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Null here is how callers such as RegisterPhoneFragment tell a transport failure
                // from a server refusal.
                mResponse = null;
                SMSSentNewRequest.this.failure(code);
            }
        });
    }
}
