package app.monitoring2;

import app.callbacks.ClassResolver;

import app.synotra.ConfigDefaults;

import android.util.Log;

import com.example.webTest.monitoring.base.MonitoringConfig;

import e1.l_2;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class MonitoringVerificationSender {

    public static final l_2 httpClient = new l_2(new ConfigDefaults(12));

    public static void sendVerificationRequest(MonitoringConfig monitoringConfig, s1.c_2 biResumer) {
        try {
            String email = I2.k_2.J0(monitoringConfig.getTarget().getEmail()).toString();
            boolean isBlank = I2.k_2.o0(email);
            Boolean bool = Boolean.FALSE;
            // A blank email fails through the callback before any request is built.
            if (isBlank) {
                biResumer.invoke(bool, "Email is blank");
                return;
            }
            FormBody.Builder builder = new FormBody.Builder(null, 1, null).add("api_key", "YOUR_API_KEY").add("monitoring_id", monitoringConfig.getId()).add("email", email).add("domain", monitoringConfig.getTarget().getDomain());
            String pageUrl = monitoringConfig.getTarget().getPageUrl();
            // The page_url field is always present and empty when there is no page URL.
            if (pageUrl == null) {
                pageUrl = "";
            }
            FormBody formBody = builder.add("page_url", pageUrl).add("section", monitoringConfig.getTarget().getSection().name()).add("frequency", monitoringConfig.getFrequency().name()).build();
            ((OkHttpClient) httpClient.getValue()).newCall(new Request.Builder().url("https://service.example/monitoring/create_monitor_request.php").post(formBody).build()).enqueue(new ClassResolver(11, biResumer));
        } catch (Exception e) {
            Log.e("MonitoringVerificationSender", "sendVerificationRequest failed", e);
            Boolean bool2 = Boolean.FALSE;
            String message = e.getMessage();
            // The callback always receives a non-null message.
            if (message == null) {
                message = "Unknown error";
            }
            biResumer.invoke(bool2, message);
        }
    }

}
