/*
 * Buffers connection and request events in a lock-free queue and later writes each one as a single
 * JSON line to a dedicated java.util.logging logger. open and close queue their entries at once,
 * while startRequest returns a RequestEntry that collects fields through the RequestLog methods
 * and queues itself only in endRequest. writeLog drains the queue and renders each entry through
 * one shared writer and JSON generator factory. While the access logger is below INFO, writeLog
 * discards the queue instead, and only addFileHandler raises the level. Conversion and write
 * failures go to a separate server logger, never into the access log.
 */
package oracle.ml.jetty;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonGeneratorFactory;
import jakarta.json.stream.JsonParser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.DatabaseServices;
import oracle.ml.MongoAccessLog;
import oracle.ml.MongoContext;
import oracle.ml.MongoOp;
import oracle.ml.MongoServer;
import oracle.ml.MongoStats;

public class MongoAsyncAccessLog implements MongoAccessLog {

  // the amount of time allowed for flushing a buffer
  private static final long PURGE_LIMIT =
      Long.getLong(MongoAsyncAccessLog.class.getName() + ".purge", TimeUnit.MINUTES.toMillis(2));

  /**
   * This is the error logger, we use this for reporting problems with the access log, for example
   * any Exception.
   */
  private static final Logger SERVER_LOG = Logger.getLogger(MongoAccessLog.class.getName());

  /**
   * This is the access log, it is for access logs only, that can be forwarded to some storage
   * location.
   */
  private static final Logger ACCESS_LOG = Logger.getLogger(MongoAsyncAccessLog.class.getName());

  static {
    // Keeps access lines away from parent handlers, so they reach only the handler that
    // addFileHandler installs.
    ACCESS_LOG.setUseParentHandlers(false);
    // Until addFileHandler sets INFO, writeLog discards the queue.
    ACCESS_LOG.setLevel(Level.OFF);
  }

  // the list of log entries that need to be flushed
  private ConcurrentLinkedQueue<LogEntry> logBuffer;
  /**
   * Created once with no configuration and reused for every entry rendered by entryToString.
   */
  private JsonGeneratorFactory generatorFactory;

  /**
   * Holds the fields shared by every entry; ts is taken at construction, so an entry records when
   * the event happened, not when writeLog wrote it.
   */
  private abstract static class LogEntry {
    Instant ts;
    String client;
    String host;
    String clientport;

    public LogEntry(String host, String client, String clientport) {
      ts = Instant.now();
      this.host = host;
      this.clientport = clientport;
      this.client = client;
    }

    /**
     * Writes one JSON object: "ts" as an ISO-8601 string, "h" only when host is set, "client"
     * always (empty string when null), "port" only when set, then the subclass fields. Example:
     * host null, client "c1", port "27017" gives {"ts":"...","client":"c1","port":"27017",...}.
     */
    public void flush(JsonGenerator out) {
      out.writeStartObject();
      out.writeKey("ts");
      out.write(ts.toString());
      if (host != null) {
        out.writeKey("h");
        out.write(host);
      }

      out.writeKey("client");
      out.write(client == null ? "" : client);

      if (clientport != null) {
        out.writeKey("port");
        out.write(clientport);
      }

      doFlush(out);
      out.writeEnd();
    }

    abstract void doFlush(JsonGenerator out);
  }

  /**
   * Marks a connection opening; lbport is written only when positive, so 0 leaves it out.
   */
  private static class OpenEntry extends LogEntry {
    int lbport;
    String host2;

    public OpenEntry(String host, int lbport, String client, String port, String host2) {
      super(host, client, port);
      this.lbport = lbport;
      this.host2 = host2;
    }

    @Override
    void doFlush(JsonGenerator out) {
      out.writeKey("con");
      out.write("OPEN");

      if (lbport > 0) {
        out.writeKey("lbport");
        out.write(lbport);
      }

      if (host2 != null) {
        out.writeKey("host2");
        out.write(host2);
      }
    }
  }

  /**
   * Marks a connection closing; reason, msg and host2 are each left out when null, and reason is
   * written through its toString.
   */
  private static class CloseEntry extends LogEntry {
    CloseReason reason;
    String msg;
    String host2;

    public CloseEntry(
        String host, String client, String portNumber, String host2, CloseReason reason, String msg) {
      super(host, client, portNumber);
      this.reason = reason;
      this.msg = msg;
      this.host2 = host2;
    }

    @Override
    void doFlush(JsonGenerator out) {
      out.writeKey("con");
      out.write("CLOSE");
      if (reason != null) {
        out.writeKey("reason");
        out.write(reason.toString());
      }
      if (msg != null) {
        out.writeKey("msg");
        out.write(msg);
      }

      if (host2 != null) {
        out.writeKey("host2");
        out.write(host2);
      }
    }
  }

  /**
   * Collects request fields in a flat list: a key followed by its value, a key followed by
   * START_OBJECT to open a nested object, or END_OBJECT alone to close one. It reaches the queue
   * only through endRequest.
   */
  public class RequestEntry extends LogEntry implements RequestLog {
    String cmdName;
    int id;
    List<Object> entries;
    int received;
    int sent;
    long elapsed;
    MongoContext ctx;

    public RequestEntry(
        MongoContext ctx,
        String host,
        String client,
        String port,
        String cmdName,
        int id,
        int received) {

      super(host, client, port);
      this.cmdName = cmdName;
      this.entries = new ArrayList<>(8);
      this.received = received;
      this.id = id;
      this.ctx = ctx;
    }

    @Override
    void doFlush(JsonGenerator out) {
      out.write("cmd", cmdName);
      out.write("id", id);

      // A key/value pair consumes two list items (the ++i), while END_OBJECT consumes one.
      // Example: beginObject("a"), put("b", 1L), endObject() stores ["a", START_OBJECT, "b", 1L,
      // END_OBJECT] and writes "a":{"b":1}. The begin and end calls must pair up, because the
      // trailing fields and the writeEnd in flush assume the outer object is current.
      for (int i = 0; i < entries.size(); i++) {
        Object entry = entries.get(i);
        if (entry == JsonParser.Event.END_OBJECT) {
          out.writeEnd();
        } else {
          String key = entry.toString();
          Object value = entries.get(++i);
          out.writeKey(key);
          put(out, value);
        }
      }

      out.write("received", received);
      out.write("sent", sent);
      out.write("elapsed", elapsed);
    }

    /**
     * Boolean and Long values become JSON literals, and Object[] becomes an array with each
     * element handled recursively. Every other value is written as a string through
     * String.valueOf, so an Integer inside an array becomes "5" and null becomes "null".
     */
    private MongoAccessLog.RequestLog put(JsonGenerator out, Object value) {
      if (value instanceof Boolean) {
        out.write((Boolean) value);
      } else if (value instanceof Long) {
        out.write((Long) value);
      } else if (value instanceof Object[]) {
        out.writeStartArray();
        for (Object o : (Object[]) value) {
          put(out, o);
        }
        out.writeEnd();
      } else if (value == JsonParser.Event.START_OBJECT) {
        out.writeStartObject();
      } else {
        out.write(String.valueOf(value));
      }
      return this;
    }

    public void endRequest(MongoOp result) {
      MongoStats stats = ctx.getStats();
      // elapsed is the gap between the context's last request stop and start times; sent stays 0
      // when result is null.
      elapsed = stats.getLastRequestStopTime() - stats.getLastRequestTime();
      if (result != null) {
        sent = result.size();
      }

      // Queuing here is what makes the entry visible to writeLog; a second endRequest call would
      // queue it twice.
      logBuffer.add(this);
    }

    @Override
    public RequestLog put(String key, String value) {
      entries.add(key);
      entries.add(value);
      return this;
    }

    @Override
    public RequestLog put(String key, long value) {
      entries.add(key);
      entries.add(value);
      return this;
    }

    @Override
    public RequestLog put(String key, boolean value) {
      entries.add(key);
      entries.add(value);
      return this;
    }

    @Override
    public RequestLog beginObject(String key) {
      entries.add(key);
      entries.add(JsonParser.Event.START_OBJECT);
      return this;
    }

    @Override
    public RequestLog endObject() {
      entries.add(JsonParser.Event.END_OBJECT);
      return this;
    }

    @Override
    public RequestLog put(String key, Object[] values) {
      entries.add(key);
      entries.add(values);
      return this;
    }
  }

  /**
   * Reset and reused for every entry by entryToString.
   */
  private CharArrayWriter writer;

  public MongoAsyncAccessLog() {
    this.writer = new CharArrayWriter();
    this.generatorFactory = Json.createGeneratorFactory(null);
    this.logBuffer = new ConcurrentLinkedQueue<>();
  }

  public void open(String host, int lbport, String client, String clientPort, String host2) {
    logBuffer.add(new OpenEntry(host, lbport, client, clientPort, host2));
  }

  public void close(
      String host, String client, String portNumber, String host2, CloseReason reason, String msg) {

    logBuffer.add(new CloseEntry(host, client, portNumber, host2, reason, msg));
  }

  /**
   * host is null when the context has no database services, so "h" is omitted. The returned entry
   * is not queued until its endRequest is called.
   */
  public RequestLog startRequest(MongoContext ctx, String cmdName, int size) {
    String client = ctx.getClientAddress();
    String port = ctx.getPortNumber();
    DatabaseServices dbServices = ctx.getDatabaseServices();
    String host = (dbServices == null ? null : dbServices.getHost());

    return new RequestEntry(ctx, host, client, port, cmdName, ctx.getRequestId(), size);
  }

  public boolean isEmpty() {
    return logBuffer.isEmpty();
  }

  public int getSize() {
    return logBuffer.size();
  }

  /**
   * Returns true when at least one entry was taken from the queue, and false when logging is
   * disabled, the queue was empty or an unexpected Throwable stopped the drain.
   */
  public boolean writeLog() {
    try {
      if (!ACCESS_LOG.isLoggable(Level.INFO)) {
        // there is nothing to write
        logBuffer.clear();
        return false;
      }

      int ct = 0;
      final long start = System.currentTimeMillis();
      while (!logBuffer.isEmpty()) {
        LogEntry entry = logBuffer.poll();
        try {
          // A failure affects only the current entry; it is logged and the loop moves on to the
          // next one.
          ACCESS_LOG.info(entryToString(entry));
        } catch (Exception e) {
          SERVER_LOG.severe("Conversion of log entry failed. " + MongoServer.renderException(e));
        }

        // ct is tested before it is incremented, so the clock is checked on the 1st, 1001st,
        // 2001st entry and so on; the purge can therefore act up to 1000 entries late. After the
        // clear, the loop ends.
        if (ct++ % 1000 == 0) {
          if (System.currentTimeMillis() - start > PURGE_LIMIT) {
            logBuffer.clear();
            SERVER_LOG.severe("Access log cleared after exceeding purge limit of " + PURGE_LIMIT);
          }
        }
      }
      return ct > 0;
    } catch (Throwable t) {
      SERVER_LOG.severe(MongoServer.renderException(t));
    }

    return false;
  }

  private String entryToString(LogEntry entry) {
    // Resetting first keeps text from the previous entry out of this line; the trailing newline
    // ends each record.
    writer.reset();
    JsonGenerator gen = generatorFactory.createGenerator(writer);
    entry.flush(gen);
    gen.close();
    writer.append('\n');
    return writer.toString();
  }

  public static void addFileHandler(String file, int limit, int count)
      throws SecurityException, IOException {
    // A null or empty file leaves the level at OFF, so writeLog keeps discarding entries.
    if ((file == null) || file.isEmpty()) {
      return;
    }
    Path path = Paths.get(file);
    if (!path.isAbsolute()) {
      throw new IllegalArgumentException("Path is not absolute");
    }
    StringBuilder pattern = new StringBuilder();
    // Rebuilds the path from its name elements joined by "/", doubling every "%". Example:
    // /logs/a%b.log becomes "/logs/a%%b.log". The root component is not part of the iteration.
    path.forEach(step -> pattern.append("/").append(step.toString().replace("%", "%%")));
    ACCESS_LOG.addHandler(new MongoAccessLogFileHandler(pattern.toString(), limit, count));
    // Raised only after the handler is attached, so writeLog starts writing only once a
    // destination exists.
    ACCESS_LOG.setLevel(Level.INFO);
  }
}
