/*
 * Keeps a bounded deque of three-axis samples for each of the four fixed sensor keys, together
 * with availability metadata, and renders them as JSON, chart arrays and text summaries. Each
 * sample stores its elapsed-nanosecond timestamp and a Unix millisecond time computed once at
 * insertion, either by the SynchronizedClock or by a fixed epoch/elapsed pair. Every public method
 * that touches the series is synchronized on the store, so the event thread's writes and the
 * readers on other threads are serialized. Once a series exceeds capacity its oldest samples are
 * dropped.
 */
package de.prinenor.sensor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Bounded in-memory storage for sensor samples. */
public final class SensorStore {
  /**
   * Per-sensor limit; at 100 Hz, 12,000 samples cover about 120 s.
   */
  public static final int DEFAULT_CAPACITY = 12_000;
  /**
   * Order fixes the JSON and summary key order through the LinkedHashMap; SensorService indexes
   * entries 0 to 3.
   */
  public static final String[] KEYS =
      {"accel", "lin_accel", "gravity", "gyro"};

  private final int capacity;
  private final long epochMillis;
  private final long elapsedNanos;
  private SynchronizedClock synchronizedClock;
  private final Map<String, Series> series = new LinkedHashMap<>();

  public SensorStore(long epochMillis, long elapsedNanos, int capacity) {
    if (capacity < 1) throw new IllegalArgumentException("capacity must be positive");
    this.epochMillis = epochMillis;
    this.elapsedNanos = elapsedNanos;
    this.capacity = capacity;
    for (String key : KEYS) series.put(key, new Series());
  }

  public SensorStore(SynchronizedClock synchronizedClock, int capacity) {
    // The zero epoch/elapsed pair is used only when a null clock is passed.
    this(0, 0, capacity);
    this.synchronizedClock = synchronizedClock;
  }

  public long toUnixMillis(long sensorElapsedNanos) {
    if (synchronizedClock != null) {
      return synchronizedClock.toUnixMillis(sensorElapsedNanos);
    }
    // floorDiv rounds down for samples before the reference, e.g. elapsedNanos 5,000,000,000,
    // sensor 4,999,500,000: -500,000 ns gives -1 ms, so epochMillis minus 1.
    long elapsedMillis = Math.floorDiv(sensorElapsedNanos - elapsedNanos, 1_000_000L);
    return epochMillis + elapsedMillis;
  }

  public synchronized void setSensor(String key, boolean available, boolean registered, String name, String detail) {
    // An unknown key throws through get; null texts become empty so JSON quoting never sees null.
    Series value = get(key);
    value.available = available;
    value.registered = registered;
    value.name = name == null ? "" : name;
    value.detail = detail == null ? "" : detail;
  }

  public synchronized void add(String key, long nanos, float[] values) {
    // Samples with fewer than three values or any non-finite axis are dropped silently and not
    // counted, so the JSON numbers stay valid.
    if (values == null || values.length < 3) return;
    for (int axis = 0; axis < 3; axis++) {
      if (!Float.isFinite(values[axis])) return;
    }
    Series value = get(key);
    value.samples.addLast(new Sample(nanos, toUnixMillis(nanos), values));
    // received counts every accepted sample, including those later evicted by the capacity loop,
    // so it can exceed buffered.
    value.received++;
    while (value.samples.size() > capacity) value.samples.removeFirst();
  }

  public synchronized String sensorsJson() {
    return encodeSensors(Long.MIN_VALUE, Long.MAX_VALUE);
  }

  public synchronized String sensorsJson(long endSensorNanos, long windowNanos) {
    if (windowNanos < 0) throw new IllegalArgumentException("negative window");
    // Selects timestamps in the inclusive range [end - window, end].
    return encodeSensors(endSensorNanos - windowNanos, endSensorNanos);
  }

  /**
   * Callers already hold the store lock. Output shape:
   * {"accel":{"data":[[millis,[x,y,z]],...],"unit":"m/s²"},...}.
   */
  private String encodeSensors(long startNanos, long endNanos) {
    StringBuilder out = new StringBuilder(1024);
    out.append('{');
    boolean firstKey = true;
    for (Map.Entry<String, Series> entry : series.entrySet()) {
      if (!firstKey) out.append(',');
      firstKey = false;
      quote(out, entry.getKey());
      out.append(":{\"data\":[");
      boolean firstSample = true;
      for (Sample sample : ordered(entry.getValue(), startNanos, endNanos)) {
        if (!firstSample) out.append(',');
        firstSample = false;
        out.append('[').append(sample.millis).append(",[")
            .append(sample.x).append(',').append(sample.y).append(',').append(sample.z).append("]]");
      }
      out.append("],\"unit\":");
      quote(out, entry.getKey().equals("gyro") ? "rad/s" : "m/s²");
      out.append('}');
    }
    return out.append('}').toString();
  }

  public synchronized double rateHz(String key, long nowElapsedNanos) {
    // Uses the minimum and maximum timestamps rather than the deque's ends, so out-of-order
    // arrivals do not skew the span.
    long oldest = Long.MAX_VALUE, newest = Long.MIN_VALUE; int count = 0;
    for (Sample sample : get(key).samples) {
      if (sample.nanos >= nowElapsedNanos - 5_000_000_000L
          && sample.nanos <= nowElapsedNanos) {
        oldest = Math.min(oldest, sample.nanos);
        newest = Math.max(newest, sample.nanos); count++;
      }
    }
    if (count < 2 || newest <= oldest) return 0.0;
    // Intervals over span, e.g. 501 samples spanning exactly 5 s give 500 / 5 = 100 Hz; fewer than
    // two samples or a zero span give 0.
    return (count - 1) * 1_000_000_000.0 / (newest - oldest);
  }

  public synchronized float[][] chartSeries(String key, long nowElapsedNanos, int points) {
    if (points < 2) throw new IllegalArgumentException("Need at least two chart points");
    List<Sample> recent = ordered(get(key),
        nowElapsedNanos - 5_000_000_000L, nowElapsedNanos);
    // Returns fewer rows than points if the 5 s window holds fewer samples, and an empty array if
    // it holds none.
    int count = Math.min(points, recent.size());
    float[][] output = new float[count][4];
    for (int row = 0; row < count; row++) {
      // Spreads rows evenly and includes both ends, e.g. 1,000 samples and 250 rows: row 1 maps to
      // 999/249 = 4, row 249 to 999; the long cast keeps the product from overflowing.
      int index = count == 1
          ? 0 : (int) ((long) row * (recent.size() - 1) / (count - 1));
      Sample sample = recent.get(index);
      // Seconds relative to now, so values lie between -5 and 0.
      output[row][0] = (float) ((sample.nanos - nowElapsedNanos) / 1_000_000_000.0);
      output[row][1] = sample.x;
      output[row][2] = sample.y;
      output[row][3] = sample.z;
    }
    return output;
  }

  public synchronized String statusJson(long nowElapsedNanos) {
    StringBuilder out = new StringBuilder();
    out.append("{\"buffer_capacity_per_sensor\":").append(capacity)
        .append(",\"persistent\":false,\"sensors\":{");
    boolean first = true;
    for (Map.Entry<String, Series> entry : series.entrySet()) {
      if (!first) out.append(',');
      first = false;
      Series value = entry.getValue();
      quote(out, entry.getKey());
      out.append(":{\"available\":").append(value.available)
          .append(",\"registered\":").append(value.registered).append(",\"name\":");
      quote(out, value.name);
      out.append(",\"detail\":"); quote(out, value.detail);
      out.append(",\"received\":").append(value.received)
          .append(",\"buffered\":").append(value.samples.size())
          .append(",\"rate_hz\":").append(String.format(Locale.ROOT, "%.2f", rateHz(entry.getKey(), nowElapsedNanos)))
          .append('}');
    }
    out.append('}');
    // The time_sync member is appended after the sensors object only when a clock was given.
    if (synchronizedClock != null) {
      out.append(",\"time_sync\":")
          .append(synchronizedClock.statusJson(nowElapsedNanos, System.currentTimeMillis()));
    }
    return out.append('}').toString();
  }

  public synchronized String summary(long nowElapsedNanos) {
    StringBuilder out = new StringBuilder();
    for (Map.Entry<String, Series> entry : series.entrySet()) {
      Series value = entry.getValue();
      out.append(entry.getKey()).append(": ");
      if (!value.available) out.append("FEHLT");
      else if (!value.registered) out.append("Registrierung fehlgeschlagen");
      else out.append(String.format(Locale.ROOT, "%.1f Hz", rateHz(entry.getKey(), nowElapsedNanos)));
      out.append("\n").append(value.name).append("\n").append(value.detail).append("\n\n");
    }
    return out.toString();
  }

  /**
   * Rejects keys outside KEYS instead of creating new series.
   */
  private Series get(String key) {
    Series value = series.get(key);
    if (value == null) throw new IllegalArgumentException("Unknown sensor: " + key);
    return value;
  }

  /**
   * Copies the matching samples and sorts them by timestamp (a stable sort), so the output is
   * ordered even if arrivals were not.
   */
  private static List<Sample> ordered(Series value, long startNanos, long endNanos) {
    List<Sample> copy = new ArrayList<>();
    for (Sample sample : value.samples) {
      if (sample.nanos >= startNanos && sample.nanos <= endNanos) copy.add(sample);
    }
    copy.sort(Comparator.comparingLong(sample -> sample.nanos));
    return copy;
  }

  static void quote(StringBuilder out, String value) {
    out.append('"');
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (character == '"' || character == '\\') out.append('\\').append(character);
      else if (character < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
      else out.append(character);
    }
    out.append('"');
  }

  /**
   * Fields are changed and read only under the store's lock.
   */
  private static final class Series {
    final ArrayDeque<Sample> samples = new ArrayDeque<>();
    boolean available, registered;
    String name = "", detail = "Noch nicht initialisiert";
    long received;
  }

  private static final class Sample {
    final long nanos, millis;
    final float x, y, z;
    /**
     * Copies the first three values, so later reuse of the caller's array does not change the
     * stored sample.
     */
    Sample(long nanos, long millis, float[] values) {
      this.nanos = nanos; this.millis = millis;
      x = values[0]; y = values[1]; z = values[2];
    }
  }
}
