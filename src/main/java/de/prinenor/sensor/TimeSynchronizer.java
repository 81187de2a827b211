/*
 * Polls an NTP server on a daemon thread and feeds the best result of each round into a
 * SynchronizedClock. The first round starts at once, and each later one starts 60 s after the
 * previous one finished. A round resolves the host and queries port 123 up to three times, cycling
 * through its addresses. It then passes the lowest-uncertainty measurement, or an error message,
 * to the clock. close sets a flag checked between steps and stops the clock, so late results are
 * ignored.
 */
package de.prinenor.sensor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class TimeSynchronizer implements AutoCloseable {
	public static final String DEFAULT_SERVER = "ntp.ubuntu.com";
	private final SynchronizedClock clock;
	private final SntpClient client;
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "sensor-ntp");
		t.setDaemon(true);
		return t;
	});
	private final LongSupplier monotonic;
	private final String server;
	private volatile boolean closed;

	public TimeSynchronizer(SynchronizedClock clock, String server, LongSupplier monotonic, LongSupplier wallClock) {
		this.clock = clock;
		this.server = server;
		this.monotonic = monotonic;
		client = new SntpClient(monotonic, wallClock);
	}
	public void start(Runnable startupReady) {
		worker.scheduleWithFixedDelay(new Runnable() {
			boolean first = true;
			@Override public void run() {
				if (closed) return;
				try {
					InetAddress[] addresses = InetAddress.getAllByName(server);
					SntpClient.Measurement best = null;
					IOException failure = null;
					// Query up to three times and keep the measurement with the lowest uncertainty.
					for (int i = 0; i < 3 && !closed; i++) {
						try {
							SntpClient.Measurement measurement = client.query(addresses[i % addresses.length], 123);
							if (best == null || measurement.uncertaintyMs < best.uncertaintyMs) best = measurement;
						} catch (IOException e) { failure = e; }
					}
					if (!closed) {
						// An IllegalArgumentException from accept is caught below and reported as
						// a failure.
						if (best != null) clock.accept(best, monotonic.getAsLong());
						else clock.failed(failure == null ? "Keine NTP-Antwort" : failure.toString());
					}
				} catch (IOException | RuntimeException e) { clock.failed(e.toString()); }
				finally { if (first && !closed) { first = false; startupReady.run(); } }
			}
		}, 0, 60, TimeUnit.SECONDS);
	}
	@Override public void close() {
		closed = true;
		clock.stop();
		client.close();
		worker.shutdownNow();
	}
}
