package oracle.ml.jetty;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes access-log records to size-rotated files. Each message is already one JSON object
 * ending in a newline and is written as it is.
 */
public class MongoAccessLogFileHandler extends FileHandler {

  public MongoAccessLogFileHandler(String pattern, int limit, int count) throws IOException {
    super(pattern, limit, count);
    setFormatter(
        new Formatter() {
          @Override
          public String format(LogRecord record) {
            return record.getMessage();
          }
        });
  }
}
