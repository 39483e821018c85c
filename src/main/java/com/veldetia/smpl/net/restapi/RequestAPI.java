/*
 * Declares the REST calls the client makes, as a Retrofit interface. Each method's URL is PATH
 * joined to one endpoint constant. The {productId} placeholder, and any other placeholder, is
 * filled from the matching @Path argument. Each method returns a Retrofit Call that the caller
 * must execute or enqueue before a request is sent. Request bodies and responses go through the
 * converter set on the Retrofit instance, except the raw RequestBody uploads. Both registration
 * methods share the /register URL and the X-Smpl-Msisdn header, and differ only in body, query and
 * response type.
 */
package com.veldetia.smpl.net.restapi;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.MetaInfo;
import com.veldetia.smpl.pojo.PokeObj;
import com.veldetia.smpl.pojo.RegisterPhaseTwoResponse;
import com.veldetia.smpl.pojo.ReportRequest;
import com.veldetia.smpl.pojo.ShareCode;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.pojo.TermsAndConditionsHash;
import com.veldetia.smpl.pojo.UselessEmptyPojo;

public interface RequestAPI {

    /**
     * PATH has no leading slash, so Retrofit resolves it against the base URL's path. Every
     * endpoint constant starts with a slash, so a joined path looks like
     * "api/smpl/{productId}/sync".
     */
    String PATH           = "api/smpl/{productId}";
    String RESET_ENDPOINT = "/reset";
    String SYNC_ENDPOINT  = "/sync";
    String EVENT_ENDPOINT = "/event";
    String TOP_UP_ENDPOINT = "/topup/{code}";
    String PURCHASE_ENDPOINT = "/purchase/{id}";
    String BALANCE_ENDPOINT = "/balance";
    String HISTORY_ENDPOINT = "/history";
    String POKE_UPDATE_ENDPOINT = "/poke/{pokeId}";
    String REFERRER_UPDATE_ENDPOINT = "/referrer/{referrercode}";
    String UNREG_ENDPOINT = "/unregister";
    String DEVICE_INFO_ENDPOINT = "/deviceinfo";
    String SHARE_ENDPOINT = "/sharecode";
    String TEC_HASH_ENDPOINT = "/tchash";
    String TEC_HASH_UPDATE_ENDPOINT = "/tc/{tchash}";
    String REGISTER_ENDPOINT = "/register";
    String UPLOAD_ENDPOINT = "/logupload";
    String PREREG_EVENT_ENDPOINT = "/revent";
    String PREREG_UPLOAD_ENDPOINT = "/rlogupload";

    @GET(PATH + RESET_ENDPOINT)
    Call<UselessEmptyPojo> reset(@Path("productId") String productId, @Query("skiptrial") Boolean skiptrial);

    /**
     * version is a primitive int and is always sent. fullsync and hash are left out of the query
     * when null.
     */
    @GET(PATH + SYNC_ENDPOINT)
    Call<SyncInfo> sync(@Path("productId") String productId, @Query("fullsync") Boolean fullsync, @Query("version") int version, @Query("hash") String hash);

    @POST(PATH + EVENT_ENDPOINT)
    Call<UselessEmptyPojo> report(@Path("productId") String productId, @Body ReportRequest reportRequest);

    @POST(PATH + PREREG_EVENT_ENDPOINT)
    Call<UselessEmptyPojo> preRegReport(@Path("productId") String productId, @Body ReportRequest reportRequest);

    @POST(PATH + TOP_UP_ENDPOINT)
    Call<Balance> topUp(@Path("productId") String productId, @Body MetaInfo metainfo, @Path("code") String code, @Query("validation") String validation);

    @GET(PATH + BALANCE_ENDPOINT)
    Call<Balance> balance(@Path("productId") String productId);

    @GET(PATH + HISTORY_ENDPOINT)
    Call<HistoryPackets> history(@Path("productId") String productId);

    /**
     * The body is a UselessEmptyPojo instance, serialized by the configured converter like any
     * other body. The same holds for referrerUpdate and tecHashUpdate.
     */
    @POST(PATH + POKE_UPDATE_ENDPOINT)
    Call<PokeObj> poke(@Path("productId") String productId, @Path("pokeId") String pokeId, @Body UselessEmptyPojo pojo);

    @POST(PATH + REFERRER_UPDATE_ENDPOINT)
    Call<UselessEmptyPojo> referrerUpdate(@Path("productId") String productId, @Path("referrercode") String referrerCode, @Body UselessEmptyPojo pojo);

    /**
     * purchase returns a SyncInfo, the same response type as sync, so callers can read the updated
     * packet state from it.
     */
    @POST(PATH + PURCHASE_ENDPOINT)
    Call<SyncInfo> purchase(@Path("productId") String productId, @Body MetaInfo metainfo, @Path("id") String packetId);

    /**
     * Uses HTTP DELETE with no body; only the product id identifies what is removed.
     */
    @DELETE(PATH + UNREG_ENDPOINT)
    Call<UselessEmptyPojo> unRegister(@Path("productId") String productId);

    @POST(PATH + DEVICE_INFO_ENDPOINT)
    Call<UselessEmptyPojo> deviceInfoUpdate(@Path("productId") String productId, @Body DeviceInfo devInfo);

    @GET(PATH + SHARE_ENDPOINT)
    Call<ShareCode> share(@Path("productId") String productId);

    @GET(PATH + TEC_HASH_ENDPOINT)
    Call<TermsAndConditionsHash> tecHash(@Path("productId") String productId);

    @POST(PATH + TEC_HASH_UPDATE_ENDPOINT)
    Call<UselessEmptyPojo> tecHashUpdate(@Path("productId") String productId, @Path("tchash") String tchash, @Body UselessEmptyPojo pojo);

    /**
     * Sends a DeviceInfo body and the msisdn header to /register and expects no payload beyond
     * UselessEmptyPojo. registerPhaseTwo posts to the same URL with an empty body instead.
     */
    @POST(PATH + REGISTER_ENDPOINT)
    Call<UselessEmptyPojo> registerPhaseOne(@Path("productId") String productId, @Body DeviceInfo deviceInfo, @Header("X-Smpl-Msisdn") String msisdn);

    /**
     * A null referrerCode omits the referrercode query parameter.
     */
    @POST(PATH + REGISTER_ENDPOINT)
    Call<RegisterPhaseTwoResponse> registerPhaseTwo(@Path("productId") String productId, @Body UselessEmptyPojo pojo, @Header("X-Smpl-Msisdn") String msisdn, @Query("referrercode") String referrerCode);

    /**
     * The body is an OkHttp RequestBody, which Retrofit sends as-is without the converter. The
     * caller therefore sets its content type and bytes.
     */
    @POST(PATH + UPLOAD_ENDPOINT)
    Call<UselessEmptyPojo> upload(@Path("productId") String productId, @Body RequestBody logupload);

    /**
     * Same shape as upload but posts to /rlogupload. preRegReport likewise mirrors report against
     * /revent.
     */
    @POST(PATH + PREREG_UPLOAD_ENDPOINT)
    Call<UselessEmptyPojo> preRegUpload(@Path("productId") String productId, @Body RequestBody logupload);
}
