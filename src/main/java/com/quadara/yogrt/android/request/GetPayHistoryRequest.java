/*
 * Sends the token request to mService.getPayHistory and keeps the reply in mResponse; once a reply
 * has arrived, getData unwraps its Response with the transaction list.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.commons.http.entity.DataResponse;

import java.util.List;

import retrofit.RetrofitError;

/**
 * Fetches the transactions of the user whose token is sent.
 */
public class GetPayHistoryRequest extends BaseRequest {

    public static class Request {
        public String token;
    }

    public static class Response {
        public List<Transaction> transactions;
    }

    public static class Transaction {
        public String id;
        public int type;
        public double price;
        // epoch millis
        public long time;
    }

    private Request request;

    public void setRequest(Request request) {
        this.request = request;
    }

    public Response getData() {
        // Null before any reply and after a transport failure, which clears mResponse.
        return mResponse != null ? (Response) mResponse.getData() : null;
    }

    @Override
    protected void doRequest() {
        mService.getPayHistory(request, new retrofit.Callback<DataResponse<GetPayHistoryRequest.Response>>() {
            @Override
            public void success(DataResponse<GetPayHistoryRequest.Response> responseDataResponse, retrofit.client.Response response) {
                mResponse = responseDataResponse;
                // A reply that dataResponse rejects still counts as a failure, and its own status
                // code is carried to the callback.
                if (dataResponse(responseDataResponse)) {
                    GetPayHistoryRequest.this.success();
                } else {
                    if (mResponse != null) {
                        code = mResponse.getCode();
                    }
                    GetPayHistoryRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // No reply body exists on a transport error, so mResponse is cleared and callers
                // reading it see null.
                mResponse = null;
                GetPayHistoryRequest.this.failure(code);
            }
        });
    }
}
