/*
 * Declares the Retrofit endpoints that the request classes call. Each method is asynchronous: it
 * returns void and delivers a DataResponse of its endpoint's type to the given Callback. Paths are
 * relative to the endpoint set in ServerManager, and every call goes through its interceptor,
 * which adds the signing headers.
 */
package com.quadara.yogrt.android.server;

import com.quadara.yogrt.android.entity.TypedMedia;
import com.quadara.yogrt.android.request.CreatePostRequest;
import com.quadara.yogrt.android.request.GetPayHistoryRequest;
import com.quadara.yogrt.android.request.GetTransactionIdRequest;
import com.quadara.yogrt.android.request.LoginRequest;
import com.quadara.yogrt.commons.http.entity.DataResponse;
import com.quadara.yogrt.commons.http.entity.PhoneVerification;
import com.quadara.yogrt.commons.http.entity.Register;
import com.quadara.yogrt.commons.http.entity.SocialLogin;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;

public interface YogrtService {
    /**
     * Multipart upload with four image parts and the post object as a separate part; Retrofit
     * skips a part whose value is null, so unused image slots can be passed as null.
     */
    @Multipart
    @POST("/p/v2/api/timeline/add")
    void addPost(@Part("image1")
                                     TypedMedia file1,@Part("image2")
                                     TypedMedia file2,@Part("image3")
                                     TypedMedia file3,@Part("image4")
                                     TypedMedia file4,
                                     @Part("post")
                                     CreatePostRequest.Request request,
                                     Callback<DataResponse<CreatePostRequest.Response>> callback);

    /**
     * RegisterUserRequest may pass a null photo, in which case only the data part is sent.
     */
    @Multipart
    @POST("/p/v2/api/register")
    void registerUser(@Part("image")
                      TypedMedia photo,
                      @Part("data")
                      Register.Request request,
                      Callback<DataResponse<Register.Response>> callback);

    /**
     * The only endpoint that declares explicit JSON Content-Type and Accept headers; the body is
     * the fields of LoginRequest.Request.
     */
    @POST("/api/login")
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    void loginUser(@Body
                   LoginRequest.Request request,
                   Callback<DataResponse<LoginRequest.Response>> callback);

    @POST("/socialLogin")
    void checkSocialId(@Body
                       SocialLogin.Request request,
                       Callback<DataResponse<SocialLogin.Response>> callback);

    @POST("/p/v2/api/phone-verification/generate")
    void sendSMSVerification(@Body
                             PhoneVerification.GenerateRequest request,
                             Callback<DataResponse<PhoneVerification.GenerateResponse>> callback);

    @POST("/p/v2/api/phone-verification/validate")
    void verifySMS(@Body
                   PhoneVerification.ValidateRequest request,
                   Callback<DataResponse<PhoneVerification.ValidateResponse>> callback);

    /**
     * The reply's data is a plain string rather than a structured object.
     */
    @POST("/api/transaction")
    void getTransactionId(@Body
                          GetTransactionIdRequest.Request request,
                          Callback<DataResponse<String>> callback);

    @POST("/api/history")
    void getPayHistory(@Body
                          GetPayHistoryRequest.Request request,
                          Callback<DataResponse<GetPayHistoryRequest.Response>> callback);


}
