package de.prinenor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.RuntimeEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
  private ServiceController<SensorService> service;

  /** Starts the real service against the given NTP server, with all sensors but the gyroscope. */
  static ServiceController<SensorService> start(String ntpServer) {
    Context context = RuntimeEnvironment.getApplication();
    // commit writes synchronously, so the server is stored before the service is created and reads
    // it.
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putString("ntp_server", ntpServer).commit();
    return run(Robolectric.buildService(SensorService.class));
  }

  /** Runs the service on the given controller, with all sensors but the gyroscope. */
  static ServiceController<SensorService> run(ServiceController<SensorService> controller) {
    ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    // The gyroscope is left out so that its key is reported missing.
    for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY}) {
      sensors.addSensor(ShadowSensor.newInstance(type));
    }
    controller.create().startCommand(0, 1);
    // The first NTP round calls back from its own thread; the main looper then begins capture.
    long deadline = System.currentTimeMillis() + 10_000;
    while (SensorService.displayStatus().contains("Sensorstart") && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    return controller;
  }

  /** Feeds count accelerometer events 10 ms apart, advancing the clock with them. */
  static void feed(int count) {
    SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    for (int index = 0; index < count; index++) {
      // Idling first moves SystemClock, so each timestamp falls 10 ms after the previous one; x
      // carries the event index.
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(sensor).setValues(new float[] {index, 2f, 9.81f})
          .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }
  }

  static String get(String target) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", 8080)) {
      // The blank line ends the headers, which the server reads and skips.
      socket.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: localhost\r\n\r\n")
          .getBytes(StandardCharsets.ISO_8859_1));
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Reads to end of stream, which arrives because the server closes every connection after one
      // response.
      in.transferTo(out);
      return out.toString(StandardCharsets.UTF_8);
    }
  }

  @After
  public void stop() {
    if (service != null) service.destroy();
  }

  @Test
  public void capturesSensorsAndListsMissingOne() {
    service = start("localhost");
    // 101 events 10 ms apart span exactly 1 s with 100 intervals, giving 100.0 Hz.
    feed(101);
    String status = SensorService.displayStatus();
    assertTrue(status, status.contains("accel: 100.0 Hz"));
    assertTrue(status, status.contains("gyro: FEHLT"));
  }

  @Test
  public void servesStatusAndSamplesAsJson() throws IOException {
    service = start("localhost");
    feed(20);
    String status = get("/status");
    assertTrue(status, status.startsWith("HTTP/1.1 200") && status.contains("application/json"));
    assertTrue(status, status.contains("\"state\":\"synchronized\""));
    String all = get("/sensors");
    assertTrue(all, all.contains("\"accel\"") && all.contains("9.81"));
    // A 30 ms window keeps only the newest few of the 20 samples, so this body is shorter than the
    // full list.
    String window = get("/sensors?window_ms=30");
    assertTrue(window, window.startsWith("HTTP/1.1 200") && window.length() < all.length());
  }

  @Test
  public void rejectsBadWindowAndUnknownPath() throws IOException {
    service = start("localhost");
    // "abc" fails to parse and "-5" is a negative window; both map to 400.
    assertTrue(get("/sensors?window_ms=abc").startsWith("HTTP/1.1 400"));
    assertTrue(get("/sensors?window_ms=-5").startsWith("HTTP/1.1 400"));
    assertTrue(get("/nothing").startsWith("HTTP/1.1 404"));
  }

  @Test
  public void unreachableServerIsShownAndCaptureStillStarts() {
    service = start("nonexistent.invalid");
    // After nine simulated seconds on the main looper, the status must show the NTP error and must
    // no longer be waiting for sensor start, so capture goes ahead without a time source.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(9));
    String status = SensorService.displayStatus();
    assertTrue(status, status.contains("Letzter NTP-Fehler"));
    assertFalse(status, status.contains("Sensorstart"));
    feed(10);
    // Samples still reach the chart data even though the clock never synchronized.
    assertTrue(SensorService.chartSeries("accel").length > 0);
  }
}
