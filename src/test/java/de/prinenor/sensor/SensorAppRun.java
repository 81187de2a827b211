/*
 * Keeps a Robolectric app running in real time by pacing the simulated clock against
 * System.nanoTime. Every 10 ms tick advances the main looper and sends one sample per present
 * sensor. The service status is printed every 5 s and once more after stopping. System properties
 * choose the NTP server, the run length and one sensor key to leave out.
 */
package de.prinenor.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Start of the app on this machine: launches the real MainActivity under Robolectric, taps start,
 * feeds the four sensors at 100 Hz in real time and taps stop after the given time. HTTP answers on
 * port 8080 meanwhile.
 *
 * <p>mvn test -Dtest=SensorAppRun [-Dntp=localhost] [-Dseconds=60] [-Dmissing=gyro]
 */
@RunWith(RobolectricTestRunner.class)
public class SensorAppRun {
  private static final int[] TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION,
      Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE};

  @Test
  public void run() throws InterruptedException {
    String ntp = System.getProperty("ntp", "localhost");
    int seconds = Integer.getInteger("seconds", 60);
    String missing = System.getProperty("missing", "");
    SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    ShadowSensorManager sensors = shadowOf(manager);
    List<Sensor> present = new ArrayList<>();
    for (int index = 0; index < TYPES.length; index++) {
      // SensorStore.KEYS is paired with TYPES by index, so both must list the sensors in the same
      // order for -Dmissing to drop the right one.
      if (SensorStore.KEYS[index].equals(missing)) continue;
      sensors.addSensor(ShadowSensor.newInstance(TYPES[index]));
      present.add(manager.getDefaultSensor(TYPES[index]));
    }

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<View> views = new ArrayList<>();
    collect(activity.findViewById(android.R.id.content), views);
    // The screen has one EditText, the server field, and its first Button is the start/stop
    // toggle.
    for (View view : views) if (view instanceof EditText text) text.setText(ntp);
    Button toggle = (Button) views.stream().filter(view -> view instanceof Button).findFirst().get();
    toggle.performClick();
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    // The sensors are already registered above, so the service is started directly, without
    // SensorServiceTest.run's wait for capture to begin.
    ServiceController<SensorService> service =
        Robolectric.buildService(SensorService.class, started).create().startCommand(0, 1);
    System.out.println("Gestartet mit NTP-Server " + ntp + "; HTTP auf Port 8080, " + seconds + " s");

    long start = System.nanoTime();
    long nextPrint = 0;
    for (long tick = 0; System.nanoTime() - start < seconds * 1_000_000_000L; tick++) {
      // The looper and SystemClock follow real time in 10 ms steps, one event per sensor each.
      long due = start + tick * 10_000_000L;
      long wait = due - System.nanoTime();
      if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
      // Advancing the looper 10 ms also moves SystemClock, whose elapsed nanoseconds stamp the
      // events, giving 100 Hz in simulated time.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      // Phase grows by one radian per second of ticks, driving x and y, while z stays at 9.81.
      double phase = tick / 100.0;
      for (Sensor sensor : present) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(new float[] {(float) Math.sin(phase), (float) Math.cos(phase), 9.81f})
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
      }
      // nextPrint starts at 0, so the first status prints on the first tick and then every 5 s.
      if (System.nanoTime() - start >= nextPrint) {
        System.out.println("---\n" + SensorService.displayStatus());
        nextPrint += 5_000_000_000L;
      }
    }
    toggle.performClick();
    // The service is destroyed only if the click actually requested a stop, that is, if it still
    // counted as running.
    if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) service.destroy();
    System.out.println("---\n" + SensorService.displayStatus());
  }

  private static void collect(View view, List<View> views) {
    views.add(view);
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), views);
    }
  }
}
