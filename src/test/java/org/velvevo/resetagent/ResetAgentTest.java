/*
 * Robolectric tests for MainActivity and ResetFirebaseMessagingService. Robolectric's WebView
 * loads nothing, so the tests call the WebView and Chrome client callbacks and the service methods
 * directly, then read the shadows: last loaded URL, requested permissions, toasts, started
 * activities and posted notifications. Token registration is checked end to end against
 * PortalBackend, a local HTTPS server. registrations() clears what the server stored, sets the
 * session cookie, runs the action, then waits for the main looper and the registrar's executor
 * before reading the stored bodies.
 */
package org.velvevo.resetagent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ResetAgentTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ResetFirebaseMessagingService service =
      Robolectric.buildService(ResetFirebaseMessagingService.class).create().get();
  private MainActivity activity;
  private WebView webView;
  private ShadowWebView page;

  /**
   * Returns REGISTRATIONS as text, for example "{agent-1=[...]}" with each session's request
   * bodies; "{}" means nothing was stored.
   */
  private static String registrations(String cookie, ThrowingRunnable register) throws Throwable {
    // The map is cleared on each call so entries from earlier tests don't count, while start()
    // creates the server only once and later calls reuse it.
    PortalBackend.REGISTRATIONS.clear();
    PortalBackend.start();
    // The backend keys each stored body by the reset_agent_session value it finds in the Cookie
    // header.
    CookieManager.getInstance().setCookie("https://reset-portal.example/", cookie);
    register.run();
    // Idling the main looper runs the tasks the action posted there. The empty task submitted to
    // the private NETWORK_EXECUTOR is then awaited, so the map is read only after the network work
    // queued ahead of it.
    shadowOf(Looper.getMainLooper()).idle();
    Field executor = PushTokenRegistrar.class.getDeclaredField("NETWORK_EXECUTOR");
    executor.setAccessible(true);
    ((ExecutorService) executor.get(null)).submit(() -> {}).get();
    return PortalBackend.REGISTRATIONS.toString();
  }

  private void launch(Intent intent) {
    // setup() takes the activity through onCreate and on to resume, so a URL has already been
    // loaded when the shadow is read.
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    webView = activity.findViewById(R.id.agentWebView);
    page = shadowOf(webView);
  }

  @Test
  public void launcherShowsPortalLoadingThenRegistersToken() throws Throwable {
    // Firebase starts as FirebaseInitProvider would, with a token that Play services left.
    new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
    app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|123456789012|*",
        "{\"token\":\"token-from-play-services\",\"appVersion\":\"2\",\"timestamp\":"
            + System.currentTimeMillis() + "}").commit();
    FirebaseApp.initializeApp(app);
    launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    assertEquals(BuildConfig.PORTAL_URL, page.getLastLoadedUrl());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    page.getWebChromeClient().onProgressChanged(webView, 40);
    assertEquals(40, activity.<ProgressBar>findViewById(R.id.pageProgress).getProgress());
    View loadingPanel = activity.findViewById(R.id.loadingPanel);
    // Still visible because onPageFinished has not been called yet.
    assertEquals(View.VISIBLE, loadingPanel.getVisibility());

    assertEquals(true, registrations("reset_agent_session=agent-7", () -> {
          page.getWebViewClient().onPageFinished(webView, BuildConfig.PORTAL_URL);
          // FCM runs its token tasks in order: once this one is done, so is the registrar's.
          Task<String> token = FirebaseMessaging.getInstance().getToken();
          // Polls at most 500 times 10 ms, about 5 seconds; a token still not ready only makes the
          // assertion below fail.
          for (int i = 0; i < 500 && !token.isComplete(); i++) {
            Thread.sleep(10);
          }
        }).contains("agent-7=[{\"token\":\"token-from-play-services\""));
    assertEquals(View.GONE, loadingPanel.getVisibility());
  }

  @Test
  public void routeOpensAtLaunchAndInRunningActivity() {
    launch(new Intent().putExtra("route", "/agent/tasks"));
    assertEquals("https://reset-portal.example/agent/tasks", page.getLastLoadedUrl());
    // onNewIntent is called directly, as a notification tap on a running activity would.
    activity.onNewIntent(new Intent().putExtra("route", "/agent/notifications"));
    assertEquals("https://reset-portal.example/agent/notifications", page.getLastLoadedUrl());
  }

  @Test
  public void onlyPortalLinksLoadInApp() {
    launch(new Intent());
    assertEquals(false,
        page.getWebViewClient().shouldOverrideUrlLoading(webView, BuildConfig.PORTAL_URL));
    assertEquals(true, page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://a.org/"));
    // The outside link leaves as an ACTION_VIEW intent whose data is the same URL.
    assertEquals("https://a.org/", shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void failedLoadShowsOfflinePanelUntilRetry() {
    launch(new Intent());
    View errorPanel = activity.findViewById(R.id.errorPanel);
    // The error code and description are not read by the handler; any values show the panel.
    page.getWebViewClient().onReceivedError(webView, -2, "offline", BuildConfig.PORTAL_URL);
    assertEquals(View.VISIBLE, errorPanel.getVisibility());
    activity.findViewById(R.id.retryButton).performClick();
    assertEquals(View.GONE, errorPanel.getVisibility());
    assertEquals(1, page.getReloadInvocations());
  }

  @Test
  public void cameraRequestIsGrantedOnlyWithCameraPermission() {
    launch(new Intent());
    // A one-element array lets the anonymous request record its outcome; "denied" marks deny().
    String[] answer = {null};
    PermissionRequest request = new PermissionRequest() {
      @Override public Uri getOrigin() { return null; }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { answer[0] = resources[0]; }
      @Override public void deny() { answer[0] = "denied"; }
    };
    page.getWebChromeClient().onPermissionRequest(request);
    assertEquals(Manifest.permission.CAMERA,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals("denied", answer[0]);
    assertEquals(app.getString(R.string.camera_permission_required),
        ShadowToast.getTextOfLatestToast());
    // With the permission held, the second request is granted the resources it returned.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    page.getWebChromeClient().onPermissionRequest(request);
    assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0]);
  }

  @Test
  public void newTokenIsSentTrimmedOnlyWithSession() throws Throwable {
    // A snapshot of the server's request counter: a cookie without reset_agent_session must not
    // reach the backend at all.
    int sent = PortalBackend.requests;
    registrations("other=1", () -> service.onNewToken("t"));
    assertEquals(sent, PortalBackend.requests);
    // An empty session is refused (401), which is not logged.
    assertEquals("{}", registrations("reset_agent_session=", () -> service.onNewToken("t")));
    // The padded token is sent trimmed, and the blank one sends nothing, so the list holds a
    // single body.
    assertEquals("{agent-1=[{\"token\":\"fresh-token\",\"platform\":\"ANDROID\","
        + "\"appVersion\":\"1.1.0-debug\"}]}", registrations("reset_agent_session=agent-1", () -> {
          service.onNewToken("  fresh-token  ");
          service.onNewToken("   ");
        }));
    // Exactly one ResetAgentPush log entry over all four onNewToken calls in this test.
    assertEquals(1, ShadowLog.getLogsForTag("ResetAgentPush").size());
  }

  /**
   * Every message carries communicationId "-5", so each one is posted under the same notification
   * id read here; null means none was posted.
   */
  private Notification receive(String type, String priority, String route) {
    service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("type", type)
        .addData("priority", priority).addData("route", route).addData("communicationId", "-5")
        .build());
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2147483643);
  }

  @Test
  public void permittedCommunicationGetsChannelTitleAndRouteOfItsPriority() {
    // Without POST_NOTIFICATIONS the message is dropped.
    assertEquals(null, receive("COORDINATOR_COMMUNICATION", "URGENT", null));
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Even with the permission, a TASK_UPDATE message posts nothing under this id.
    assertEquals(null, receive("TASK_UPDATE", "URGENT", null));
    // Columns: priority sent, expected channel, expected title word, route sent, route expected in
    // the tap intent. IMPORTANT shares the urgent channel, "/a" is replaced by
    // "/agent/notifications" while "/agent/tasks" is kept, and a missing priority gives the plain
    // channel and the word "New".
    String[][] cases = {
        {"URGENT", "coordinator_communications_urgent", "Urgent", "/agent/tasks", "/agent/tasks"},
        {"IMPORTANT", "coordinator_communications_urgent", "Important", "/a", "/agent/notifications"},
        {null, "coordinator_communications", "New", null, "/agent/notifications"},
    };
    for (String[] c : cases) {
      Notification shown = receive("COORDINATOR_COMMUNICATION", c[0], c[3]);
      assertEquals(c[1], shown.getChannelId());
      assertEquals(c[2] + " Reset Nigeria communication", shown.extras.getString("android.title"));
      assertEquals(app.getString(R.string.notification_generic_text),
          shown.extras.getString("android.text"));
      Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
      assertEquals(c[4], tap.getStringExtra("route"));
    }
    // The repeated communicationId replaced its notification.
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }
}
