/*
 * Checks the asynchronous access log end to end. Each test queues records on a fresh
 * MongoAsyncAccessLog, flushes them with writeLog into one shared file, and parses the last line
 * as JSON to check its fields. The JUnit orderer runs the @Order(1) test before the unannotated
 * ones, so the file handler is added only after the no-file case.
 */
package oracle.ml.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import oracle.ml.DatabaseServices;
import oracle.ml.MongoAccessLog;
import oracle.ml.MongoContext;
import oracle.ml.MongoStats;
import oracle.ml.jetty.db.StandaloneDatabaseServicesManager;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * ACCESS_LOG is static: the first test runs before any file handler is added, the others write
 * to one file, whose name holds a % that must be taken literally.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MongoAsyncAccessLogTest {

  /**
   * The directory is static, so every test shares it and the one log file in it.
   */
  @TempDir static Path dir;
  /**
   * This stays null until the first writeAndReadLast, which adds the handler only once per run.
   */
  static Path file;

  final MongoAsyncAccessLog log = new MongoAsyncAccessLog();

  /** Writes the queue to the file and returns the last line, parsed. */
  JsonObject writeAndReadLast() throws Exception {
    if (file == null) {
      file = dir.resolve("access%u.log");
      MongoAsyncAccessLog.addFileHandler(file.toString(), 0, 1);
    }
    // true means the queued records were written, and the queue should then be empty.
    assertTrue(log.writeLog());
    assertTrue(log.isEmpty());
    List<String> lines = Files.readAllLines(file);
    // Earlier tests append to the same file, so only the last line belongs to this test.
    return Json.createReader(new StringReader(lines.get(lines.size() - 1))).readObject();
  }

  @Test
  @Order(1)
  void withoutFileTheQueueIsDropped() throws Exception {
    assertThrows(
        IllegalArgumentException.class, () -> MongoAsyncAccessLog.addFileHandler("a.log", 0, 1));
    // An empty path is accepted without adding a file. The OPEN record below is then dropped:
    // writeLog returns false but still empties the queue.
    MongoAsyncAccessLog.addFileHandler("", 0, 1);
    log.open("h", 0, "c", "1", null);
    assertEquals(1, log.getSize());
    assertFalse(log.writeLog());
    assertTrue(log.isEmpty());
  }

  @Test
  void open() throws Exception {
    log.open("h1", 27018, "10.0.0.5", "5000", "h2");
    JsonObject line = writeAndReadLast();
    assertEquals("OPEN", line.getString("con"));
    assertEquals("h1", line.getString("h"));
    assertEquals("10.0.0.5", line.getString("client"));
    assertEquals("5000", line.getString("port"));
    // lbport is written as a JSON number, while port stays a string.
    assertEquals(27018, line.getInt("lbport"));
    assertEquals("h2", line.getString("host2"));
  }

  @Test
  void close() throws Exception {
    log.close("h1", null, "5000", null, MongoAccessLog.CloseReason.TIMEOUT, "idle");
    JsonObject line = writeAndReadLast();
    assertEquals("CLOSE", line.getString("con"));
    assertEquals("", line.getString("client"));
    assertEquals("TIMEOUT", line.getString("reason"));
    assertEquals("idle", line.getString("msg"));
    assertFalse(line.containsKey("host2"));
  }

  @Test
  void request() throws Exception {
    MongoAccessLog.RequestLog request = log.startRequest(context(), "find", 64);
    request.put("db", "test").beginObject("filter").put("n", 5L).put("ok", true).endObject();
    // Arrays may nest and mix strings, longs and booleans; the expected serialization is checked
    // below.
    request.put("tags", new Object[] {"a", 2L, new Object[] {false}});
    request.endRequest(() -> 120);
    JsonObject line = writeAndReadLast();
    assertEquals("tenant", line.getString("h"));
    assertEquals("find", line.getString("cmd"));
    // id comes from getRequestId, 7, and h from the services' host, "tenant".
    assertEquals(7, line.getInt("id"));
    assertEquals("test", line.getString("db"));
    assertEquals(5, line.getJsonObject("filter").getInt("n"));
    assertTrue(line.getJsonObject("filter").getBoolean("ok"));
    assertEquals("[\"a\",2,[false]]", line.getJsonArray("tags").toString());
    assertEquals(64, line.getInt("received"));
    assertEquals(120, line.getInt("sent"));
    // elapsed is 1015 - 1000 = 15, taken from the context's MongoStats.
    assertEquals(15, line.getInt("elapsed"));
  }

  @Test
  void requestNeverEndedIsNotWritten() {
    // A request that is started but never ended queues nothing.
    log.startRequest(context(), "insert", 10).put("db", "test");
    assertTrue(log.isEmpty());
  }

  static MongoContext context() {
    return new MongoContext() {
      public String getClientAddress() {
        return "10.0.0.5";
      }

      public String getPortNumber() {
        return "5000";
      }

      public DatabaseServices getDatabaseServices() {
        // Built with null data sources; the record is expected to carry only this host, "tenant".
        return new StandaloneDatabaseServicesManager(Map.of())
            .new StandaloneDatabaseServices(null, "tenant");
      }

      public int getRequestId() {
        return 7;
      }

      public MongoStats getStats() {
        return new MongoStats() {
          public long getLastRequestTime() {
            return 1000;
          }

          public long getLastRequestStopTime() {
            return 1015;
          }
        };
      }
    };
  }
}
