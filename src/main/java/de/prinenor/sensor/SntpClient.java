/*
 * Sends one SNTP client request over UDP and turns the reply into a Measurement: an estimated Unix
 * time for the monotonic instant the reply arrived, the round-trip delay and an uncertainty bound.
 * query stamps the local wall time into the request, times the exchange with the injected
 * monotonic clock, and passes both packets to decode. decode validates the reply and computes
 * offset and delay. close may run on another thread; it marks the client closed and closes any
 * socket in flight so a blocked receive ends.
 */
package de.prinenor.sensor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.LongSupplier;

/** Minimal SNTP client that measures the query with an injected monotonic clock. */
public final class SntpClient implements AutoCloseable {
  /**
   * Seconds from the NTP epoch (1900) to the Unix epoch (1970).
   */
  private static final long NTP_EPOCH = 2_208_988_800L;
  /**
   * 2^32, both the length of one NTP era in seconds and the scale of the 32-bit fraction.
   */
  private static final double ERA_SECONDS = 4_294_967_296.0;
  private final LongSupplier monotonic, wall;
  /**
   * Published so that close can interrupt a blocked receive.
   */
  private volatile DatagramSocket active;
  private volatile boolean closed;

  public SntpClient(LongSupplier monotonic, LongSupplier wall) {
    this.monotonic = monotonic;
    this.wall = wall;
  }

  public Measurement query(InetAddress server, int port) throws IOException {
    if (closed) throw new IOException("NTP client stopped");
    try (DatagramSocket socket = new DatagramSocket()) {
      active = socket;
      // Rechecked after publishing the socket, so a close that ran just before publication still
      // stops the query.
      if (closed) throw new IOException("NTP client stopped");
      socket.connect(server, port);
      // A receive with no reply after 1.5 s throws a SocketTimeoutException, which is an
      // IOException.
      socket.setSoTimeout(1500);
      byte[] request = new byte[48];
      request[0] = (byte) 0x23; // LI=0, VN=4, Mode=3 client
      byte[] nonce = new byte[2]; new SecureRandom().nextBytes(nonce);
      long t0 = monotonic.getAsLong();
      writeTimestamp(request, 40, wall.getAsLong());
      // The random bytes overwrite the low 16 fraction bits (under 16 µs), so the echoed originate
      // timestamp ties the reply to this request.
      request[46] = nonce[0]; request[47] = nonce[1];
      socket.send(new DatagramPacket(request, request.length));
      byte[] response = new byte[512];
      DatagramPacket packet = new DatagramPacket(response, response.length);
      socket.receive(packet);
      long t3 = monotonic.getAsLong();
      return decode(request, response, packet.getLength(), t0, t3);
    } finally {
      active = null;
    }
  }

  public static Measurement decode(byte[] request, byte[] response, int length, long t0, long t3) throws IOException {
    if (request.length < 48 || length < 48 || length > response.length) throw new IOException("Short NTP packet");
    int first = response[0] & 0xff;
    int version = (first >> 3) & 7;
    int mode = first & 7;
    int stratum = response[1] & 0xff;
    // Rejects leap indicator 3 (unsynchronized), any mode but 4 (server), versions other than 3 or
    // 4, and strata outside 1 to 15.
    if ((first >> 6) == 3 || mode != 4 || (version != 3 && version != 4)
        || stratum < 1 || stratum > 15) throw new IOException("Unsynchronized/invalid NTP server");
    // The server must echo the request's transmit timestamp in its originate field.
    if (!Arrays.equals(Arrays.copyOfRange(request, 40, 48), Arrays.copyOfRange(response, 24, 32)))
      throw new IOException("NTP originate mismatch");
    if (unsigned(response, 32) == 0 && unsigned(response, 36) == 0
        || unsigned(response, 40) == 0 && unsigned(response, 44) == 0)
      throw new IOException("Missing NTP timestamps");
    long elapsed = t3 - t0;
    // The monotonic round trip must be non-negative and at most 2 s.
    if (elapsed < 0 || elapsed > 2_000_000_000L) throw new IOException("Invalid NTP elapsed time");
    double nowWall = System.currentTimeMillis();
    // The request timestamp picks its era from the current time, and the server timestamps pick
    // theirs from the request time.
    double requestTransmit = readTimestamp(request, 40, nowWall);
    double serverReceive = readTimestamp(response, 32, requestTransmit);
    double serverTransmit = readTimestamp(response, 40, requestTransmit);
    double roundTripStart = requestTransmit;
    // End time is start plus monotonic elapsed, so a wall-clock jump during the query does not
    // affect delay.
    double roundTripEnd = roundTripStart + elapsed / 1_000_000.0;
    double delay = roundTripEnd - roundTripStart - (serverTransmit - serverReceive);
    // E.g. start 1,000, end 1,040, server receive 1,520, transmit 1,522: delay = 40 - 2 = 38 ms,
    // offset = (520 + 482) / 2 = 501 ms.
    double offset = ((serverReceive - roundTripStart) + (serverTransmit - roundTripEnd)) / 2.0;
    // Root delay is signed 16.16 fixed-point seconds; the int cast restores its sign before
    // scaling to milliseconds.
    double rootDelay = ((int) unsigned(response, 4)) * 1000.0 / 65536.0;
    double rootDispersion = unsigned(response, 8) * 1000.0 / 65536.0;
    // Half the delay plus half the root delay plus root dispersion plus 1 ms.
    double uncertainty = Math.max(0, delay) / 2.0 + Math.max(0, rootDelay) / 2.0 + rootDispersion + 1.0;
    if (Math.abs(offset) > 86_400_000.0) throw new IOException("Device date differs by more than 24 hours; correct date and restart capture");
    if (serverTransmit < serverReceive || delay < -1.0 || delay > 500.0 || uncertainty > 250.0)
      throw new IOException("NTP quality limits exceeded");
    // Pairs the monotonic arrival instant t3 with the server-corrected Unix time for that instant.
    return new Measurement(t3, roundTripEnd + offset, Math.max(0, delay), uncertainty);
  }

  static void writeTimestamp(byte[] out, int offset, long unixMillis) {
    // E.g. 1,500 ms gives seconds 1 + NTP_EPOCH and fraction 500 * 2^32 / 1000 = 2,147,483,648.
    long seconds = Math.floorDiv(unixMillis, 1_000L) + NTP_EPOCH;
    long fraction = Math.floorMod(unixMillis, 1_000L) * 4_294_967_296L / 1_000L;
    writeUnsigned(out, offset, seconds);
    writeUnsigned(out, offset + 4, fraction);
  }

  /**
   * Writes the low 32 bits big-endian.
   */
  private static void writeUnsigned(byte[] out, int offset, long value) {
    for (int index = 3; index >= 0; index--) {
      out[offset + index] = (byte) value;
      value >>>= 8;
    }
  }

  private static long unsigned(byte[] packet, int offset) {
    long result = 0;
    for (int index = 0; index < 4; index++) result = (result << 8) | (packet[offset + index] & 0xffL);
    return result;
  }

  static double readTimestamp(byte[] packet, int offset, double unixMillis) {
    double seconds = unsigned(packet, offset);
    double currentSeconds = unixMillis / 1_000.0;
    // Picks the nearest era to the reference time, so timestamps within about 68 years of it
    // decode correctly across era wraparounds.
    double era = Math.rint(((currentSeconds + NTP_EPOCH) - seconds) / ERA_SECONDS);
    return ((seconds + era * ERA_SECONDS) - NTP_EPOCH) * 1_000.0
        + unsigned(packet, offset + 4) * 1_000.0 / ERA_SECONDS;
  }

  /**
   * Idempotent; closing the socket makes a blocked receive throw.
   */
  @Override public void close() {
    closed = true;
    DatagramSocket socket = active;
    if (socket != null) socket.close();
  }

  public static final class Measurement {
    public final long elapsedNanos;
    public final double unixMillis, roundTripMs, uncertaintyMs;
    public Measurement(long elapsedNanos, double unixMillis,
        double roundTripMs, double uncertaintyMs) {
      this.elapsedNanos = elapsedNanos;
      this.unixMillis = unixMillis;
      this.roundTripMs = roundTripMs;
      this.uncertaintyMs = uncertaintyMs;
    }
  }
}
