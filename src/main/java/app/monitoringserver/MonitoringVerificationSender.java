/*
 * Builds a form-encoded monitoring request from a MonitoringConfig's target and frequency, then
 * posts it asynchronously with a shared, lazily created OkHttpClient. The outcome goes to a
 * callback that takes a success flag and a message. Any exception thrown while building or
 * enqueueing is logged and reported as a failure. The nested callback type moves each result onto
 * the main thread.
 */
package app.monitoringserver;

import app.callbacks.MonitorRequestCallback;

import app.synotra.ConfigDefaults;

import android.util.Log;

import com.example.webTest.monitoring.base.MonitoringConfig;

import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class MonitoringVerificationSender {

    /**
     * The client is built on the first getValue call and then reused for every later request.
     */
    public static final Lazy<Object> httpClient = LazyKt.lazy(new ConfigDefaults(12));

    public static void sendVerificationRequest(MonitoringConfig monitoringConfig, Function2<Boolean, String, Unit> biResumer) {
        try {
            // Trimming comes before the blank check, so "  a@b  " is sent as "a@b" and
            // whitespace-only input counts as blank.
            String email = StringsKt.trim(monitoringConfig.getTarget().getEmail()).toString();
            // A blank email fails through the callback before any request is built.
            if (StringsKt.isBlank(email)) {
                biResumer.invoke(false, "Email is blank");
                return;
            }
            FormBody.Builder builder = new FormBody.Builder().add("api_key", "YOUR_API_KEY").add("monitoring_id", monitoringConfig.getId()).add("email", email).add("domain", monitoringConfig.getTarget().getDomain());
            String pageUrl = monitoringConfig.getTarget().getPageUrl();
            // The page_url field is always present and empty when there is no page URL.
            if (pageUrl == null) {
                pageUrl = "";
            }
            // Section and frequency are sent as their enum constant names; a null section or
            // frequency throws here and is reported through the catch block.
            FormBody formBody = builder.add("page_url", pageUrl).add("section", monitoringConfig.getTarget().getSection().name()).add("frequency", monitoringConfig.getFrequency().name()).build();
            ((OkHttpClient) httpClient.getValue()).newCall(new Request.Builder().url(System.getProperty("webtest.monitoring.create_url", "https://service.example/monitoring/create_monitor_request.php")).post(formBody).build()).enqueue(new MonitorRequestCallback(11, biResumer));
        } catch (Exception e) {
            // This covers only failures before the call is enqueued; network replies go to
            // MonitorRequestCallback.
            Log.e("MonitoringVerificationSender", "sendVerificationRequest failed", e);
            String message = e.getMessage();
            // The callback always receives a non-null message.
            if (message == null) {
                message = "Unknown error";
            }
            biResumer.invoke(false, message);
        }
    }

    /** A reply callback that runs on the main thread. */
    public abstract static class MonitorVerificationCallback implements Function2<Boolean, String, Unit> {
        public abstract void onResult(boolean success, String message);

        @Override
        public Unit invoke(Boolean success, String message) {
            // invoke returns as soon as the post is queued, before onResult has run.
            new Handler(Looper.getMainLooper()).post(() -> onResult(success, message));
            return Unit.INSTANCE;
        }
    }

}
