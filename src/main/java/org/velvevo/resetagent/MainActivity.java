/*
 * Shows the portal inside one WebView and keeps it there: onCreate sets up the view clients, asks
 * for the notification permission on Android 13 and later, then loads either
 * BuildConfig.PORTAL_URL or the route passed as an intent extra. Only links whose host equals
 * BuildConfig.TRUSTED_HOST stay in the WebView. Every finished page load hands off to
 * PushTokenRegistrar. A main-frame load error shows the error panel until the retry button
 * reloads. onNewIntent reuses openRoute, so a notification tap in a running activity opens its
 * route in the same WebView.
 */
package org.velvevo.resetagent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class MainActivity extends Activity {
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    webView = findViewById(R.id.agentWebView);
    View loadingPanel = findViewById(R.id.loadingPanel);
    View errorPanel = findViewById(R.id.errorPanel);
    ProgressBar pageProgress = findViewById(R.id.pageProgress);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // A URL with no host gives getHost() null, which never equals the host, so it goes out
        // through ACTION_VIEW like any other host and the WebView load is cancelled by returning
        // true.
        if (BuildConfig.TRUSTED_HOST.equals(uri.getHost())) {
          return false;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // This runs after every finished page, including reloads and route changes, so
        // registerCurrentToken is called once per load and not only at start.
        loadingPanel.setVisibility(View.GONE);
        // The portal's session cookie now lets the token be sent.
        PushTokenRegistrar.registerCurrentToken(MainActivity.this);
      }

      @Override
      public void onReceivedError(WebView view, int code, String description, String url) {
        // This form is called for the main frame only.
        errorPanel.setVisibility(View.VISIBLE);
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        pageProgress.setProgress(newProgress);
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        // When the permission is held, every resource the page asked for is granted, not only the
        // camera. Otherwise the request is denied at once while the system dialog opens, so the
        // page must ask again after the user allows it.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          request.grant(request.getResources());
          return;
        }
        requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
        request.deny();
        Toast.makeText(MainActivity.this, R.string.camera_permission_required, Toast.LENGTH_LONG)
            .show();
      }
    });
    // The panel is hidden before the reload; if the reload fails again, onReceivedError shows it
    // again.
    findViewById(R.id.retryButton).setOnClickListener(v -> {
      errorPanel.setVisibility(View.GONE);
      webView.reload();
    });

    // Without this permission ResetFirebaseMessagingService drops every message.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      // Request code 2 keeps this apart from the camera request's code 1. Before API 33 this
      // permission has no runtime request, so none is made.
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 2);
    }
    openRoute(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // An intent with no route, such as a launcher relaunch, leaves the current page as it is
    // instead of going back to the portal home.
    if (intent.hasExtra("route")) {
      openRoute(intent);
    }
  }

  private void openRoute(Intent intent) {
    String route = intent.getStringExtra("route");
    webView.loadUrl(
        route == null ? BuildConfig.PORTAL_URL : "https://" + BuildConfig.TRUSTED_HOST + route
    );
  }
}
