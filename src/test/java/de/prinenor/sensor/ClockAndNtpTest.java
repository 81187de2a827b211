/*
 * Checks three things: NTP reply decoding, the clock that turns elapsed nanoseconds into wall
 * milliseconds, and the background synchronizer. Hand-built 48-byte packets test SntpClient.decode
 * without any network. queriesChrony and the synchronizer success test need an NTP server
 * answering on localhost port 123. The unresolvable-name test needs no server. SynchronizedClock
 * is driven with explicit elapsed-nanosecond values, so its step, slew and stale states are
 * checked without waiting.
 */
package de.prinenor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

/** SntpClient, SynchronizedClock and TimeSynchronizer; the NTP server is chrony on localhost. */
public class ClockAndNtpTest {
  /** A request sent at wall time now and a valid server answer: receive now+500, transmit now+502. */
  private static byte[][] exchange(long now) {
    // The request's transmit timestamp sits at offset 40. The reply must echo it at offset 24, so
    // those 8 bytes are copied here, and a changed byte 24 is refused below.
    byte[] request = new byte[48];
    SntpClient.writeTimestamp(request, 40, now);
    byte[] response = new byte[48];
    // These two header bytes make a reply that decode accepts; rejectsInvalidAnswers alters them
    // to get replies it must refuse.
    response[0] = 0x24;
    response[1] = 2;
    System.arraycopy(request, 40, response, 24, 8);
    SntpClient.writeTimestamp(response, 32, now + 500);
    SntpClient.writeTimestamp(response, 40, now + 502);
    return new byte[][] {request, response};
  }

  @Test
  public void decodesValidAnswer() throws IOException {
    long now = System.currentTimeMillis();
    byte[][] packets = exchange(now);
    // After the packets come the received length and two elapsed-nanosecond readings, send at 0
    // and arrival at 40 ms, so the local arrival time is now + 40.
    SntpClient.Measurement measurement = SntpClient.decode(packets[0], packets[1], 48, 0, 40_000_000L);
    // delay = 40 - 2 = 38 ms; offset = (500 + 462) / 2 = 481 ms, paired with the arrival instant.
    assertEquals(38, measurement.roundTripMs, 0.01);
    assertEquals(now + 40 + 481, measurement.unixMillis, 1);
    assertEquals(40_000_000L, measurement.elapsedNanos);
  }

  @Test
  public void rejectsInvalidAnswers() {
    long now = System.currentTimeMillis();
    // Each pair overwrites one reply byte with a value decode must refuse. Every round starts from
    // a fresh exchange, so only that one change is tested.
    int[][] byteChanges = {{0, 0xe4}, {0, 0x23}, {0, 0x14}, {1, 0}, {1, 16}, {24, 9}};
    for (int[] change : byteChanges) {
      byte[][] packets = exchange(now);
      packets[1][change[0]] = (byte) change[1];
      assertThrows(IOException.class, () -> SntpClient.decode(packets[0], packets[1], 48, 0, 1));
    }
    byte[][] packets = exchange(now);
    // Three more cases are refused: a 47-byte reply, an arrival at 1 ns after a send at 5 ns (time
    // running backwards), and a 3 s round trip.
    assertThrows(IOException.class, () -> SntpClient.decode(packets[0], packets[1], 47, 0, 1));
    assertThrows(IOException.class, () -> SntpClient.decode(packets[0], packets[1], 48, 5, 1));
    assertThrows(IOException.class, () -> SntpClient.decode(packets[0], packets[1], 48, 0, 3_000_000_000L));
    byte[][] missing = exchange(now);
    // An all-zero transmit timestamp counts as missing.
    for (int index = 40; index < 48; index++) missing[1][index] = 0;
    assertThrows(IOException.class, () -> SntpClient.decode(missing[0], missing[1], 48, 0, 1));
    byte[][] farOff = exchange(now);
    // Both server stamps are about 25 hours ahead of local time, and an offset that large must be
    // refused.
    SntpClient.writeTimestamp(farOff[1], 32, now + 90_000_000L);
    SntpClient.writeTimestamp(farOff[1], 40, now + 90_000_000L);
    assertThrows(IOException.class, () -> SntpClient.decode(farOff[0], farOff[1], 48, 0, 1));
    byte[][] backwards = exchange(now);
    // Transmitting at now+400, before receiving at now+500, makes the server's own interval
    // negative.
    SntpClient.writeTimestamp(backwards[1], 40, now + 400);
    assertThrows(IOException.class, () -> SntpClient.decode(backwards[0], backwards[1], 48, 0, 1));
  }

  @Test
  public void queriesChrony() throws IOException {
    // This uses the real monotonic and wall clocks, so the result is checked against
    // System.currentTimeMillis with a 1 s tolerance.
    try (SntpClient client = new SntpClient(System::nanoTime, System::currentTimeMillis)) {
      SntpClient.Measurement measurement = client.query(InetAddress.getByName("localhost"), 123);
      assertTrue(measurement.roundTripMs < 100);
      assertEquals(System.currentTimeMillis(), measurement.unixMillis, 1000);
    }
  }

  @Test
  public void stepsBeforeCaptureAndSlewsDuring() {
    // The clock is built with wall time 1000 ms at elapsed 0 and is not capturing, so the first
    // measurement is applied as a step: 2010 at 1 s elapsed, not 1000 + 1000.
    SynchronizedClock clock = new SynchronizedClock(1000, 0, "localhost");
    assertEquals("synchronizing", clock.state(0));
    clock.accept(new SntpClient.Measurement(1_000_000_000L, 2010, 1, 1));
    assertEquals(2010, clock.toUnixMillis(1_000_000_000L));
    assertEquals("synchronized", clock.state(1_000_000_000L));

    SynchronizedClock slewing = new SynchronizedClock(1000, 0, "localhost");
    // Once capture has begun, the clock reports unsynchronized until a measurement arrives, then
    // corrects gradually instead of jumping.
    slewing.beginCapture();
    assertEquals("unsynchronized", slewing.state(0));
    // 0 to 10 ms at 500 ppm: 2 ms after 4 s.
    slewing.accept(new SntpClient.Measurement(0, 1010, 1, 1), 0);
    assertEquals(5002, slewing.toUnixMillis(4_000_000_000L));
    assertEquals("adjusting", slewing.state(4_000_000_000L));
    assertEquals("stale", slewing.state(SynchronizedClock.STALE_NANOS + 1));
  }

  @Test
  public void rejectsBadMeasurementsAndReportsFailures() {
    SynchronizedClock clock = new SynchronizedClock(0, 0, "localhost");
    // A NaN wall time, a negative third argument, a repeated elapsed instant, or the two-argument
    // form with 15 for a measurement at 20 are each refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> clock.accept(new SntpClient.Measurement(1, Double.NaN, 1, 1)));
    assertThrows(IllegalArgumentException.class,
        () -> clock.accept(new SntpClient.Measurement(1, 0, -1, 1)));
    // This measurement is accepted at elapsed 10, so a second one at the same instant is no longer
    // newer.
    clock.accept(new SntpClient.Measurement(10, 0, 1, 1));
    assertThrows(IllegalArgumentException.class,
        () -> clock.accept(new SntpClient.Measurement(10, 0, 1, 1)));
    assertThrows(IllegalArgumentException.class,
        () -> clock.accept(new SntpClient.Measurement(20, 0, 1, 1), 15));
    // The failure text must reach both the readable summary and the JSON status.
    clock.failed("Zeitüberschreitung");
    assertTrue(clock.summary(20, 0).contains("Letzter NTP-Fehler: Zeitüberschreitung"));
    assertTrue(clock.statusJson(20, 0).contains("Zeitüberschreitung"));
  }

  @Test
  public void synchronizesWithChronyAndCallsBackOnce() throws InterruptedException {
    SynchronizedClock clock = new SynchronizedClock(System.currentTimeMillis(), System.nanoTime(), "localhost");
    AtomicInteger calls = new AtomicInteger();
    CountDownLatch ready = new CountDownLatch(1);
    TimeSynchronizer synchronizer = new TimeSynchronizer(clock, "localhost", System::nanoTime, System::currentTimeMillis);
    // The callback counts its calls. After close the count must still be one, so later rounds must
    // not call it again.
    synchronizer.start(() -> { calls.incrementAndGet(); ready.countDown(); });
    assertTrue(ready.await(10, TimeUnit.SECONDS));
    assertTrue(clock.summary(System.nanoTime(), System.currentTimeMillis()), clock.state(System.nanoTime()).equals("synchronized"));
    synchronizer.close();
    assertEquals(1, calls.get());
  }

  @Test
  public void unresolvableServerIsReportedAndStillCallsBack() throws InterruptedException {
    // An unresolvable name must still release the callback, so capture is not held up, and it must
    // leave the error in the summary.
    SynchronizedClock clock = new SynchronizedClock(0, 0, "nonexistent.invalid");
    CountDownLatch ready = new CountDownLatch(1);
    TimeSynchronizer synchronizer = new TimeSynchronizer(clock, "nonexistent.invalid", System::nanoTime, System::currentTimeMillis);
    synchronizer.start(ready::countDown);
    assertTrue(ready.await(10, TimeUnit.SECONDS));
    synchronizer.close();
    assertTrue(clock.summary(0, 0).contains("Letzter NTP-Fehler"));
  }
}
