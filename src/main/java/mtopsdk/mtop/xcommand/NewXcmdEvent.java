package mtopsdk.mtop.xcommand;

/**
 * An xcmd pushed by the server; its value is a list of key=value pairs.
 */
public class NewXcmdEvent {

  private final String value;

  public NewXcmdEvent(String value) {
    // Kept as given and unparsed; null is allowed.
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
