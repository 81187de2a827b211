/*
 * Turns monotonic elapsed-nanosecond readings into Unix milliseconds as an anchored wall time plus
 * a correction offset taken from NTP measurements. Before capture begins, a measurement sets the
 * offset at once. After that, each measurement opens a segment that slews the offset toward its
 * target at a bounded rate. Lookups use the newest segment already begun, and every public method
 * locks the instance shared with the measuring thread.
 */
package de.prinenor.sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SynchronizedClock {
	/**
	 * 500 ppm moves the offset by 0.5 ms per second of elapsed time.
	 */
	public static final double SLEW_PPM = 500;
	public static final long STALE_NANOS = 5 * 60 * 1_000_000_000L;

	/**
	 * Anchor: epochMillis is the wall time at the monotonic reading elapsedNanos.
	 */
	private final long epochMillis, elapsedNanos;
	private final List<Segment> segments = new ArrayList<>();
	private long lastSyncNanos;
	private String server, lastError = "";
	private boolean synced, captureStarted, stopped;
	private double measurementUncertaintyMs, lastRoundTripMs;
	private static final class Segment {
		final long start;
		final double offset, target;
		Segment(long start, double offset, double target) {
			this.start = start;
			this.offset = offset;
			this.target = target;
		}
		/**
		 * Moves from offset toward target by the elapsed ms times SLEW_PPM / 1e6 and stops at
		 * target. For example, with offset 0 and target 10, the result 4 s after start is 2 ms,
		 * and from 20 s on it stays at 10.
		 */
		double at(long at) {
			double step = Math.max(0, (at - start) / 1e6) * SLEW_PPM / 1e6;
			double move = Math.min(Math.abs(target - offset), step);
			return offset + Math.copySign(move, target - offset);
		}
	}
	public SynchronizedClock(long epochMillis, long elapsedNanos, String server) {
		this.epochMillis = epochMillis;
		this.elapsedNanos = elapsedNanos;
		this.server = server;
		segments.add(new Segment(elapsedNanos, 0, 0));
	}
	private double base(long elapsed) {
		return epochMillis + (elapsed - elapsedNanos) / 1e6;
	}
	/**
	 * Picks the newest segment whose start is at or before now; earlier times fall back to the
	 * oldest kept segment.
	 */
	private Segment segment(long now) {
		for (int i = segments.size() - 1; i >= 0; i--)
			if (now >= segments.get(i).start) return segments.get(i);
		return segments.get(0);
	}
	public synchronized long toUnixMillis(long elapsed) {
		long nanos = elapsed - elapsedNanos;
		// Only the sub-millisecond remainder plus offset goes through double, which keeps the
		// epoch sum exact. Because of floorDiv and floorMod, -1 ns gives epochMillis - 1 plus
		// 0.999999 ms.
		long whole = epochMillis + Math.floorDiv(nanos, 1_000_000L);
		double remainder = Math.floorMod(nanos, 1_000_000L) / 1e6 + segment(elapsed).at(elapsed);
		return whole + (long) Math.floor(remainder);
	}
	public synchronized void beginCapture() { captureStarted = true; }
	public synchronized void accept(SntpClient.Measurement measurement) {
		accept(measurement, measurement.elapsedNanos);
	}
	public synchronized void accept(SntpClient.Measurement measurement, long now) {
		if (stopped) return;
		if (!Double.isFinite(measurement.unixMillis) || !Double.isFinite(measurement.uncertaintyMs) || !Double.isFinite(measurement.roundTripMs) || measurement.uncertaintyMs < 0 || measurement.roundTripMs < 0)
			throw new IllegalArgumentException("Invalid time measurement");
		// Once synced, a measurement must be strictly newer than the last one.
		if (now < measurement.elapsedNanos || (synced && measurement.elapsedNanos <= lastSyncNanos))
			throw new IllegalArgumentException("Out-of-order measurement");
		// The target offset is the measured Unix time minus the anchor's extrapolation at
		// measurement time.
		double target = measurement.unixMillis - base(measurement.elapsedNanos);
		double current = segment(now).at(now);
		if (!captureStarted) {
			// Before capture starts, jump straight to the measured offset.
			segments.clear();
			segments.add(new Segment(now, target, target));
		} else {
			// While capturing, slew gradually toward the new offset instead of stepping the clock.
			segments.add(new Segment(now, current, target));
			// Dropping the oldest of more than 128 segments only changes lookups for times before
			// the remaining starts.
			if (segments.size() > 128) segments.remove(0);
		}
		synced = true;
		lastSyncNanos = measurement.elapsedNanos;
		measurementUncertaintyMs = measurement.uncertaintyMs;
		lastRoundTripMs = measurement.roundTripMs;
		lastError = "";
	}
	public synchronized void failed(String error) {
		if (stopped) return;
		lastError = error;
	}
	public synchronized void stop() { stopped = true; }
	public synchronized String state(long now) {
		if (!synced) return captureStarted ? "unsynchronized" : "synchronizing";
		// Staleness counts from the measurement's own elapsed time, not from when it was accepted.
		if (now - lastSyncNanos > STALE_NANOS) return "stale";
		Segment active = segments.get(segments.size() - 1);
		// More than 1 ms still to slew counts as adjusting.
		return Math.abs(active.target - active.at(now)) > 1 ? "adjusting" : "synchronized";
	}
	public synchronized String statusJson(long now, long deviceMillis) {
		Segment active = segments.get(segments.size() - 1);
		double correction = active.at(now), remaining = active.target - correction;
		double age = synced ? Math.max(0, (now - lastSyncNanos) / 1e6) : 0;
		// Assumes 50 ppm drift since the last measurement, so 60 s adds 3 ms on top of the
		// measured uncertainty and the slew still remaining.
		double increase = 50 * age / 1e6;
		double uncertainty = measurementUncertaintyMs + increase + Math.abs(remaining);
		StringBuilder out = new StringBuilder("{\"state\":");
		SensorStore.quote(out, state(now));
		out.append(",\"server\":");
		SensorStore.quote(out, server);
		out.append(",\"device_clock_changed\":false");
		out.append(",\"poll_interval_s\":60,\"slew_ppm\":500");
		out.append(",\"utc_now_ms\":").append(toUnixMillis(now));
		out.append(",\"device_now_ms\":").append(deviceMillis);
		out.append(",\"offset_from_device_ms\":").append(number(base(now) + correction - deviceMillis));
		out.append(",\"remaining_correction_ms\":").append(number(remaining));
		out.append(",\"last_sync_age_ms\":").append(synced ? number(age) : "null");
		out.append(",\"estimated_uncertainty_ms\":").append(synced ? number(uncertainty) : "null");
		out.append(",\"round_trip_ms\":").append(synced ? number(lastRoundTripMs) : "null");
		out.append(",\"last_error\":");
		SensorStore.quote(out, lastError);
		return out.append('}').toString();
	}
	public synchronized String summary(long now, long deviceMillis) {
		Segment active = segments.get(segments.size() - 1);
		StringBuilder out = new StringBuilder("Zeit: ").append(state(now)).append(" · ").append(server).append("\n");
		out.append(String.format(Locale.ROOT, "Korrektur zur Geräteuhr: %+.1f ms\nNoch einzuregeln: %+.1f ms\n", base(now) + active.at(now) - deviceMillis, active.target - active.at(now)));
		if (synced) out.append(String.format(Locale.ROOT, "NTP-Messunsicherheit: ca. %.1f ms · Alter %.0f s\n", measurementUncertaintyMs, Math.max(0, now - lastSyncNanos) / 1e9));
		else out.append("Noch keine gültige NTP-Messung\n");
		if (!lastError.isEmpty()) out.append("Letzter NTP-Fehler: ").append(lastError).append("\n");
		return out.toString();
	}
	/**
	 * Locale.ROOT keeps a dot as the decimal separator, as JSON requires.
	 */
	private static String number(double value) { return String.format(Locale.ROOT, "%.3f", value); }
}
