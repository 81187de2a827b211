/*
 * Runs a foreground Android service that captures accelerometer, linear acceleration, gravity and
 * gyroscope samples into a SensorStore and serves that store through a SensorHttpServer on port
 * 8080. onStartCommand promotes the service to the foreground and calls startCapture once.
 * startCapture builds the clock, store, event thread, wake and Wi-Fi locks and server. It then
 * waits for the time synchronizer callback or an 8 s timeout before beginSensors registers the
 * listeners. Events arrive on a dedicated HandlerThread and are mapped to store keys by sensor
 * type. The static field current publishes the running instance to displayStatus, isRunning and
 * chartSeries, and onDestroy clears it and releases every resource.
 */
package de.prinenor.sensor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SensorService extends Service implements SensorEventListener {
  private static final String CHANNEL = "sensor_capture";
  private static final int NOTIFICATION_ID = 1;
  /**
   * Action set on the notification's stop button and checked first in onStartCommand.
   */
  private static final String STOP = "de.prinenor.sensor.STOP";
  /**
   * Volatile so the static accessors, called from any thread, see either a fully set-up instance
   * or null.
   */
  private static volatile SensorService current;
  /**
   * Shown by displayStatus whenever no started instance is published, so it carries start failures
   * and the stopped state.
   */
  private static volatile String lastMessage = "Erfassung gestoppt.";
  /**
   * Maps Sensor type constants to store keys; a concurrent map because register writes it on the
   * main thread while onSensorChanged reads it on the event thread.
   */
  private final Map<Integer, String> keys = new ConcurrentHashMap<>();

  private SensorManager manager;
  private HandlerThread sensorThread;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private SensorHttpServer server;
  private SensorStore store;
  private SynchronizedClock clock;
  private TimeSynchronizer timeSynchronizer;
  private boolean started;
  /**
   * Guards beginSensors, which is posted twice (timeout and sync callback) and must run only once.
   */
  private boolean captureStarted;
  /**
   * Stops a beginSensors that is already dispatched after onDestroy from registering listeners on
   * a torn-down service.
   */
  private boolean destroyed;
  /**
   * Main-thread handler; both beginSensors posts run here, so the captureStarted check and set
   * never race each other.
   */
  private final Handler lifecycle = new Handler(Looper.getMainLooper());

  @Override
  public void onCreate() {
    super.onCreate();
    // A notification channel must exist before startForeground can use CHANNEL.
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "Sensorerfassung",
            NotificationManager.IMPORTANCE_LOW));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The stop action ends the service without promoting it; START_NOT_STICKY keeps the system
    // from recreating it.
    if (intent != null && STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      // From API 34 a foreground service must declare its type when it starts.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(NOTIFICATION_ID, notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTIFICATION_ID, notification());
      }
      // Repeated start commands only refresh the foreground notification; the capture pipeline is
      // built once per instance.
      if (!started) startCapture();
      // After a kill the system may recreate the service with a null intent, which skips the stop
      // check and restarts capture.
      return START_STICKY;
    } catch (RuntimeException | IOException failure) {
      lastMessage = "Start fehlgeschlagen: " + failure;
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  private void startCapture() throws IOException {
    // Reads the wall clock between two monotonic reads and pairs it with their midpoint, e.g.
    // 1,000 ns and 1,400 ns give 1,200 ns.
    long monoBefore = SystemClock.elapsedRealtimeNanos();
    long wallBefore = System.currentTimeMillis();
    long monoAfter = SystemClock.elapsedRealtimeNanos();
    String ntpServer = getSharedPreferences("settings",
        MODE_PRIVATE).getString("ntp_server", TimeSynchronizer.DEFAULT_SERVER);
    clock = new SynchronizedClock(wallBefore,
        (monoAfter - monoBefore) / 2L + monoBefore, ntpServer);
    store = new SensorStore(clock, SensorStore.DEFAULT_CAPACITY);
    manager = getSystemService(SensorManager.class);
    sensorThread = new HandlerThread("sensor-events");
    sensorThread.start();

    PowerManager power = getSystemService(PowerManager.class);
    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "PrinenorSensor:capture");
    // Not reference counted, so the single release in onDestroy frees it however often it was
    // acquired.
    wakeLock.setReferenceCounted(false);
    // Acquired without a timeout and held until onDestroy, keeping the CPU awake while the display
    // is off.
    wakeLock.acquire();

    // getSystemService may return null here, so the Wi-Fi lock is optional.
    WifiManager wifi = (WifiManager) getApplicationContext()
        .getSystemService(WIFI_SERVICE);
    if (wifi != null) {
      wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
          "PrinenorSensor:lan");
      wifiLock.setReferenceCounted(false);
      wifiLock.acquire();
    }

    server = new SensorHttpServer(8080, store,
        SystemClock::elapsedRealtimeNanos);
    started = true;
    lastMessage = "Erfassung aktiv";
    // Published last, after started is set, so displayStatus never sees an instance without a
    // server, clock or store.
    current = this;

    // Sensors start once the time sync reports back, or after 8 s at the latest.
    timeSynchronizer = new TimeSynchronizer(clock, ntpServer,
        SystemClock::elapsedRealtimeNanos, System::currentTimeMillis);
    lifecycle.postDelayed(this::beginSensors, 8000);
    // The callback posts to the main handler, so beginSensors stays on the main thread whichever
    // thread calls back.
    timeSynchronizer.start(() -> lifecycle.post(this::beginSensors));
  }

  private void beginSensors() {
    if (destroyed || captureStarted) return;
    clock.beginCapture();
    captureStarted = true;
    // Listener callbacks are delivered on sensorThread's looper, keeping onSensorChanged off the
    // main thread.
    Handler handler = new Handler(sensorThread.getLooper());
    register(SensorStore.KEYS[0], Sensor.TYPE_ACCELEROMETER, handler);
    register(SensorStore.KEYS[1], Sensor.TYPE_LINEAR_ACCELERATION, handler);
    register(SensorStore.KEYS[2], Sensor.TYPE_GRAVITY, handler);
    register(SensorStore.KEYS[3], Sensor.TYPE_GYROSCOPE, handler);
  }

  private void register(String name, int type, Handler handler) {
    // A missing sensor is recorded as unavailable with an empty name, so the status output still
    // lists it.
    Sensor sensor = manager == null ? null : manager.getDefaultSensor(type);
    if (sensor == null) {
      store.setSensor(name, false, false, "",
          "Gerät liefert diesen Sensor nicht; data bleibt leer.");
      return;
    }
    // The key is added before registering so the very first event already finds its name.
    keys.put(type, name);
    // A 10,000 µs sampling period requests 100 Hz; a max report latency of 0 asks for no batching.
    boolean registered = manager.registerListener(this, sensor, 10_000, 0,
        handler);
    store.setSensor(name, true, registered, sensor.getName(),
        "Ziel 100 Hz; minDelay=" + sensor.getMinDelay()
            + " \u00b5s; " + (sensor.isWakeUpSensor()
            ? "Wake-up-Sensor" : "Non-wake-up-Sensor")
            + (registered ? "" : "; registerListener=false"));
  }

  private Notification notification() {
    // Distinct request codes 0 and 1 keep the two PendingIntents separate; FLAG_IMMUTABLE is
    // required from API 31.
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, SensorService.class).setAction(STOP),
        PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL)
        .setContentTitle("Prinenor Sensor aktiv")
        .setContentText("Sensoren und HTTP-Port 8080 · auch bei ausgeschaltetem Display")
        .setSmallIcon(android.R.drawable.ic_menu_compass)
        .setContentIntent(open)
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(null, "Stoppen", stop).build())
        .build();
  }

  public static String displayStatus() {
    // Reads current once so that a concurrent onDestroy clearing the field cannot null it
    // mid-method.
    SensorService instance = current;
    if (instance == null || !instance.started) return lastMessage;
    // An empty error string means the server is running; otherwise its message replaces the port
    // line.
    String serverError = instance.server.error();
    return (serverError.isEmpty() ? "HTTP aktiv auf Port 8080\n" : "HTTP-FEHLER: " + serverError + "\n")
        + instance.clock.summary(SystemClock.elapsedRealtimeNanos(), System.currentTimeMillis())
        + (instance.captureStarted ? "" : "Zeitabgleich beim Start; Sensorstart spätestens nach 8 s.\n")
        + "100 Hz angefordert; gemessen über die letzten 5 s.\n\n"
        + instance.store.summary(SystemClock.elapsedRealtimeNanos());
  }

  public static boolean isRunning() {
    return current != null;
  }

  public static float[][] chartSeries(String key) {
    SensorService instance = current;
    // When nothing is running it returns an empty array; otherwise it returns up to 250 points
    // from the last 5 s.
    return instance == null
        ? new float[0][4]
        : instance.store.chartSeries(key, SystemClock.elapsedRealtimeNanos(), 250);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Events from sensor types that are not in keys are dropped.
    String name = keys.get(event.sensor.getType());
    if (name != null) store.add(name, event.timestamp, event.values);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onDestroy() {
    destroyed = true;
    // Removes the pending 8 s timeout and any queued beginSensors before the resources go away.
    lifecycle.removeCallbacksAndMessages(null);
    if (timeSynchronizer != null) timeSynchronizer.close();
    // Only clears the shared fields if no newer instance has replaced this one.
    if (current == this) {
      current = null;
      lastMessage = "Erfassung gestoppt. RAM-Puffer verworfen.";
    }
    started = false;
    // Listeners are unregistered before the event thread quits; quitSafely still delivers events
    // already queued.
    if (manager != null) manager.unregisterListener(this);
    if (sensorThread != null) sensorThread.quitSafely();
    if (server != null) server.close();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
