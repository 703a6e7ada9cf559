/*
 * Wraps the Zenvalin REST API in asynchronous Retrofit and OkHttp calls. Most public methods take
 * path ids from AppConfiguration, add app, device, locale and reader fields to query maps through
 * updateParameters or updateParams, and enqueue the call. enqueueHandler and onResponseHandler
 * then turn each reply into a JSONObject, JSONArray or Throwable for a NetworkManagerCallback.
 * Apart from the raw log text, request bodies are nested payload classes that Gson serializes, all
 * inheriting app and device fields from BaseParameters. Purchase verification and file downloads
 * have their own callback types, and downloads are copied into the app's files directory. Results
 * always arrive later through callbacks, never as return values.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.google.gson.annotations.SerializedName;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.helper.StringUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * API Client
 * ==========
 * This class is the communication client for the Zenvalin REST API
 *
 */
public class NetworkManager {

    /**
     * Log tag used by the download paths when they report write or connection errors.
     */
    private static final String TAG = "NetworkManager";

    /**
     * Shared instance built when the class loads; its constructor runs getClient, so the Retrofit
     * client exists before any call is made.
     */
    private static final NetworkManager ourInstance = new NetworkManager();

    /**
     * Retrofit-generated implementation of ApiInterface; every public request method goes through
     * it.
     */
    private ApiInterface apiService;
    /**
     * Built lazily by getClient and kept per instance, so each NetworkManager owns its own
     * Retrofit and OkHttp client.
     */
    private Retrofit retrofit = null;

    /**
     * The constructor is public, so callers can build extra instances besides getInstance, each
     * with a separate HTTP client and connection pool.
     */
    public NetworkManager() {
        apiService = getClient().create(ApiInterface.class);
    }

    /**
     * Returns the instance created at class load; it is never replaced.
     */
    public static NetworkManager getInstance() {
        return ourInstance;
    }

    /**
     * Field initializers run when each payload object is constructed, so the body carries the
     * AppConfiguration values of that moment, not of send time. Subclass constructors run
     * afterwards and may overwrite token. Gson also writes these inherited protected fields,
     * leaving out any that are null.
     */
    protected static class BaseParameters  {
        @SerializedName("app_id") protected String app_id = AppConfiguration.getAppId();
        @SerializedName("user_id") protected String user_id = AppConfiguration.getUserId();
        @SerializedName("token") protected String token = AppConfiguration.getAccessToken();
        @SerializedName("device_type") protected String device_type = AppConfiguration.getDeviceType();
        @SerializedName("platform") protected String platform = AppConfiguration.getPlatform();
        @SerializedName("store") protected String store = AppConfiguration.getStore();
        @SerializedName("app_version") protected String app_version = AppConfiguration.getAppVersion();
        @SerializedName("os_version") protected String os_version = AppConfiguration.getOsVersion();
        @SerializedName("app_bundle_version") protected String app_bundle_version = AppConfiguration.getAppBundleVersion();
        @SerializedName("environment") protected String environment = AppConfiguration.getBuildType();
    }

    /**
     * Api Interface
     *
     */
    private interface ApiInterface {

        // app

        // purchases verification
        @POST("api/app/v1/android/verify_multi/{app_id}/{user_id}")
        Call<ResponseBody> purchasesVerification(@Path("app_id") String appId, @Path("user_id") String userId, @Body PurchasesVerificationPayload data);

        /**
         * The String body passes through the scalars converter unchanged, and the header labels
         * that raw text as JSON.
         */
        @POST("api/app/v1/logs/{app_id}/{user_id}")
        @Headers("Content-Type: application/json")
        Call<ResponseBody> sendLogs(@Path("app_id") String appId, @Path("user_id") String userId, @Body String logs);

        /**
         * updateParameters also puts app_id and user_id into the query, so both ids reach the
         * server twice: in the path and in the query.
         */
        @GET("api/app/v1/info/{app_id}/{user_id}")
        Call<ResponseBody> appData(@Path("app_id") String appId, @Path("user_id") String userId, @QueryMap Map<String, String> options);

        /**
         * Only the app id is in the path; reader and device context travel in the query map.
         */
        @GET("api/app/v1/articles/{app_id}")
        Call<ResponseBody> appStories(@Path("app_id") String appId, @QueryMap Map<String, String> options);

        /**
         * readerId is supplied by the caller, not read from Reader or AppConfiguration.
         */
        @GET("api/app/v1/note/{app_id}/{reader_id}")
        Call<ResponseBody> appNotes(@Path("app_id") String appId, @Path("reader_id") String readerId, @QueryMap Map<String, String> options);

        /**
         * Sends note changes both as query options and as a Gson-serialized NoteParameters body.
         */
        @PUT("api/app/v1/note/{app_id}/{reader_id}")
        Call<ResponseBody> appNotesUpdate(@Path("app_id") String appId, @Path("reader_id") String readerId, @QueryMap Map<String, String> options, @Body NoteParameters parameters);

        /**
         * No path ids: the app, device and reader fields all travel in the query map, and Retrofit
         * turns each Object value into text through its string form.
         */
        @POST("api/app/v1/purchases/coupon")
        Call<ResponseBody> userRedeem(@QueryMap Map<String, Object> params);

        // users

        @POST("api/app/v1/readers/{app_id}/signin")
        Call<ResponseBody> userSignIn(@Path("app_id") String appId, @Body LoginParameters parameters);

        /**
         * Body is SignupParameters, which always asks for the newsletter and records the
         * configured signup source.
         */
        @POST("api/app/v1/readers/{app_id}/signup")
        Call<ResponseBody> userSignUp(@Path("app_id") String appId, @Body SignupParameters parameters);

        /**
         * Email and token are placed in path segments and URL-encoded by Retrofit; the same values
         * are also in the ProfileParameters body.
         */
        @PUT("api/app/v1/readers/{app_id}/{user_email}/{user_token}")
        Call<ResponseBody> userUpdate(@Path("app_id") String appId, @Path("user_email") String email, @Path("user_token") String token, @Body ProfileParameters parameters);

        /**
         * Identifies the reader by email and token in the path, with the shared query fields added
         * by updateParameters.
         */
        @GET("api/app/v1/readers/{app_id}/{user_email}/{user_token}")
        Call<ResponseBody> userProfile(@Path("app_id") String appId, @Path("user_email") String email, @Path("user_token") String token, @QueryMap Map<String, String> options);

        /**
         * POST with no body; all data is in the path and query.
         */
        @POST("api/app/v1/readers/{app_id}/{user_email}/{user_token}/resend_confirmation_email")
        Call<ResponseBody> userResendConfirm(@Path("app_id") String appId, @Path("user_email") String email, @Path("user_token") String token, @QueryMap Map<String, String> options);

        /**
         * Uses PATCH with a JSON body holding only the email plus the base app fields.
         */
        @PATCH("api/app/v1/readers/{app_id}/passwords/new")
        Call<ResponseBody> userForgotPassword(@Path("app_id") String appId, @Body ForgotPasswordParameters parameters);

        /**
         * DELETE carries no body, so only the path identifies the reader; the other fields of
         * ProfileDeleteParameters are never sent.
         */
        @DELETE("api/app/v1/readers/{app_id}/{user_email}/{user_token}")
        Call<ResponseBody> userDelete(@Path("app_id") String appId, @Path("user_email") String email, @Path("user_token") String token);

        // download files
        @GET
        Call<ResponseBody> downloadFileWithUrl(@Url String fileUrl);

    }

    /**
     * Retrofit Client
     * ===============
     *
     * @return retrofit
     */
    private Retrofit getClient() {
        // Builds the client once; later calls return the cached Retrofit.
        if (retrofit==null) {

            // A request fails through onFailure if connecting or writing takes over 5 seconds, or
            // if there is a gap of over 10 seconds between reads.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

            // The API server is https://www.zenvalin.com/ unless the zenvalin.api.url setting
            // names another one, such as a local server for runs and tests.
            // Scalars must come before Gson. Gson accepts every type, so if it came first a String
            // body would be sent as a quoted JSON string instead of raw text.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("zenvalin.api.url", "https://www.zenvalin.com/"))
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }

        // Converters are tried in the order added, so a String body is handled by the scalars
        // converter and never reaches Gson.
        return retrofit;
    }

    /**
     * Writes into the caller's own map and returns it, so the caller's map gains these entries
     * after the call. Keys such as app_id or user_id replace any value the caller put there.
     */
    private Map<String, String> updateParameters (Map<String, String> options) {
        // A null map is replaced by a fresh one, so callers may pass null for no extra options.
        if (options==null) {
            options = new HashMap<>();
        }
        // app related parameters
        options.put("app_id", AppConfiguration.getAppId());
        // All of these come from AppConfiguration on every call, so changes to the configuration
        // show up in the next request.
        options.put("user_id", AppConfiguration.getUserId());
        options.put("device_type", AppConfiguration.getDeviceType());
        options.put("platform", AppConfiguration.getPlatform());
        options.put("store", AppConfiguration.getStore());
        options.put("app_version", AppConfiguration.getAppVersion());
        options.put("os_version", AppConfiguration.getOsVersion());
        options.put("app_bundle_version", AppConfiguration.getAppBundleVersion());
        options.put("environment", AppConfiguration.getBuildType());
        // country & language
        String deviceCountry = CountryManager.getInstance().getDeviceCountry();
        // country and locale are added only when CountryManager knows them; otherwise any caller
        // value under those keys is kept.
        if (deviceCountry != null) {
            options.put("country", deviceCountry);
        }
        // The device language is sent under the key locale.
        String deviceLanguage = CountryManager.getInstance().getDeviceLanguage();
        if (deviceLanguage != null) {
            options.put("locale", deviceLanguage);
        }
        // user related parameters
        if (Reader.getInstance().isUserSession()) {
            // Reader credentials are added only during a user session; outside one, any
            // caller-supplied reader_email or reader_token stays untouched.
            options.put("reader_email", Reader.getInstance().email);
            options.put("reader_token", Reader.getInstance().token);
        }

        return options;
    }

    /**
     * Same fields as updateParameters for Object-valued maps, but without country or locale. Used
     * only for coupon redemption.
     */
    private Map<String, Object> updateParams (Map<String, Object> options) {
        if (options==null) {
            options = new HashMap<>();
        }
        // app related parameters
        options.put("app_id", AppConfiguration.getAppId());
        options.put("user_id", AppConfiguration.getUserId());
        options.put("device_type", AppConfiguration.getDeviceType());
        options.put("platform", AppConfiguration.getPlatform());
        options.put("store", AppConfiguration.getStore());
        options.put("app_version", AppConfiguration.getAppVersion());
        options.put("os_version", AppConfiguration.getOsVersion());
        options.put("app_bundle_version", AppConfiguration.getAppBundleVersion());
        options.put("environment", AppConfiguration.getBuildType());
        // user related parameters
        if (Reader.getInstance().isUserSession()) {
            options.put("reader_email", Reader.getInstance().email);
            options.put("reader_token", Reader.getInstance().token);
        }

        return options;
    }

    // USERS

    public void userSignIn (LoginParameters parameters, final NetworkManagerCallback networkManagerCallback) {
        // The app id comes from AppConfiguration; credentials and device fields travel in the
        // body.
        Call<ResponseBody> call = apiService.userSignIn(AppConfiguration.getAppId(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    public void userSignUp (SignupParameters parameters, final NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call = apiService.userSignUp(AppConfiguration.getAppId(), parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * The caller's options map is filled in place before the call is built.
     */
    public void userResendConfirm(String email, String token, Map<String, String> options, final NetworkManagerCallback networkManagerCallback) {
        options = updateParameters(options);
        Call<ResponseBody> call = apiService.userResendConfirm(AppConfiguration.getAppId(), email, token, options);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * Bypasses enqueueHandler: any HTTP response, whatever its status or body, reaches the success
     * callback as an empty JSONObject, and only transport failures reach onNetworkManagerFailure.
     */
    public void userForgotPassword(ForgotPasswordParameters options, final NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call = apiService.userForgotPassword(AppConfiguration.getAppId(), options);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                networkManagerCallback.onNetworkManagerResponse(new JSONObject());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onFailureHandler(t, networkManagerCallback);
            }
        });
    }

    /**
     * The path email and token are taken from the payload itself, so ProfileParameters must be
     * built with the current email and token.
     */
    public void userUpdate(ProfileParameters parameters, final NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call = apiService.userUpdate(AppConfiguration.getAppId(), parameters.email, parameters.token, parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * Only the email and token of the payload are used, as path segments.
     */
    public void userDelete(ProfileDeleteParameters options, final NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call = apiService.userDelete(AppConfiguration.getAppId(), options.email, options.token);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * email and token go into the path, while the options map gets the shared fields through
     * updateParameters.
     */
    public void userProfile(String email, String token, Map<String, String> options, final NetworkManagerCallback networkManagerCallback) {
        options = updateParameters(options);
        Call<ResponseBody> call = apiService.userProfile(AppConfiguration.getAppId(), email, token, options);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * Coupon data and all context travel as query parameters, not in a body.
     */
    public void userRedeem (Map<String, Object> params, final NetworkManagerCallback networkManagerCallback) {
        params = updateParams(params);
        Call<ResponseBody> call = apiService.userRedeem(params);
        enqueueHandler(call, networkManagerCallback);
    }

    // APP

    public void sendLogs (String logs, final NetworkManagerCallback networkManagerCallback) {
        // Both path ids come from AppConfiguration, and the log text is sent raw.
        Call<ResponseBody> call = apiService.sendLogs(AppConfiguration.getAppId(), AppConfiguration.getUserId(), logs);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * Options are enriched in place, then sent as the query.
     */
    public void appStories (Map<String, String> options, final NetworkManagerCallback networkManagerCallback) {
        options = updateParameters(options);
        Call<ResponseBody> call = apiService.appStories(AppConfiguration.getAppId(), options);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * Same flow as appStories, with the caller's reader id in the path.
     */
    public void appNotes (String readerId, Map<String, String> options, final NetworkManagerCallback networkManagerCallback) {
        options = updateParameters(options);
        Call<ResponseBody> call = apiService.appNotes(AppConfiguration.getAppId(), readerId, options);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * Unlike the read call, options are sent as given: updateParameters is not applied, so the
     * query holds only what the caller put in the map.
     */
    public void appNotesUpdate (String readerId, Map<String, String> options, NoteParameters parameters, final NetworkManagerCallback networkManagerCallback) {
        Call<ResponseBody> call = apiService.appNotesUpdate(AppConfiguration.getAppId(), readerId, options, parameters);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * Both path ids come from AppConfiguration; the enriched options form the query.
     */
    public void appData (Map<String, String> options, final NetworkManagerCallback networkManagerCallback) {
        options = updateParameters(options);
        Call<ResponseBody> call = apiService.appData(AppConfiguration.getAppId(), AppConfiguration.getUserId(), options);
        enqueueHandler(call, networkManagerCallback);
    }

    /**
     * This function will use Zenvalin server to verify purchases
     * Send the purchases array to zenvalin api so that the purchases be verified
     */
    public void purchaseVerification(PurchasesVerificationPayload payload, final PurchaseVerificationCallback purchasesVerificationCallback) {
        // The payload was built earlier, so its reader and device fields reflect the moment of
        // construction.
        Call<ResponseBody> call = apiService.purchasesVerification(AppConfiguration.getAppId(), AppConfiguration.getUserId(), payload);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Any 2xx status counts as verified; the response body is not read.
                if (response.isSuccessful()) {
                    purchasesVerificationCallback.onPurchasesVerificationResponse();

                } else {
                    try {
                        String errorMessage = null;
                        // When there is no error body, the Throwable's message is null.
                        if (response.errorBody() != null) {
                            errorMessage = response.errorBody().string();
                        }
                        // The error body is read as text and becomes the Throwable message.
                        purchasesVerificationCallback.onPurchasesVerificationFailure(new Throwable(errorMessage));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport errors and timeouts are passed straight to the failure callback.
                purchasesVerificationCallback.onPurchasesVerificationFailure(t);
            }
        });
    }

    /**
     * filename and directoryName choose where the file lands; see writeResponseBodyToDisk for how
     * a null directoryName is handled.
     */
    public void downloadFileWithUrl(String fileUrl, final String filename, final String directoryName, final DownloadManagerCallback downloadManagerCallback){
        // With @Url, an absolute URL replaces the base URL, while a relative one resolves against
        // it.
        Call<ResponseBody> call = apiService.downloadFileWithUrl(fileUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Without @Streaming on the interface method, Retrofit has already buffered the
                // whole body in memory here, so the copy that follows reads from memory and
                // progress tracks the disk write rather than the network transfer.
                if (response.isSuccessful()){
                    // On failure, writeResponseBodyToDisk has already called onDownloadError, so
                    // only a log line is added here.
                    boolean writtenToDisk = writeResponseBodyToDisk(filename, directoryName, Objects.requireNonNull(response.body()), downloadManagerCallback);
                    if (!writtenToDisk){
                        Log.e(TAG, "downloadFileWithUrl - Error write download file");
                    }
                } else {
                    // A non-2xx status is reported as one generic message; the status code and
                    // error body are not passed on.
                    Log.e(TAG, "downloadFileWithUrl - Couldn't connect to server");
                    downloadManagerCallback.onDownloadError(new Throwable("Couldn't connect to server"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "downloadFileWithUrl - error " + t.getLocalizedMessage());
                // Transport failures pass the original Throwable to the caller.
                downloadManagerCallback.onDownloadError(t);
            }
        });
    }

    /**
     * Streams the body into app-private storage. A null directoryName writes directly under the
     * files directory. Otherwise the named subfolder must already exist, or opening the stream
     * throws. onDownloadComplete fires only for a fully written file; errors pass the exception.
     */
    private boolean writeResponseBodyToDisk(String filename, String directoryName, ResponseBody body, DownloadManagerCallback downloadManagerCallback) {
        // The outer catch handles failures to open the output, such as a missing subfolder, and
        // failures while closing streams in the finally block.
        try {
            FileOutputStream outputStream;
            // Both branches open the target for writing from the start, so an existing file of the
            // same name is overwritten, not appended to.
            if (directoryName != null) {
                // The folder is resolved under getFilesDir but is not created here.
                File folder = new File(ApplicationManager.getInstance().getApplicationContext().getFilesDir(), directoryName);
                File file = new File(folder, filename);
                outputStream = new FileOutputStream(file);
            } else {
                // MODE_PRIVATE keeps the file readable only by this app.
                outputStream = ApplicationManager.getInstance().getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
            }
            InputStream inputStream = null;

            try {
                // The body is copied in chunks of up to 4096 bytes, so a 10000-byte body needs
                // three reads before read returns -1.
                byte[] buffer = new byte[4096];

                // contentLength is -1 when the size is unknown, which makes the progress
                // percentage negative.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();

                // The loop ends only when the stream reports end of data with -1.
                while (true) {
                    int read = inputStream.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;

                    // Progress is done/total as a percentage cut down to an int. Example: 4096 of
                    // 10000 bytes gives 40.96, reported as 40; the last chunk gives 100.
                    downloadManagerCallback.onDownloadProgress((int) ((float) fileSizeDownloaded / fileSize * 100.0F), fileSizeDownloaded, fileSize);

                }

                // Flushes before the finally block closes the streams, so every written chunk
                // reaches the file before completion is reported.
                outputStream.flush();
            } catch (IOException e) {
                // Returning here skips onDownloadComplete, so a partial file is never reported as
                // complete.
                downloadManagerCallback.onDownloadError(e);
                return false;
            } finally {
                // inputStream stays null if opening the body stream failed, so it is closed only
                // when it was opened.
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }

            // Reached only after the whole body was written and both streams closed without error.
            downloadManagerCallback.onDownloadComplete(filename);
            return true;
        } catch (IOException e) {
            // Here the error came from opening or closing a stream, not from the copy loop.
            downloadManagerCallback.onDownloadError(e);
            return false;
        }
    }

    /**
     * Shared path for most request methods: the raw body is handed to onResponseHandler and
     * transport errors to onFailureHandler.
     */
    private void enqueueHandler(Call<ResponseBody> call, final NetworkManagerCallback networkManagerCallback) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                onResponseHandler(response, networkManagerCallback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                onFailureHandler(t, networkManagerCallback);
            }
        });
    }

    /**
     * On 2xx, passes a JSONArray or a JSONObject. On other statuses, passes a Throwable whose
     * message is the error body text. If the body cannot be read or parsed as JSON, the failure
     * callback gets the exception.
     */
    private void onResponseHandler(Response<ResponseBody> response, NetworkManagerCallback networkManagerCallback) {
        // If no response is passed, neither callback runs.
        if (response!=null) {
            if (response.isSuccessful()) {
                try {
                    // string() consumes the body, so the text is read once in the condition below
                    // and reused. Example: a body of "42" counts as numeric and becomes "{}",
                    // which yields an empty JSONObject.
                    ResponseBody responseBody = response.body();
                    String bodyText;
                    // missing or numeric bodies are treated as an empty object
                    if (responseBody == null || StringUtil.isNumeric(bodyText = responseBody.string())) {
                        bodyText = "{}";
                    }
                    // The first JSON value decides the type: "[1,2]" yields a JSONArray. Any other
                    // value goes to the JSONObject constructor, so a body such as -5 or a quoted
                    // string throws JSONException and reaches the failure callback.
                    if (new JSONTokener(bodyText).nextValue() instanceof JSONArray) {
                        networkManagerCallback.onNetworkManagerResponse(new JSONArray(bodyText));
                    } else {
                        networkManagerCallback.onNetworkManagerResponse(new JSONObject(bodyText));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    networkManagerCallback.onNetworkManagerFailure(e);
                }
            } else {
                try {
                    // Used as the message only when the error response has no body.
                    String errorMessage = "{'error':''}";
                    ResponseBody errorBody = response.errorBody();
                    if (errorBody != null) {
                        errorMessage = errorBody.string();
                    }
                    // The server's error text travels as the Throwable message, so callers must
                    // parse getMessage to see the details.
                    networkManagerCallback.onNetworkManagerFailure(new Throwable(errorMessage));
                } catch (IOException e) {
                    e.printStackTrace();
                    networkManagerCallback.onNetworkManagerFailure(e);
                }
            }
        }
    }

    /**
     * Passes the Throwable on unchanged; retries and wrapping are left to the caller.
     */
    private void onFailureHandler(Throwable t, NetworkManagerCallback networkManagerCallback) {
        networkManagerCallback.onNetworkManagerFailure(t);
    }

    // PAYLOAD CLASSES

    // requests parameters - carried in POST/PUT/... body

    public static class LoginParameters extends BaseParameters {
        /**
         * Sent as the sign-in body together with the inherited app and device fields.
         */
        @SerializedName("email") public String email;
        @SerializedName("password") public String password;

        public LoginParameters (String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    /**
     * The access token goes into the inherited token field, replacing the configured token, while
     * id_token and uid are private but still written by Gson.
     */
    public static class LoginSocialParameters extends BaseParameters {
        @SerializedName("provider") public String provider;
        @SerializedName("id_token") private String id_token;
        @SerializedName("uid") private String uid;
        @SerializedName("email") public String email;
        @SerializedName("name") public String name;

        public LoginSocialParameters (String provider, String accessToken, String idToken, String uid, String email, String name) {
            this.provider = provider;
            this.token = accessToken;
            this.id_token = idToken;
            this.uid = uid;
            this.email = email;
            this.name = name;
        }
    }

    /**
     * Signup body; newsletter and source are set by the constructor, not by the caller.
     */
    public static class SignupParameters extends BaseParameters {
        @SerializedName("name") public String name;
        @SerializedName("lastname") public String lastname;
        @SerializedName("email") public String email;
        @SerializedName("password") public String password;
        @SerializedName("newsletter") public boolean newsletter;
        @SerializedName("source") public String source;

        public SignupParameters (String name, String lastname, String email, String password) {
            this.name = name;
            this.lastname = lastname;
            this.email = email;
            this.password = password;
            // Every signup built here opts in to the newsletter.
            this.newsletter = true;
            this.source = AppConfiguration.getSignupSource();
        }
    }

    /**
     * Carries only the email besides the base fields.
     */
    public static class ForgotPasswordParameters extends BaseParameters {
        @SerializedName("email") public String email;

        public ForgotPasswordParameters (String email) {
            this.email = email;
        }
    }

    /**
     * email identifies the current account, while new_email holds a requested change; both are
     * sent.
     */
    public static class ProfileParameters extends BaseParameters {
        @SerializedName("name") public String name;
        @SerializedName("lastname") public String lastname;
        @SerializedName("new_email") public String new_email;
        @SerializedName("email") public String email;
        @SerializedName("password") public String password;
        @SerializedName("newsletter") public boolean newsletter;

        public ProfileParameters(String token, String name, String lastname, String email, String new_email, String password, boolean newsletter) {
            // Replaces the configured token with the one passed in, which is also used in the
            // update path.
            this.token = token;
            this.name = name;
            this.lastname = lastname;
            this.email = email;
            this.new_email = new_email;
            this.password = password;
            this.newsletter = newsletter;
        }
    }

    /**
     * Its token replaces the configured one; the delete call reads only email and token from it.
     */
    public static class ProfileDeleteParameters extends BaseParameters {
        @SerializedName("email") public String email;

        public ProfileDeleteParameters(String token, String email) {
            this.token = token;
            this.email = email;
        }
    }

    /**
     * Inherits reader credentials from BaseReaderParameters, so the notes body includes them
     * during a user session.
     */
    public static class NoteParameters extends BaseReaderParameters {
        @SerializedName("notes") public final List<Map<String, Object>> notes;

        public NoteParameters(List<Map<String, Object>> notes) {
            this.notes = notes;
        }
    }

    /**
     * Converts Billing Library purchases into serializable items when the payload is constructed;
     * an empty list yields an empty purchases array.
     */
    public static class PurchasesVerificationPayload extends BaseReaderParameters {
        @SerializedName("purchases") public final List<PurchasesVerificationPayloadItem> purchases;

        public PurchasesVerificationPayload(List<Purchase> purchases) {
            this.purchases = new ArrayList<>();
            // Each Purchase is copied into its own item, in list order.
            for (Purchase purchase: purchases)
                this.purchases.add(new PurchasesVerificationPayloadItem(purchase));
        }
    }

    /**
     * Flattens one Purchase into the fields the verification endpoint receives.
     */
    public static class PurchasesVerificationPayloadItem {
        @SerializedName("data") public final String data;
        @SerializedName("order_id") private final String order_id;
        @SerializedName("package_name") private final String package_name;
        @SerializedName("payload") public final String payload;
        @SerializedName("signature") private final String signature;
        @SerializedName("state") private final String state;
        @SerializedName("token") private final String token;
        @SerializedName("sku") private final String sku;
        @SerializedName("purchase_type") private final String purchase_type;
        @SerializedName("time") public final long time;

        private PurchasesVerificationPayloadItem(Purchase purchase) {
            // The purchase's original JSON is sent as the field data, next to its signature.
            this.data = purchase.getOriginalJson();
            this.order_id = purchase.getOrderId();
            this.package_name = purchase.getPackageName();
            this.payload = purchase.getDeveloperPayload();
            this.signature = purchase.getSignature();
            // The Billing Library's numeric state is sent as a name; see getPurchaseState.
            this.state = getPurchaseState(purchase.getPurchaseState());
            this.token = purchase.getPurchaseToken();
            this.time = purchase.getPurchaseTime();
            List<String> skus = purchase.getSkus();
            // the last listed sku is used
            String sku = null;
            // If the list is empty, sku stays null and that null is passed to getProductType.
            for (String s : skus) {
                sku = s;
            }
            this.sku = sku;
            // The product type is looked up through InAppPurchaseManager using the chosen sku.
            this.purchase_type = InAppPurchaseManager.getInstance().getProductType(this.sku);
        }

        /**
         * Maps 1 to PURCHASED and 2 to PENDING; any other number, such as 0, becomes
         * UNSPECIFIED_STATE.
         */
        private String getPurchaseState(int val) {
            String state;

            switch (val) {
                case 1:
                    state = "PURCHASED";
                    break;
                case 2:
                    state = "PENDING";
                    break;
                default:
                    state = "UNSPECIFIED_STATE";
            }
            return state;
        }
    }

    /**
     * Reader credentials are read once, in the constructor; outside a user session they stay null
     * and Gson leaves them out of the body.
     */
    protected static class BaseReaderParameters extends BaseParameters {
        @SerializedName("reader_email") protected String reader_email;
        @SerializedName("reader_token") protected String reader_token;

        protected BaseReaderParameters () {
            // Captures the email and token of the current session at construction time, so a
            // payload built before sign-in carries no reader fields.
            if (Reader.getInstance().isUserSession()) {
                this.reader_email = Reader.getInstance().email;
                this.reader_token = Reader.getInstance().token;
            }
        }
    }

    // CALLBACK INTERFACES

    public interface NetworkManagerCallback {
        /**
         * Receives a JSONObject or a JSONArray from onResponseHandler, or an empty JSONObject from
         * userForgotPassword.
         */
        void onNetworkManagerResponse (Object object);
        void onNetworkManagerFailure(Throwable throwable);
    }

    /**
     * The success method has no arguments because the verification response body is never read.
     */
    public interface PurchaseVerificationCallback {
        void onPurchasesVerificationResponse();
        void onPurchasesVerificationFailure(Throwable throwable);
    }

    /**
     * The progress value is a whole-number percentage computed from the byte counts that are also
     * passed in.
     */
    public interface DownloadManagerCallback {
        void onDownloadProgress(int progress, long fileSizeDownloaded, long fileSize);
        /**
         * Called only when the file was fully written, never together with onDownloadError.
         */
        void onDownloadComplete(String filename);
        /**
         * Receives transport errors, non-2xx results and disk write failures.
         */
        void onDownloadError(Throwable throwable);
    }
}
