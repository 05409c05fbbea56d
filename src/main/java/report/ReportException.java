/*
 * Unchecked exception for report errors; KeyDecoder throws it for malformed keys.
 */
package report;

public class ReportException extends RuntimeException {
  public ReportException() {
  }

  public ReportException(String msg) {
    super(msg);
  }
}
