package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the server for a transaction id before a payment; a reply with code 1 (the token is no
 * longer valid) reaches onFail as 1.
 */
public class GetTransactionIdRequest extends BaseRequest {

    public static class Request {
        public String token;
        public int price;
        public String type;
    }

    private Request request;

    /**
     * doRequest sends whatever object was set here last.
     */
    public void setRequst(Request request) {
        this.request = request;
    }

    /**
     * The reply's data string; null before a reply.
     */
    public String getTransactionId() {
        // The reply's data is the transaction id string itself, not an object around it.
        return mResponse != null ? (String) mResponse.getData() : null;
    }

    @Override
    protected void doRequest() {
        mService.getTransactionId(request, new retrofit.Callback<DataResponse<String>>() {
            @Override
            public void success(DataResponse<String> responseDataResponse, Response response) {
                mResponse = responseDataResponse;
                if (dataResponse(responseDataResponse)) {
                    GetTransactionIdRequest.this.success();
                } else {
                    if (mResponse != null) {
                        // The reply's own code replaces the field; this is how code 1 reaches
                        // onFail as 1.
                        code = mResponse.getCode();
                    }
                    GetTransactionIdRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Clears an earlier reply so getTransactionId answers null after a transport
                // failure.
                mResponse = null;
                GetTransactionIdRequest.this.failure(code);
            }
        });
    }
}
