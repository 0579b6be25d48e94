/*
 * Declares the Retrofit endpoints the SDK uses to talk to its server. Each method maps to one HTTP
 * request: @Path values are put into the URL, and @Body objects are serialized by the converter
 * the Retrofit instance is built with. Most methods return a Call, which sends nothing until the
 * caller executes or enqueues it. getPendingPush instead returns an RxJava Observable, which sends
 * its request when subscribed. Every path starts with "/", so Retrofit resolves it against the
 * host root and drops any path segment in the base URL.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.http;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.CheckInRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.CheckInResponse;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ConfirmCheckInRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.ConfirmCheckInResponse;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceInfoRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DeviceProperties;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.DownloadingAcknowledgementMainModel;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.GcmPullResponse;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.LocationRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoEnterpriseActivationRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoEnterpriseLicenseRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoEnterpriseLicenseResponse;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoLockStateRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoPingRequest;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.SyncSettings;
import com.fenvelia.mobilock.nuovo.sdk.internal.models.WipeActionConfirmResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;

public interface RestApi {
    /**
     * Posts the device details and enrollment codes to the v2 sign-in path and decodes the reply
     * into CheckInResponse.
     */
    @POST("/api/v2/users/sign_in")
    Call<CheckInResponse> checkIn(@Body CheckInRequest checkInRequest);

    /**
     * Retrofit URL-encodes deviceId into the path segment, so the id must be known before this
     * call can be built.
     */
    @POST("/api/v1/devices/{device_id}/confirm_checkin.json")
    Call<ConfirmCheckInResponse> confirmCheckIn(@Path("device_id") String deviceId,
                                                @Body ConfirmCheckInRequest request);

    /**
     * A bodiless GET; the device id in the path is the only input the server receives apart from
     * headers.
     */
    @GET("/api/v1/devices/{device_id}/confirm_action.json")
    Call<WipeActionConfirmResponse> confirmAction(@Path("device_id") String deviceId);

    /**
     * The no-argument overload of syncSettings, a GET on the v1 path.
     */
    @GET("/api/v1/devices/settings.json")
    Call<SyncSettings> syncSettings();

    /**
     * Same method name as the GET above, but this overload POSTs the lock state to the v2 path;
     * both decode into SyncSettings.
     */
    @POST("/api/v2/devices/settings.json")
    Call<SyncSettings> syncSettings(@Body NuovoLockStateRequest lockStateRequest);

    /**
     * Returns the raw ResponseBody, so the caller parses it and must close it to release the
     * connection.
     */
    @GET("/api/v1/devices/home_page_settings.json")
    Call<ResponseBody> syncLockScreenSettings();

    /**
     * Wraps DeviceInfo in DeviceInfoRequest so the body nests it under a device key.
     */
    @PUT("/api/v1/devices/update.json")
    Call<ResponseBody> updateDeviceInfo(@Body DeviceInfoRequest updateRequest);

    /**
     * Get the pending PUSHES
     */
    @GET("/api/v1/system_messages/pending.json")
    Observable<List<GcmPullResponse>> getPendingPush();

    /**
     * jobId is a long in the path, and the body is a plain map of string keys to long values.
     */
    @PUT("/api/v1/system_messages/{job_id}")
    Call<SyncSettings> sendPushAcknowledge(@Path("job_id") long jobId, @Body Map<String, Long> pushAcknowledge);

    /**
     * Get the ELM License key
     */
    @POST("/api/v1/enterprise/sdk_licence_key.json")
    Call<NuovoEnterpriseLicenseResponse> getELMKey(@Body NuovoEnterpriseLicenseRequest licenseRequest);

    /**
     * Sends the lock state to the device-specific path, unlike the settings POST that takes the
     * same body type.
     */
    @PUT("/api/v1/devices/{device_id}/device_state.json")
    Call<ResponseBody> updateLockState(@Path("device_id") String deviceId, @Body NuovoLockStateRequest lockStateRequest);

    @PUT("/api/v1/devices/ping.json")
    Call<ResponseBody> nuovoPing(@Body NuovoPingRequest pingRequest);

    @POST("/api/v1/locations.json")
    Call<ResponseBody> updateLocation(@Body LocationRequest locationRequest);

    /**
     * Get the properties related to a device
     */
    @GET("/api/v1/devices/device_properties.json")
    Call<DeviceProperties> getDeviceProperties();

    @POST("/api/v2/devices/{device_id}/sdk_activation.json")
    Call<ResponseBody> syncELMActivationStatus(@Path("device_id") String deviceId,
                                               @Body NuovoEnterpriseActivationRequest nuovoActivationRequest);

    @POST("/api/v1/devices/log_app_status")
    Call<ResponseBody> sendDownloadAckStatus(@Body DownloadingAcknowledgementMainModel downloadingAckRequest);

    @Multipart
    @POST("/api/v1/devices/{device_id}/logs.json")
    Call<ResponseBody> uploadLogsFile(@Path("device_id") int deviceId, @Part MultipartBody.Part file);
}
