/*
 * Serves a SensorStore as JSON over plain HTTP/1.1 on the JDK's ServerSocket. The constructor binds
 * the port on all interfaces and starts a daemon thread that accepts connections and answers them
 * one by one: GET /status, GET /sensors and GET /sensors?window_ms=N. A bad window gives 400, any
 * other path or method 404. Every response closes its connection. error reports a failure of the
 * accept loop, and close frees the port and ends the thread.
 */
package de.prinenor.sensor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.LongSupplier;

public final class SensorHttpServer implements AutoCloseable {
  private final ServerSocket socket;
  private final SensorStore store;
  private final LongSupplier now;
  private final Thread thread;
  private volatile boolean closed;
  private volatile String error = "";

  public SensorHttpServer(int port, SensorStore store, LongSupplier now) throws IOException {
    this.store = store;
    this.now = now;
    socket = new ServerSocket();
    // Lets a restarted capture bind again while connections of the last one are in TIME_WAIT.
    socket.setReuseAddress(true);
    try {
      socket.bind(new InetSocketAddress(port));
    } catch (IOException failure) {
      socket.close();
      throw failure;
    }
    thread = new Thread(this::serve, "sensor-http");
    thread.setDaemon(true);
    thread.start();
  }

  private void serve() {
    while (!closed) {
      Socket client;
      try {
        client = socket.accept();
      } catch (IOException failure) {
        // close makes accept throw too; only a failure while open is reported.
        if (!closed) error = failure.toString();
        return;
      }
      // A failed exchange only loses that one client.
      try (client) {
        client.setSoTimeout(5000);
        answer(client);
      } catch (IOException ignored) {
      }
    }
  }

  private void answer(Socket client) throws IOException {
    BufferedReader in = new BufferedReader(
        new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
    String request = in.readLine();
    if (request == null) return;
    // Headers are read and ignored up to the blank line that ends them.
    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
    String[] parts = request.split(" ");
    String target = parts.length > 1 ? parts[1] : "";
    int mark = target.indexOf('?');
    String path = mark < 0 ? target : target.substring(0, mark);
    String query = mark < 0 ? "" : target.substring(mark + 1);
    int status = 200;
    String body;
    if (!parts[0].equals("GET")) {
      status = 404;
      body = "{\"error\":\"not found\"}";
    } else if (path.equals("/status")) {
      body = store.statusJson(now.getAsLong());
    } else if (path.equals("/sensors")) {
      String window = null;
      for (String pair : query.split("&")) {
        if (pair.startsWith("window_ms=")) window = pair.substring(10);
      }
      try {
        // NumberFormatException and the store's negative-window check are both
        // IllegalArgumentExceptions.
        body = window == null ? store.sensorsJson()
            : store.sensorsJson(now.getAsLong(), Long.parseLong(window) * 1_000_000L);
      } catch (IllegalArgumentException failure) {
        status = 400;
        body = "{\"error\":\"window_ms must be a non-negative whole number\"}";
      }
    } else {
      status = 404;
      body = "{\"error\":\"not found\"}";
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : status == 400 ? " Bad Request" : " Not Found")
        + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
        + "\r\nConnection: close\r\n\r\n";
    OutputStream out = client.getOutputStream();
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }

  /**
   * Empty while serving; otherwise the failure that ended the accept loop.
   */
  public String error() {
    return error;
  }

  @Override public void close() {
    closed = true;
    try {
      socket.close();
      thread.join(2000);
    } catch (IOException | InterruptedException ignored) {
    }
  }
}
