package oracle.ml;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The server's helpers that this library calls.
 */
public class MongoServer {

  /**
   * Returns the exception with its stack trace as text, for the loggers.
   */
  public static String renderException(Throwable t) {
    StringWriter out = new StringWriter();
    t.printStackTrace(new PrintWriter(out));
    return out.toString();
  }
}
