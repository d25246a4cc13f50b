/*
 * Registers this device's Firebase Cloud Messaging token with the backend, but only while the
 * WebView cookie store holds a `reset_agent_session` cookie for the portal. `registerCurrentToken`
 * fetches the current token asynchronously and passes it to `registerToken`. `registerToken` reads
 * cookies on the main thread, then queues the HTTPS POST on one shared background thread, so
 * uploads run one at a time in the order queued. The result is only logged; callers get nothing
 * back.
 */
package org.velvevo.resetagent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class PushTokenRegistrar {
  private static final String TAG = "ResetAgentPush";
  /**
   * A single thread means two registrations never overlap; each waits for the one queued before
   * it.
   */
  private static final ExecutorService NETWORK_EXECUTOR = Executors.newSingleThreadExecutor();

  private PushTokenRegistrar() {}

  public static void registerCurrentToken(Context context) {
    // The listener runs once the token task completes; a failed task or null token only logs a
    // warning, so nothing is sent.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (task.isSuccessful() && task.getResult() != null) {
        registerToken(context, task.getResult());
      } else {
        Log.w(TAG, "FCM token is not available yet.");
      }
    });
  }

  public static void registerToken(Context context, String token) {
    // Null, empty and whitespace-only tokens are dropped here; accepted tokens are trimmed before
    // upload.
    if (token == null || token.trim().isEmpty()) {
      return;
    }

    // The queued work keeps the application context rather than the caller's context, which may be
    // a short-lived service.
    Context appContext = context.getApplicationContext();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(() -> {
      // A missing session cookie ends the call silently, so a token arriving before portal login
      // is not uploaded by this call.
      String cookies = CookieManager.getInstance().getCookie("https://reset-portal.example/");
      if (cookies == null || !cookies.contains("reset_agent_session=")) {
        return;
      }
      // Network I/O must leave the main thread, where Android throws NetworkOnMainThreadException.
      NETWORK_EXECUTOR.execute(() -> postRegistration(appContext, token.trim(), cookies));
    });
  }

  private static void postRegistration(
      Context context,
      String token,
      String cookies
  ) {
    HttpsURLConnection connection = null;
    try {
      URL url = new URL(BuildConfig.DEVICE_TOKEN_URL);
      connection = (HttpsURLConnection) url.openConnection();
      // Connect and read each give up after 15000 ms; a timeout lands in the catch below.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cookie", cookies);
      connection.setRequestProperty(
          "User-Agent",
          "ResetAgentAndroid/" + BuildConfig.VERSION_NAME
      );

      JSONObject body = new JSONObject()
          .put("token", token)
          .put("platform", "ANDROID")
          .put("appVersion", BuildConfig.VERSION_NAME);
      byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
      // The declared length is the UTF-8 byte count, not the character count, so non-ASCII tokens
      // still match the header.
      connection.setFixedLengthStreamingMode(payload.length);
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(payload);
      }

      // This blocks until the server answers, then maps 2xx to success, 401 or 403 to no log at
      // all, and anything else to a warning with the code.
      int status = connection.getResponseCode();
      if (status >= 200 && status < 300) {
        Log.d(TAG, "FCM token registration confirmed.");
      } else if (status == 401 || status == 403) {
        // Unauthorized responses are not logged.
      } else {
        Log.w(TAG, "FCM token registration returned HTTP " + status + ".");
      }
    } catch (Exception error) {
      // Any failure, including I/O and JSON errors, is logged with its stack trace; disconnect in
      // finally runs on every path.
      Log.w(TAG, "FCM token registration deferred.", error);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
