/*
 * Sends a post body and four image slots through mService.addPost, keeps the reply in mResponse
 * and reports through BaseRequest's success, or through failure with the reply's code.
 */
package com.quadara.yogrt.android.request;

import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.commons.http.entity.DataResponse;

import java.util.Arrays;

import retrofit.RetrofitError;

/**
 * Posts a text with up to four images; the reply's id gives the post's link
 * (Build.getPostShareLink).
 */
public class CreatePostRequest extends BaseRequest {

    public static class Request {
        public String content;
    }

    public static class Response {
        public long id;
    }

    private Request request;
    private TypedMedia[] images;

    /**
     * Images past the fourth are dropped; missing ones are sent as no part.
     */
    public void setRequest(Request request, TypedMedia... images) {
        this.request = request;
        // Arrays.copyOf pads with null to length four; for example, two images give [a, b, null,
        // null], so doRequest can always index 0 to 3.
        this.images = Arrays.copyOf(images, 4);
    }

    public Response getData() {
        // Null before any reply and after a transport failure.
        return mResponse != null ? (Response) mResponse.getData() : null;
    }

    @Override
    protected void doRequest() {
        mService.addPost(images[0], images[1], images[2], images[3], request, new retrofit.Callback<DataResponse<CreatePostRequest.Response>>() {
            @Override
            public void success(DataResponse<CreatePostRequest.Response> responseDataResponse, retrofit.client.Response response) {
                mResponse = responseDataResponse;
                if (dataResponse(responseDataResponse)) {
                    CreatePostRequest.this.success();
                } else {
                    // A rejected reply supplies its own code; otherwise the current code field is
                    // passed on unchanged.
                    if (mResponse != null) {
                        code = mResponse.getCode();
                    }
                    CreatePostRequest.this.failure(code);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Clearing mResponse makes getData answer null after a transport failure.
                mResponse = null;
                CreatePostRequest.this.failure(code);
            }
        });
    }
}
