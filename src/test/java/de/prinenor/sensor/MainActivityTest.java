/*
 * Drives MainActivity under Robolectric as a user would. The server field, the toggle button and
 * the status text are found in the view tree. The service that the click requested is then created
 * from the recorded intent through SensorServiceTest.run. Each test's service listens on port
 * 8080, so stop destroys it after every test.
 */
package de.prinenor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ServiceController<SensorService> service;
  private MainActivity activity;

  @After
  public void stop() {
    if (service != null) service.destroy();
  }

  /** First (or last) view of exactly the given type in the activity; the status is the last TextView. */
  private <T extends View> T find(Class<T> type, boolean last) {
    java.util.List<View> views = new java.util.ArrayList<>();
    collect(activity.findViewById(android.R.id.content), views);
    // Matching the exact class skips subclasses. Button and EditText extend TextView, so without
    // this the last TextView found would not be the status text.
    views.removeIf(view -> view.getClass() != type);
    return type.cast(views.get(last ? views.size() - 1 : 0));
  }

  private static void collect(View view, java.util.List<View> views) {
    views.add(view);
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), views);
    }
  }

  /** Opens the screen, enters the server, taps start and runs the service it asked for. */
  private void startFromScreen(String server) {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    find(EditText.class, false).setText(server);
    find(Button.class, false).performClick();
    ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    // Robolectric only records startForegroundService; nothing runs until the test builds the
    // service from this intent.
    Intent started = application.getNextStartedService();
    assertNotNull(started);
    service = SensorServiceTest.run(Robolectric.buildService(SensorService.class, started));
  }

  private String screenStatus() {
    // One simulated second lets the activity's refresher, which reposts itself every 1000 ms, copy
    // the service status onto the screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return find(TextView.class, true).getText().toString();
  }

  @Test
  public void startButtonRunsServiceInForeground() {
    startFromScreen("localhost");
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals("Prinenor Sensor aktiv", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Stoppen", notification.actions[0].title.toString());
    assertTrue(screenStatus().contains("HTTP aktiv auf Port 8080"));
    assertEquals("Erfassung stoppen", find(Button.class, false).getText().toString());
  }

  @Test
  public void stopButtonEndsServiceAndFreesPort() {
    startFromScreen("localhost");
    // The second click sees the service running and calls stopService. Robolectric records that
    // but does not destroy the service, so the test destroys it and clears the field so that stop
    // does not destroy it twice.
    find(Button.class, false).performClick();
    assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    service.destroy();
    service = null;
    assertEquals("Erfassung gestoppt. RAM-Puffer verworfen.", screenStatus());
    // Connecting must fail once the service is destroyed; a successful connection means the HTTP
    // server still holds the port.
    try (Socket socket = new Socket("127.0.0.1", 8080)) {
      throw new AssertionError("port 8080 still open");
    } catch (IOException expected) {
    }
  }

  @Test
  public void enteredServerIsUsedAndEmptyFieldSavesDefault() {
    // The surrounding spaces are trimmed before saving, so the status names plain localhost.
    startFromScreen(" localhost ");
    assertTrue(screenStatus().contains("Zeit: synchronized · localhost"));
    service.destroy();
    service = null;
    find(EditText.class, false).setText("  ");
    // With the service destroyed, the click takes the start branch, which saves the default for a
    // blank field.
    find(Button.class, false).performClick();
    assertEquals(TimeSynchronizer.DEFAULT_SERVER, RuntimeEnvironment.getApplication()
        .getSharedPreferences("settings", Context.MODE_PRIVATE).getString("ntp_server", ""));
  }

  @Test
  public void notificationOpensMainScreen() {
    startFromScreen("localhost");
    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
  }

  @Test
  public void statusAndChartsShowFedSamples() {
    startFromScreen("localhost");
    // 50 events 10 ms apart are 49 intervals over 490 ms, which is still 100.0 Hz.
    SensorServiceTest.feed(50);
    String status = screenStatus();
    assertTrue(status, status.contains("\naccel: 100.0 Hz"));
    assertTrue(SensorService.chartSeries("accel").length > 0);
  }
}
