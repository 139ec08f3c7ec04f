/*
 * Hosts the home site in a full-screen WebView with a native progress bar, an error panel, a
 * bottom navigation bar and a separate local WebView for the notification welcome. The welcome
 * runs first until the notification intro is complete, and startSite then loads the deep link, the
 * restored state or the home page. The page and the activity talk both ways: injected scripts post
 * prefixed strings to a web message listener, and native code calls page functions through
 * evaluateJavascript. The activity also brokers notification permission, the microphone permission
 * for the page, the photo and camera picker, and it pauses or resumes page features with the
 * activity lifecycle.
 */
package ru.tortaza.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
  /**
   * Request codes for the photo chooser and the notification permission. MICROPHONE is only the
   * first microphone code: later microphone requests count up from it, so every microphone code is
   * above the other two.
   */
  private static final int FILES = 42, NOTIFICATIONS = 43, MICROPHONE = 44;
  private static final int GREEN = Color.rgb(36, 92, 64);
  private static final String HOME_URL = BuildConfig.TORTAZA_BASE_URL;
  private WebView webView, notificationWelcome;
  private ProgressBar progress;
  private LinearLayout errorPanel;
  private TextView errorText;
  private GlassNavigationView navigation;
  private NavigationInbox inbox;
  /**
   * pageReady is true only after an internal page finishes without a main-frame error, and it
   * gates every script call into the page. serverPushEnabled holds the account's push preference
   * as last reported by the page.
   */
  private boolean pageReady, mainFrameFailed, welcomeVisible, siteStarted, serverPushEnabled = true;
  /**
   * retryUrl is the last internal page that started loading, so the retry button reloads that page
   * and not always home. notificationAccountId stays empty until the page reports a signed-in
   * account.
   */
  private String retryUrl = HOME_URL,
      notificationAccountId = "", pendingAction;
  private Uri cameraUri;
  private ValueCallback<Uri[]> uploadCallback;
  /**
   * The saved WebView state is held here because restoring it waits until startSite, which may run
   * after the welcome screen is closed.
   */
  private Bundle initialPageState;
  private View appContent;
  private PermissionRequest microphoneRequest;
  private AlertDialog notificationReminder;
  /**
   * activityPaused starts true so that no microphone request is accepted before the first
   * onResume.
   */
  private boolean activityPaused = true, microphonePermissionInFlight;
  private boolean microphoneGrantPendingResume, microphoneGrantScheduled;
  /**
   * The current microphone request code is -1 when no system dialog is open. The sequence supplies
   * the next code.
   */
  private int microphonePermissionRequestCode = -1, microphonePermissionRequestSequence = MICROPHONE;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Takes the account push preference last stored by the worker, so notificationsActive is
    // correct before the page reports anything.
    serverPushEnabled = NotificationWorker.observedServerEnabled(this);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(247, 250, 246));
    root.setClipChildren(false);
    root.setClipToPadding(false);
    // Edge-to-edge layout: the root pads itself by the system bars, and the bottom padding is the
    // larger of the navigation bar and the keyboard. For example, a bar of 48 px and a keyboard of
    // 800 px give 800 px. The navigation bar is hidden while the keyboard is open or the welcome
    // is showing.
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, sourceInsets) -> {
      Insets bars = sourceInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      Insets keyboard = sourceInsets.getInsets(WindowInsetsCompat.Type.ime());
      view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
      if (navigation != null) {
        navigation.setVisibility(!welcomeVisible && keyboard.bottom <= 0
            ? View.VISIBLE : View.GONE);
      }
      return sourceInsets;
    });

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    // The progress bar is three density-independent pixels tall and spans the full width; its
    // 0–100 range matches onProgressChanged.
    root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));

    errorPanel = new LinearLayout(this);
    errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setGravity(Gravity.CENTER);
    errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
    errorText = new TextView(this);
    errorText.setTextSize(18);
    errorText.setGravity(Gravity.CENTER);
    errorText.setTextColor(GREEN);
    errorPanel.addView(errorText);
    Button retry = new Button(this);
    retry.setText("Попробовать снова");
    retry.setAllCaps(false);
    retry.setOnClickListener(view -> webView.loadUrl(retryUrl));
    errorPanel.addView(retry);
    // The error panel and the WebView share the remaining height with weight 1; showError and
    // onPageStarted switch which of them is visible.
    root.addView(errorPanel, new LinearLayout.LayoutParams(-1, 0, 1));
    errorPanel.setVisibility(View.GONE);

    webView = new WebView(this);
    webView.setTag("tortaza-site");
    root.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));

    // Before the page is ready, taps go straight to action, which queues them. After that the
    // inbox gets first chance to handle a tap, and action runs only if the inbox declines.
    navigation = new GlassNavigationView(this, action -> {
      if (!pageReady) {
        action(action);
        return;
      }
      if (inbox != null && inbox.open(action)) return;
      action(action);
    });
    inbox = new NavigationInbox(this, navigation, new NavigationInbox.Host() {
      @Override
      public void script(String code) {
        // Inbox scripts are dropped while no internal page is ready, so they never run against an
        // error page or a page that is still loading.
        if (pageReady) webView.evaluateJavascript(code, null);
      }

      @Override
      public void destination(String action) {
        action(action);
      }
    });
    LinearLayout.LayoutParams navigationParams = new LinearLayout.LayoutParams(-1, dp(72));
    navigationParams.setMargins(dp(10), dp(8), dp(10), dp(10));
    root.addView(navigation, navigationParams);
    // After recreation, the navigation bar shows the saved selection before the page reports its
    // own.
    if (state != null) navigation.selectAction(state.getString("navigation", "home"));
    appContent = root;
    setContentView(root);
    EventNotification.createChannel(this);
    initialPageState = state;
    // The welcome WebView is kept apart from the site view. Every navigation it tries goes to
    // consume, and every subresource gets an empty response, so only the HTML loaded in
    // showNotificationWelcome ever renders.
    notificationWelcome = new WebView(this);
    notificationWelcome.setTag("notification-welcome");
    notificationWelcome.setBackgroundColor(Color.rgb(246, 249, 243));
    notificationWelcome.setVisibility(View.GONE);
    notificationWelcome.getSettings().setJavaScriptEnabled(true);
    notificationWelcome.getSettings().setAllowFileAccess(false);
    notificationWelcome.getSettings().setAllowContentAccess(false);
    notificationWelcome.setWebViewClient(new WebViewClient() {
      // The enable and skip links of the welcome page are turned into native calls. Any other
      // link, and these two as well, is blocked by returning true.
      private boolean consume(String value) {
        if ("https://onboarding.tortaza.invalid/enable".equals(value)) {
          requestNotificationAccess();
        } else if ("https://onboarding.tortaza.invalid/skip".equals(value)) {
          finishNotificationWelcome(false);
        }
        return true;
      }

      @Override
      @SuppressWarnings("deprecation")
      public boolean shouldOverrideUrlLoading(WebView view, String value) {
        return consume(value);
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return consume(request.getUrl().toString());
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
      }
    });
    root.addView(notificationWelcome, new LinearLayout.LayoutParams(-1, 0, 1));
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    // Site settings: HTTP subresources are refused on HTTPS pages, popups need a user gesture and
    // go through onCreateWindow, and the user agent gets an app marker with the version, so every
    // request carries it.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setUserAgentString(settings.getUserAgentString() + " TortazaAndroid/" + BuildConfig.VERSION_NAME);
    CookieManager.getInstance().setAcceptCookie(true);
    // Only cookies set by the site's own origin are kept; third-party cookies are refused for this
    // WebView.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
    WebView.setWebContentsDebuggingEnabled(false);
    // The message listener is added only where the WebView supports it, and only for the origin of
    // HOME_URL (scheme plus authority). Without it, page messages such as notification state and
    // navigation are never received.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      URI origin = URI.create(HOME_URL);
      String allowed = origin.getScheme() + "://" + origin.getAuthority();
      WebViewCompat.addWebMessageListener(webView, "TortazaNative",
          Collections.singleton(allowed), (view, message, sourceOrigin, mainFrame, proxy) -> {
      // Messages from subframes, or while the WebView shows a page outside the site, are ignored.
      if (!mainFrame || !SitePolicy.isInternal(view.getUrl(), HOME_URL)) return;
      if ("notifications".equals(message.getData())) runOnUiThread(this::notificationOptions);
      if ("session".equals(message.getData())) {
        // A session message means the signed-in account changed. The worker forgets the cached
        // account and checks again, and the inbox clears its counts.
        NotificationWorker.invalidateAccount(this);
        NotificationWorker.checkNow(this);
        runOnUiThread(() -> inbox.reset());
      }
      String data = message.getData();
      // The prefix "notification-state:" is 19 characters long, so substring(19) leaves the JSON.
      // Payloads of 1000 characters or more are ignored.
      if (data != null && data.startsWith("notification-state:") && data.length() < 1000) {
        try {
          JSONObject payload = new JSONObject(data.substring(19));
          runOnUiThread(() -> {
            // Only a non-empty account id updates the push preference. A signed-out page sends an
            // empty id, which keeps the last known preference.
            notificationAccountId = payload.optString("account_id", "");
            if (!notificationAccountId.isEmpty()) {
              serverPushEnabled = payload.optBoolean("push_enabled", true);
              NotificationWorker.observeServerPreference(this, notificationAccountId, serverPushEnabled);
            }
            // Passes today's active state with the last flag false. dailyNotificationReminder
            // makes the same call with true and shows its dialog only when that call returns true.
            NotificationPromptState.observeAndClaim(this, notificationsActive(),
                NotificationPromptState.today(), false);
          });
        } catch (Exception ignored) {
          // Неверный JSON от страницы игнорируется.
        }
      }
      // The prefix "activity:" is 9 characters long. The activity feed may be up to 300000
      // characters before it is ignored.
      if (data != null && data.startsWith("activity:") && data.length() < 300000) {
        runOnUiThread(() -> inbox.update(data.substring(9)));
      }
      if ("activity-saved".equals(data)) {
        runOnUiThread(() -> Toast.makeText(this,
            "Любимые категории сохранены",
            Toast.LENGTH_SHORT).show());
      }
      if ("activity-error".equals(data)) {
        runOnUiThread(() -> Toast.makeText(this,
            "Не удалось выполнить действие. Проверьте сеть и повторите",
            Toast.LENGTH_LONG).show());
      }
      // The prefix "navigation:" is 11 characters long. The page names its current section, and
      // the bar only moves its selection to match.
      if (data != null && data.startsWith("navigation:")) {
        runOnUiThread(() -> navigation.selectAction(data.substring(11)));
      }
    });
    }

    webView.setWebViewClient(new WebViewClient() {
      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Internal links load in place. External ones are handled in route.
        return route(request.getUrl().toString(), request.isForMainFrame());
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        // A new page load cancels any microphone request of the old page, and pageReady drops to
        // false until this page finishes.
        cancelMicrophoneRequest();
        pageReady = false;
        mainFrameFailed = false;
        progress.setVisibility(View.VISIBLE);
        errorPanel.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // Only internal pages become the retry target, so a failed external redirect still retries
        // the last site page.
        if (SitePolicy.isInternal(url, HOME_URL)) retryUrl = url;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        // Cookies are flushed after each load so that a login survives if the process is killed.
        CookieManager.getInstance().flush();
        // Error pages and pages outside the site never become ready, so no controls or scripts are
        // injected into them.
        if (mainFrameFailed || !SitePolicy.isInternal(url, HOME_URL)) return;
        pageReady = true;
        installAppControls();
        syncPageLifecycle();
        if (pendingAction != null) {
          // The queued action is cleared before it runs, because action queues again if the page
          // is not ready. For example, a tap on "account" during loading replays here once.
          String action = pendingAction;
          pendingAction = null;
          action(action);
        }
        // A load whose URL ends with the notifications hash opens the events view.
        if (url.endsWith("#android/notifications")) action("notifications");
        if (NotificationWorker.enabled(MainActivity.this)) NotificationWorker.checkNow(MainActivity.this);
      }

      @TargetApi(Build.VERSION_CODES.M)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures replace the page with the error panel; a failed image or script
        // is ignored.
        if (request.isForMainFrame()) {
          showError("Не удалось подключиться к Помогатору. Проверьте интернет и повторите загрузку.");
        }
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // HTTP 4xx and 5xx on the main document show the error panel with the code, for example
        // "(503)".
        if (request.isForMainFrame() && response.getStatusCode() >= 400) {
          showError("Сайт временно недоступен (" + response.getStatusCode() + "). Попробуйте ещё раз.");
        }
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int value) {
        progress.setProgress(value);
      }

      @Override
      public void onPermissionRequest(PermissionRequest request) {
        dispatchMicrophoneRequest(request);
      }

      @Override
      public void onPermissionRequestCanceled(PermissionRequest request) {
        dispatchMicrophoneCancellation(request);
      }

      @Override
      public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message resultMsg) {
        // Popups without a user gesture are refused. Otherwise a temporary WebView receives the
        // popup's first navigation, sends it to the main view or to an outside app, and is then
        // destroyed, so no second window ever shows.
        if (!gesture) return false;
        WebView helper = new WebView(MainActivity.this);
        helper.setWebViewClient(new WebViewClient() {
          @TargetApi(Build.VERSION_CODES.LOLLIPOP)
          @Override
          public boolean shouldOverrideUrlLoading(WebView child, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (SitePolicy.isInternal(url, HOME_URL)) webView.loadUrl(url);
            else openExternal(url);
            child.destroy();
            return true;
          }
        });
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(helper);
        resultMsg.sendToTarget();
        return true;
      }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Returning true means choosePhotos now owns the callback and must deliver a result, even
        // a null one.
        choosePhotos(callback, params);
        return true;
      }
    });

    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        // While the welcome is showing, Back closes the activity. When the page is ready, a script
        // first tries to close an open dialog element and then the site modal. Its result is the
        // JSON text "true" only when it closed something, and otherwise goBack runs.
        if (welcomeVisible) {
          finish();
        } else if (pageReady) {
          webView.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');"
              + "if(d){d.close();return true}const m=document.getElementById('modalBackdrop');"
              + "if(m?.classList.contains('open')&&typeof closeModal==='function'){closeModal();"
              + "return true}return false})()", result -> {
            if (!"true".equals(result)) goBack(this);
          });
        } else {
          goBack(this);
        }
      }
    });

    // Restores the pending camera file, so a photo taken after the process was killed can still be
    // returned in onActivityResult.
    if (state != null && state.getString("camera") != null) cameraUri = Uri.parse(state.getString("camera"));
    // The site starts at once if the intro is done, or if notifications are already working, in
    // which case the intro is marked done as registered. Otherwise the welcome screen is shown
    // first.
    if (NotificationPromptState.introComplete(this)
        || (NotificationWorker.enabled(this)
        && EventNotification.allowed(this))) {
      if (!NotificationPromptState.introComplete(this)) {
        NotificationPromptState.finishIntro(this, true, NotificationPromptState.today());
      }
      startSite();
    } else {
      showNotificationWelcome();
    }
  }

  private void showNotificationWelcome() {
    welcomeVisible = true;
    webView.setVisibility(View.GONE);
    navigation.setVisibility(View.GONE);
    progress.setVisibility(View.GONE);
    errorPanel.setVisibility(View.GONE);
    notificationWelcome.setVisibility(View.VISIBLE);
    // The asset is read fully into memory and loaded under the welcome base URL, so its enable and
    // skip links resolve to the URLs that consume handles.
    try (InputStream source = getAssets().open("notification_welcome.html")) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = source.read(buffer)) != -1) bytes.write(buffer, 0, count);
      notificationWelcome.loadDataWithBaseURL("https://onboarding.tortaza.invalid/",
          bytes.toString("UTF-8"), "text/html", "UTF-8", null);
    } catch (IOException exception) {
      // Без asset выбор предлагается обычным диалогом.
      new AlertDialog.Builder(this)
          .setTitle("Уведомления Помогатора")
          .setMessage("Включите сообщения, отклики и уведомления об избранных вещах.")
          .setPositiveButton("Включить", (dialog, which) -> requestNotificationAccess())
          .setNegativeButton("Продолжить без уведомлений",
              (dialog, which) -> finishNotificationWelcome(false))
          .show();
    }
  }

  private void finishNotificationWelcome(boolean pushRegistered) {
    // Guarded so that only the first of several callers (permission result, resume after settings,
    // failed settings) records the intro and starts the site.
    if (!welcomeVisible) return;
    NotificationPromptState.finishIntro(this, pushRegistered,
        NotificationPromptState.today());
    welcomeVisible = false;
    notificationWelcome.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    navigation.setVisibility(View.VISIBLE);
    startSite();
  }

  private void startSite() {
    // Idempotent: the site is loaded at most once for each activity instance.
    if (siteStarted) return;
    siteStarted = true;
    String deepLink = getIntent().getDataString();
    // An internal deep link takes priority over saved state. restoreState returns null when the
    // bundle holds no usable history, and the home page loads in that case.
    if (deepLink != null && SitePolicy.isInternal(deepLink, HOME_URL)) {
      webView.loadUrl(deepLink);
    } else if (initialPageState == null || webView.restoreState(initialPageState) == null) {
      webView.loadUrl(HOME_URL);
    }
    // The saved state is released after its single use.
    initialPageState = null;
    NotificationWorker.schedule(this);
  }

  private boolean notificationsActive() {
    // Active means three conditions hold: the worker is enabled, the system allows notifications,
    // and the account has push turned on.
    return NotificationWorker.enabled(this) && EventNotification.allowed(this)
        && serverPushEnabled;
  }

  private void dailyNotificationReminder() {
    // The reminder is skipped during the welcome, before the site starts, while finishing, or when
    // the prompt state declines to claim today's reminder.
    if (welcomeVisible || !siteStarted || isFinishing()
        || !NotificationPromptState.observeAndClaim(this, notificationsActive(),
        NotificationPromptState.today(), true)) {
      return;
    }
    // Keeps resumes from stacking a second reminder dialog on top of one still showing.
    if (notificationReminder != null && notificationReminder.isShowing()) return;
    notificationReminder = new AlertDialog.Builder(this)
        .setTitle("Уведомления выключены")
        .setMessage("Вы можете пропустить сообщения, отклики на помощь и вещи из ваших "
            + "интересов. Включить уведомления снова?")
        .setPositiveButton("Да", (dialog, which) -> requestNotificationAccess())
        .setNegativeButton("Нет", null)
        .create();
    notificationReminder.show();
  }

  /**
   * Converts density-independent pixels to rounded pixels; for example, dp(72) at density 2.75
   * gives 198.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * With no history left, the callback is disabled for a moment so that the dispatcher runs the
   * default Back handling. It is enabled again afterwards for later presses.
   */
  private void goBack(OnBackPressedCallback callback) {
    if (webView.canGoBack()) {
      webView.goBack();
      errorPanel.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
    } else {
      callback.setEnabled(false);
      getOnBackPressedDispatcher().onBackPressed();
      callback.setEnabled(true);
    }
  }

  /**
   * Returns false to let the WebView load internal URLs. External URLs are always blocked here,
   * but only main-frame ones open outside; subframe ones are dropped silently.
   */
  private boolean route(String url, boolean mainFrame) {
    if (SitePolicy.isInternal(url, HOME_URL)) return false;
    if (mainFrame) openExternal(url);
    return true;
  }

  private void openExternal(String url) {
    // Schemes that SitePolicy does not list as external get a toast. Phone links open the dialer
    // instead of a view intent.
    if (!SitePolicy.isExternal(url)) {
      Toast.makeText(this, "Эту ссылку нельзя открыть в приложении", Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      startActivity(new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
          Uri.parse(url)));
    } catch (ActivityNotFoundException exception) {
      Toast.makeText(this, "Нет приложения для открытия этой ссылки", Toast.LENGTH_SHORT).show();
    }
  }

  private void showError(String message) {
    // Marks the load as failed, so onPageFinished skips setup and action reloads home before
    // replaying a queued action.
    mainFrameFailed = true; pageReady = false;
    progress.setVisibility(View.GONE); webView.setVisibility(View.GONE);
    errorText.setText(message); errorPanel.setVisibility(View.VISIBLE);
  }

  private void action(String value) {
    // Only the latest tap is kept while the page loads. After a failed load, a tap also triggers a
    // reload of the home page.
    if (!pageReady) {
      pendingAction = value;
      if (mainFrameFailed) webView.loadUrl(HOME_URL);
      return;
    }
    // Maps a navigation value to page code. Modal destinations call page functions, and section
    // destinations close any modal, set the hash and scroll to the anchor; an unknown value goes
    // to the top.
    String command = switch (value) {
      case "marketMine" -> "openModal('marketMine')";
      case "marketChats" -> "openModal('marketMessages')";
      case "helpChats", "chats" -> "openModal('chat')";
      case "account" -> "openModal('dashboard')";
      case "notifications" -> "showDashboard('notes')";
      default -> {
        String anchor = switch (value) {
          case "help" -> "requests";
          case "services" -> "catalog";
          case "market" -> "market";
          default -> "top";
        };
        yield "closeModal();location.hash=" + JSONObject.quote(anchor)
            + ";setTimeout(()=>document.getElementById(" + JSONObject.quote(anchor)
            + ")?.scrollIntoView({block:'start'}),0)";
      }
    };
    // Any open modal is closed first. If it stays open, for example because the page refused to
    // close it, the script returns false and the command is not run.
    String code = "(()=>{try{const m=document.getElementById('modalBackdrop');"
        + "if(m?.classList.contains('open')){closeModal();if(m.classList.contains('open'))return false;}"
        + command + "}catch(e){return false}return true})()";
    webView.evaluateJavascript(code, result -> {
      // The bar moves its selection only when the page reports success, so it never shows a
      // section that did not open.
      if ("true".equals(result)) navigation.selectAction(value);
    });
  }

  private void installAppControls() {
    // Runs after every finished page. The window flag keeps a second run in the same document from
    // adding the observers twice.
    webView.evaluateJavascript("""
            (()=>{
              if(window.__tortazaAppControls)return;
              window.__tortazaAppControls=true;
              const notifications=e=>{
                e.preventDefault();e.stopImmediatePropagation();
                window.TortazaNative?.postMessage('notifications');
              };
              let lastNotificationState='';
              const syncNotificationState=()=>{
                const u=window.currentUser;
                const value=JSON.stringify({account_id:u?.id||'',push_enabled:u?.push_enabled!==false});
                if(value!==lastNotificationState){lastNotificationState=value;window.TortazaNative?.postMessage('notification-state:'+value);}
              };
              window.addEventListener('tortaza:account',syncNotificationState);
              let lastNavigation='';
              const syncNavigation=()=>{
                let destination=location.hash.startsWith('#market')?'market':location.hash==='#catalog'?'services':location.hash==='#requests'?'help':'home';
                const modal=document.getElementById('modalBackdrop');
                if(modal?.classList.contains('open')){
                  const title=document.getElementById('modalTitle')?.textContent||'';
                  if(/сообщени|переписк/i.test(title)||title.toLowerCase().startsWith('чат'))destination='chats';
                  else if(/кабинет|анкет|профил|вход|войти|регистрац/i.test(title)||document.querySelector('#cabinetMarketMine,#notesRead'))destination='account';
                  else if(document.querySelector('.m-board'))destination='market';
                  else return;
                }else if(document.body.classList.contains('m-example-page'))destination='market';
                if(destination!==lastNavigation){lastNavigation=destination;window.TortazaNative?.postMessage('navigation:'+destination);}
              };
              const removeContextUpdateButton=()=>{
                const title=(document.getElementById('modalTitle')?.textContent||'').toLowerCase();
                const replyWord=String.fromCharCode(1086,1090,1082,1083,1080,1082);
                const rulesWord=String.fromCharCode(1087,1088,1072,1074,1080,1083);
                const helpWord=String.fromCharCode(1087,1086,1084,1086,1097);
                if(!title.includes(replyWord)&&!title.includes(rulesWord)&&!title.includes(helpWord))return;
                const updateWord=String.fromCharCode(1086,1073,1085,1086,1074,1083,1077,1085);
                document.querySelectorAll('button,a').forEach(el=>{
                  if((el.textContent||'').trim().toLowerCase().includes(updateWord))el.remove();
                });
              };
              const update=()=>{
                removeContextUpdateButton();
                document.querySelectorAll('#pushEnableBtn,#pushDisableBtn,#pushTestBtn').forEach(b=>{
                  if(b.dataset.androidBound)return;
                  b.dataset.androidBound='1';b.textContent='Уведомления приложения';
                  b.onclick=notifications;
                });
                for(const el of document.querySelectorAll('.modal div')){
                  if(el.children.length===0&&el.textContent.includes('Этот браузер не умеет push.')){
                    const button=document.createElement('button');
                    button.type='button';button.className='btn btn-light btn-small';
                    button.textContent='Уведомления приложения';button.onclick=notifications;
                    el.replaceChildren(button);
                  }
                }
                syncNavigation();syncNotificationState();
              };
              window.addEventListener('tortaza:account',()=>window.TortazaNative?.postMessage('session'));
              new MutationObserver(update).observe(document.getElementById('modalContent')||document.body,{childList:true,subtree:true});
              const modal=document.getElementById('modalBackdrop');
              if(modal)new MutationObserver(syncNavigation).observe(modal,{attributes:true,attributeFilter:['class']});
              new MutationObserver(syncNavigation).observe(document.body,{attributes:true,attributeFilter:['class']});
              window.addEventListener('hashchange',syncNavigation);
              update();
            })()
""", null);
    // Extra page script from assets. Failing to read it loses only the event counters, and a toast
    // says so.
    try (InputStream source = getAssets().open("navigation_activity.js")) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = source.read(buffer)) != -1) bytes.write(buffer, 0, count);
      webView.evaluateJavascript(bytes.toString("UTF-8"), null);
    } catch (IOException exception) {
      Toast.makeText(this, "Не удалось загрузить счётчики событий", Toast.LENGTH_SHORT).show();
    }
  }

  private void requestNotificationAccess() {
    // If the system already allows notifications, registration happens at once.
    if (EventNotification.allowed(this)) {
      enableNotifications();
      return;
    }
    // On Android 13 and later the system dialog is used only on the first request, or when a
    // rationale should be shown, because the system may not show the dialog after a denial. Every
    // other case falls back to the settings screen.
    if (Build.VERSION.SDK_INT >= 33
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
        && (!getPreferences(MODE_PRIVATE).getBoolean("asked_notifications", false)
        || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
      getPreferences(MODE_PRIVATE).edit()
          .putBoolean("asked_notifications", true).apply();
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
      return;
    }
    openNotificationSettingsForEnable();
  }

  private void openNotificationSettingsForEnable() {
    // The pending flag lets onResume finish enabling or skipping once the user returns from
    // settings.
    getPreferences(MODE_PRIVATE).edit()
        .putBoolean("pending_notification_enable", true).apply();
    openNotificationSettings();
  }

  private void openNotificationSettings() {
    // Opens the app's notification page on API 26 and later, and the app details page before that.
    Intent settings = Build.VERSION.SDK_INT >= 26
        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName()));
    try {
      startActivity(settings);
    } catch (ActivityNotFoundException exception) {
      // If no settings screen exists, the pending flag is cleared, so onResume will not act on a
      // return that never happens.
      getPreferences(MODE_PRIVATE).edit()
          .putBoolean("pending_notification_enable", false).apply();
      Toast.makeText(this, "Откройте настройки Android → Приложения → Помогатор → Уведомления",
          Toast.LENGTH_LONG).show();
      finishNotificationWelcome(false);
    }
  }

  private void notificationOptions() {
    new AlertDialog.Builder(this)
        .setTitle("Уведомления Помогатора")
        .setMessage("Личные сообщения, отклики на помощь, выбор исполнителем и новые "
            + "вещи из ваших интересов.\n\n"
            + (NotificationWorker.pushRegistered(this)
            ? "Телефон зарегистрирован для push. Доставка зависит от сети и настроек Android."
            : "Телефон ещё не зарегистрирован для push. Выполняется периодическая проверка событий."))
        .setPositiveButton(notificationsActive()
                ? "Настройки Android"
                : "Включить уведомления",
            (dialog, which) -> {
          // The choice is checked again at click time, because the state may change while the
          // dialog is open.
          if (notificationsActive()) openNotificationSettings();
          else requestNotificationAccess();
        })
        .setNeutralButton("Открыть события",
            (dialog, which) -> action("notifications"))
        .setNegativeButton("Закрыть", null)
        .show();
  }

  private void enableNotifications() {
    // Registers with the account id the page last reported, which may be empty. The intro is then
    // marked done with push registered.
    NotificationWorker.requestEnable(this, notificationAccountId);
    serverPushEnabled = true;
    NotificationPromptState.finishIntro(this, true,
        NotificationPromptState.today());
    finishNotificationWelcome(true);
  }

  private boolean trustedMicrophoneRequest(PermissionRequest permissionRequest) {
    // A page request is honoured only for audio alone, from a trusted origin matching the current
    // site page, while the page is ready and the activity is alive.
    return permissionRequest != null && !isFinishing() && !isDestroyed()
        && pageReady
        && !mainFrameFailed
        && WebPermissionPolicy.isAudioOnly(permissionRequest.getResources())
        && WebPermissionPolicy.isTrustedAudioOrigin(
            permissionRequest.getOrigin().toString(), webView.getUrl(), HOME_URL);
  }

  private void dispatchMicrophoneRequest(PermissionRequest permissionRequest) {
    // WebView may report permission requests off the main thread, so all microphone state is
    // changed on the main thread only.
    if (Looper.myLooper() == Looper.getMainLooper()) requestMicrophone(permissionRequest);
    else runOnUiThread(() -> requestMicrophone(permissionRequest));
  }

  private void dispatchMicrophoneCancellation(PermissionRequest permissionRequest) {
    Runnable cancellation = () -> {
      // Only a cancellation of the request being tracked clears state. No deny is sent, because
      // the page already withdrew the request.
      if (microphoneRequest != permissionRequest) return;
      microphoneRequest = null;
      microphoneGrantPendingResume = false;
      microphoneGrantScheduled = false;
      publishMicrophonePermissionState();
    };
    if (Looper.myLooper() == Looper.getMainLooper()) cancellation.run();
    else runOnUiThread(cancellation);
  }

  private void requestMicrophone(PermissionRequest permissionRequest) {
    // Only one request at a time: a second request, an untrusted request or a request while the
    // activity is paused is refused at once.
    if (!trustedMicrophoneRequest(permissionRequest)
        || activityPaused
        || microphonePermissionInFlight
        || microphoneRequest != null) {
      permissionRequest.deny();
      return;
    }
    // If the app already holds the permission, the request is granted without a dialog.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) {
      permissionRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
      return;
    }
    // The request is stored and marked as in flight before the dialog opens, and the page is told
    // a permission dialog is pending. The pause caused by the dialog then does not cancel the
    // page's recording.
    microphoneRequest = permissionRequest;
    microphonePermissionInFlight = true;
    microphonePermissionRequestCode = nextMicrophonePermissionRequestCode();
    publishMicrophonePermissionState();
    try {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
          microphonePermissionRequestCode);
    } catch (RuntimeException exception) {
      microphonePermissionInFlight = false;
      microphonePermissionRequestCode = -1;
      cancelMicrophoneRequest();
    }
  }

  private int nextMicrophonePermissionRequestCode() {
    int code = microphonePermissionRequestSequence;
    // The code counts up and wraps from Short.MAX_VALUE back to MICROPHONE. For example, 32767 is
    // followed by 44, so every code stays at or above MICROPHONE and never grows larger.
    microphonePermissionRequestSequence = code == Short.MAX_VALUE ? MICROPHONE : code + 1;
    return code;
  }

  private void cancelMicrophoneRequest() {
    // The fields are cleared before deny is called, so any callback caused by the denial sees no
    // pending request.
    PermissionRequest pending = microphoneRequest;
    microphoneRequest = null;
    microphoneGrantPendingResume = false;
    microphoneGrantScheduled = false;
    publishMicrophonePermissionState();
    if (pending != null) pending.deny();
  }

  private void publishMicrophonePermissionState() {
    if (webView == null) return;
    // Pending means a request exists and is either waiting for the system dialog or waiting for
    // resume to grant.
    boolean pending = microphoneRequest != null
        && (microphonePermissionInFlight || microphoneGrantPendingResume);
    webView.evaluateJavascript("window.__tortazaMicrophonePermissionPending="
        + pending, null);
  }

  private void scheduleMicrophoneGrant() {
    // The grant waits for resume, because the result arrives while the dialog still pauses the
    // activity. The scheduled flag stops repeated resumes from posting twice.
    if (!microphoneGrantPendingResume || microphonePermissionInFlight
        || activityPaused || microphoneGrantScheduled) return;
    PermissionRequest pending = microphoneRequest;
    if (pending == null || webView == null) return;
    microphoneGrantScheduled = true;
    webView.post(() -> {
      microphoneGrantScheduled = false;
      // Every condition is checked again when the posted task runs. A cancellation, a new page or
      // another pause in the meantime makes it do nothing.
      if (microphoneRequest != pending || !microphoneGrantPendingResume
          || activityPaused || microphonePermissionInFlight) return;
      if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED && trustedMicrophoneRequest(pending)) {
        // The request is cleared and published before grant, so the page sees that the wait is
        // over by the time capture starts.
        microphoneRequest = null;
        microphoneGrantPendingResume = false;
        publishMicrophonePermissionState();
        pending.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
      } else {
        cancelMicrophoneRequest();
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Matches only the current microphone code. The -1 sentinel and stale codes from earlier
    // dialogs fail the test, and the MICROPHONE bound keeps the file and notification codes out.
    if (requestCode == microphonePermissionRequestCode && requestCode >= MICROPHONE) {
      microphonePermissionInFlight = false;
      microphonePermissionRequestCode = -1;
      PermissionRequest pending = microphoneRequest;
      if (pending == null) {
        publishMicrophonePermissionState();
      } else if (permissions.length == 1
          && Manifest.permission.RECORD_AUDIO.equals(permissions[0])
          && results.length == 1
          && results[0] == PackageManager.PERMISSION_GRANTED
          && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
          == PackageManager.PERMISSION_GRANTED
          && trustedMicrophoneRequest(pending)) {
        microphoneGrantPendingResume = true;
        scheduleMicrophoneGrant();
      } else {
        cancelMicrophoneRequest();
      }
      return;
    }
    // Results for other codes are ignored.
    if (requestCode != NOTIFICATIONS) return;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
        && EventNotification.allowed(this)) {
      enableNotifications();
    } else {
      // Denial, or a grant while notifications remain off system-wide, records the intro as done
      // without push and opens the site.
      NotificationPromptState.finishIntro(this, false,
          NotificationPromptState.today());
      finishNotificationWelcome(false);
      Toast.makeText(this,
          "Уведомления выключены. Помогатор продолжает работать",
          Toast.LENGTH_LONG).show();
    }
  }

  private void choosePhotos(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    // Any earlier chooser callback gets null first; WebView expects each callback to be answered
    // once.
    if (uploadCallback != null) uploadCallback.onReceiveValue(null);
    uploadCallback = callback;
    cameraUri = null;
    // Lets the user pick JPEG, PNG or WebP files, more than one only when the page asked for
    // multiple.
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    pick.addCategory(Intent.CATEGORY_OPENABLE);
    pick.setType("image/*");
    pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
    pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
        params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
    Intent chooser = Intent.createChooser(pick, "Фотографии для Помогатора");
    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (camera.resolveActivity(getPackageManager()) != null) {
      try {
        // The camera writes into a new temp file in the cache photos folder, shared through the
        // FileProvider authority of the package name plus ".files". The ClipData carries the read
        // and write grant to the camera app.
        File directory = new File(getCacheDir(), "photos");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException();
        File file = File.createTempFile("photo-", ".jpg", directory);
        cameraUri = FileProvider.getUriForFile(this, getPackageName() + ".files", file);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        camera.setClipData(ClipData.newRawUri("Фото", cameraUri));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
      } catch (Exception ignored) {
        cameraUri = null;
      }
    }
    try { startActivityForResult(chooser, FILES); }
    catch (ActivityNotFoundException exception) {
      // With no chooser available, the page gets null at once.
      uploadCallback.onReceiveValue(null); uploadCallback = null;
      Toast.makeText(this, "Не найден выбор фотографий", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != FILES || uploadCallback == null) return;
    // A LinkedHashSet drops duplicate URIs and keeps their order. Several picks come from ClipData
    // and one from getData. A result with neither but RESULT_OK means the camera filled its file.
    Set<Uri> uris = new LinkedHashSet<>();
    if (result == RESULT_OK) {
      if (data != null && data.getClipData() != null) {
        for (int index = 0; index < data.getClipData().getItemCount(); index++) {
          uris.add(data.getClipData().getItemAt(index).getUri());
        }
      } else if (data != null && data.getData() != null) {
        uris.add(data.getData());
      } else if (cameraUri != null) {
        uris.add(cameraUri);
      }
    }
    // The camera file prepared for this chooser is deleted when the result does not use it.
    if (cameraUri != null && !uris.contains(cameraUri)) getContentResolver().delete(cameraUri, null, null);
    // An empty result is sent as null, which the page treats as cancelled.
    uploadCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    uploadCallback = null; cameraUri = null;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The intent is stored even during the welcome, so startSite later opens its link as the deep
    // link.
    setIntent(intent);
    String url = intent.getDataString();
    if (!welcomeVisible && url != null && SitePolicy.isInternal(url, HOME_URL)) {
      webView.loadUrl(url);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // WebView history is saved only after the site has started; before that, initialPageState has
    // not been applied yet.
    if (siteStarted) webView.saveState(outState);
    outState.putString("navigation", navigation.selectedAction());
    // The camera file is saved so that a result arriving after recreation can still use it.
    if (cameraUri != null) { outState.putString("camera", cameraUri.toString()); }
    super.onSaveInstanceState(outState);
  }

  private void syncPageLifecycle() {
    if (webView == null) return;
    // While the system permission dialog is showing or a grant is waiting for resume, the pause it
    // causes must not cancel the page's recording. TortazaVoice.cancelAll is therefore left out
    // in that case.
    String activity = activityPaused ? "true;"
        + (microphonePermissionInFlight || microphoneGrantPendingResume ? "" :
          "window.TortazaVoice?.cancelAll('Запись отменена: приложение скрыто.');")
        + "window.TortazaActivityFeed?.pause();window.TortazaAppSync?.pause()"
        : "false;window.TortazaActivityFeed?.resume();window.TortazaAppSync?.resume()";
    boolean microphone = microphoneRequest != null
        && (microphonePermissionInFlight || microphoneGrantPendingResume);
    webView.evaluateJavascript(
        "window.__tortazaMicrophonePermissionPending=" + microphone
            + ";window.__tortazaAppPaused=" + activity, null);
  }

  @Override protected void onPause() {
    activityPaused = true;
    // Cookies are flushed on pause so the session survives if the process is killed in the
    // background.
    CookieManager.getInstance().flush();
    syncPageLifecycle();
    if (webView != null) webView.onPause();
    super.onPause();
  }
  @Override protected void onResume() {
    // The WebView is resumed before the page is told it is active. Any microphone grant that was
    // waiting for resume is then posted.
    super.onResume(); activityPaused = false;
    if (webView != null) webView.onResume();
    syncPageLifecycle();
    scheduleMicrophoneGrant();
    // After a return from notification settings, the flag is cleared first, then the result is
    // read: enabled if allowed, otherwise the welcome is closed without push.
    if (getPreferences(MODE_PRIVATE).getBoolean("pending_notification_enable", false)) {
      getPreferences(MODE_PRIVATE).edit()
          .putBoolean("pending_notification_enable", false).apply();
      if (EventNotification.allowed(this)) enableNotifications();
      else finishNotificationWelcome(false);
    }
    // Runs after the settings check, so a user who just enabled notifications does not get the
    // reminder.
    dailyNotificationReminder();
    if (webView != null && pageReady && NotificationWorker.enabled(this)) NotificationWorker.checkNow(this);
  }
  @Override protected void onStop() {
    // Leaving the screen always ends the microphone flow and any recording, even during a
    // permission dialog, unlike the pause handling.
    cancelMicrophoneRequest();
    if (webView != null && pageReady) {
      webView.evaluateJavascript("window.TortazaVoice?.cancelAll('Запись отменена: приложение скрыто.')", null);
    }
    super.onStop();
  }
  @Override protected void onDestroy() {
    cancelMicrophoneRequest();
    if (notificationReminder != null) notificationReminder.dismiss();
    if (notificationWelcome != null) notificationWelcome.destroy();
    // The pending chooser callback gets null before the WebView is torn down, and the chrome
    // client is detached so no callbacks reach a finished activity.
    if (uploadCallback != null) uploadCallback.onReceiveValue(null);
    if (webView != null) { webView.stopLoading(); webView.setWebChromeClient(null); webView.destroy(); }
    super.onDestroy();
  }
}
