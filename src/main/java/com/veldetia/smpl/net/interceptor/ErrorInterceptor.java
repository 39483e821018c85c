/*
 * Checks each HTTP response and turns service-unavailable and bad-request replies into user
 * notifications and exceptions. A 503 reports err_service_unavailable. A 400 body is parsed as an
 * ErrorPojo whose code selects a string resource; some codes also queue a sync or unregister job,
 * set a one-shot flag or post balance details. Both cases throw ServerErrorException. A network
 * IOException or an unparseable body is reported as err_refused and rethrown as an IOException,
 * and any other status is returned unchanged.
 */
package com.veldetia.smpl.net.interceptor;

import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.Request;

import android.content.Context;

import com.veldetia.smpl.event.OneShotFlags;
import com.veldetia.smpl.interaction.EventPoster;
import com.veldetia.smpl.interaction.SmplEventListener;
import com.veldetia.smpl.net.ClientNetworkJob;
import com.veldetia.smpl.net.ServerErrorException;
import com.veldetia.smpl.pojo.ErrorBalancePojo;
import com.veldetia.smpl.pojo.ErrorPojo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import lk.digimore.fwd.smpl.R;

/**
 * Interceptor for handling server errors.
 */
public final class ErrorInterceptor implements Interceptor {
    /**
     * Static, so every instance uses the application context from whichever instance was
     * constructed most recently.
     */
    private static Context appContext;
    private SmplEventListener notifier;

    public ErrorInterceptor(Context context) {
        appContext = context.getApplicationContext();
        notifier = new SmplEventListener(appContext);
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException, ServerErrorException {
        try {
            Request originalRequest = chain.request();
            Response response = chain.proceed(originalRequest);
            switch (response.code()) {
                case 503:
                    String err503Message = appContext.getString(R.string.err_service_unavailable);
                    String err503Code = appContext.getResources().getResourceEntryName(R.string.err_service_unavailable);

                    notifier.onEventMainThread(new EventPoster.StringPair(err503Message, err503Code));
                    // The response is never handed back up the chain, so it is closed here to
                    // release its connection.
                    response.close();
                    throw new ServerErrorException(err503Code);
                case 400:
                    // string() reads the whole body and closes it, so this text is kept for the
                    // second parse in the balance case.
                    String errorBodyString = response.body().string();
                    // If the body is not valid JSON, Gson throws JsonSyntaxException, which is reported below as
                    // err_refused. An empty body parses to null and is reported the same way.
                    ErrorPojo error = new Gson().fromJson(errorBodyString, ErrorPojo.class);
                    if (error == null) {
                        throw new JsonSyntaxException("Empty error body");
                    }
                    String errorCode = error.getCode();

                    // err_custom carries its own text in extramsg, so no string resource is looked
                    // up. Example: extramsg "Try later" yields message "Try later" and code
                    // "err_custom: Try later".
                    if ("err_custom".equalsIgnoreCase(errorCode)) {
                        String customMessage = error.getExtramsg();
                        String customCode = "err_custom: " + error.getExtramsg();

                        notifier.onEventMainThread(new EventPoster.StringPair(customMessage, customCode));
                    } else {
                        // The server code is used as a string resource name, and getIdentifier
                        // returns 0 when no such resource exists, which is reported as
                        // err_unknown. Example: code "err_not_auth" resolves to
                        // R.string.err_not_auth.
                        int resourceId = appContext.getResources().getIdentifier(errorCode, "string", appContext.getPackageName());
                        if (resourceId == 0) {
                            String message = appContext.getString(R.string.err_unknown);
                            String code = appContext.getResources().getResourceEntryName(R.string.err_unknown);

                            notifier.onEventMainThread(new EventPoster.StringPair(message, code));
                        } else {
                            String message = appContext.getString(resourceId);
                            String code = errorCode;
                            // These extra actions run before the notification below, which is
                            // posted for every resolved code, including codes not listed here.
                            switch (resourceId) {
                                case R.string.err_packet_deleted:
                                case R.string.err_packet_not_available:
                                    ClientNetworkJob.enqueueWithBackoff("com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC");
                                    break;
                                case R.string.err_not_balance:
                                    // The saved body text is parsed a second time, as
                                    // ErrorBalancePojo, so listeners get the balance details as
                                    // well as the message.
                                    ErrorBalancePojo balance = new Gson().fromJson(errorBodyString, ErrorBalancePojo.class);
                                    notifier.onEventMainThread(balance);
                                    break;
                                case R.string.err_unregistered:
                                    OneShotFlags.setFlag(appContext, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG");
                                    // falls through to unregister the client
                                case R.string.err_invalid_device_id:
                                case R.string.err_not_prepaid:
                                case R.string.err_not_postpaid:
                                case R.string.err_not_fwd:
                                case R.string.err_not_auth:
                                case R.string.err_prepaid_expiration:
                                    ClientNetworkJob.enqueue("com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG_CLIENT", null);
                                    break;
                            }

                            notifier.onEventMainThread(new EventPoster.StringPair(message, code));
                        }
                    }
                    // Thrown for every 400 once notifications are sent. It carries the server's
                    // code even when err_unknown was the resource reported.
                    throw new ServerErrorException(error.getCode());
                default:
                    return response;
            }
        } catch (JsonSyntaxException | IOException e) {
            // Reached when proceeding fails with IOException, when the body cannot be read, or
            // when the body is empty or not valid JSON; the caller then sees only the err_refused
            // resource name as the exception message.
            String refusedMessage = appContext.getString(R.string.err_refused);
            String refusedCode = appContext.getResources().getResourceEntryName(R.string.err_refused);

            notifier.onEventMainThread(new EventPoster.StringPair(refusedMessage, refusedCode));
            throw new IOException(refusedCode);
        }
    }
}
