package de.prinenor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SensorStoreTest {
  private static final float[] XYZ = {1f, 2f, 3f};

  @Test
  public void keepsOnlyCapacityNewestSamples() {
    SensorStore store = new SensorStore(1000, 0, 2);
    for (long at = 1; at <= 3; at++) store.add("accel", at * 1_000_000L, XYZ);
    String json = store.sensorsJson();
    assertFalse(json, json.contains("[1001,"));
    assertTrue(json, json.contains("[1002,") && json.contains("[1003,"));
  }

  @Test
  public void windowIsInclusiveAndNegativeRejected() {
    SensorStore store = new SensorStore(0, 0, 100);
    for (long at = 10; at <= 40; at += 10) store.add("gyro", at * 1_000_000L, XYZ);
    String json = store.sensorsJson(30_000_000L, 20_000_000L);
    assertTrue(json, json.contains("[10,") && json.contains("[30,"));
    assertFalse(json, json.contains("[40,"));
    assertThrows(IllegalArgumentException.class, () -> store.sensorsJson(0, -1));
  }

  @Test
  public void rateAndChartFollowCommentExamples() {
    SensorStore store = new SensorStore(0, 0, 2000);
    // 501 samples spanning exactly 5 s give 100 Hz.
    for (int index = 0; index <= 500; index++) store.add("accel", index * 10_000_000L, XYZ);
    assertEquals(100.0, store.rateHz("accel", 5_000_000_000L), 1e-9);
    assertEquals(0.0, store.rateHz("gravity", 5_000_000_000L), 0);
    // 1,000 samples and 250 rows: row 1 maps to sample 4, the last row to the newest sample.
    SensorStore chart = new SensorStore(0, 0, 2000);
    for (int index = 0; index < 1000; index++) chart.add("lin_accel", index * 5_000_000L, new float[] {index, 0, 0});
    float[][] rows = chart.chartSeries("lin_accel", 4_995_000_000L, 250);
    assertEquals(250, rows.length);
    assertEquals(4f, rows[1][1], 0);
    assertEquals(999f, rows[249][1], 0);
    assertEquals(0f, rows[249][0], 1e-6);
    assertEquals(0, chart.chartSeries("gyro", 0, 250).length);
  }

  @Test
  public void unknownKeyThrowsAndTextsAreEscaped() {
    SensorStore store = new SensorStore(0, 0, 10);
    assertThrows(IllegalArgumentException.class, () -> store.add("compass", 0, XYZ));
    store.setSensor("accel", true, true, "Acc \"A\"\\1", "line\nbreak");
    String status = store.statusJson(0);
    assertTrue(status, status.contains("Acc \\\"A\\\"\\\\1") && status.contains("line\\u000abreak"));
  }
}
