/*
 * Callback that receives a NewXcmdEvent through onEvent.
 */
package mtopsdk.mtop.xcommand;

public interface NewXcmdListener {

  void onEvent(NewXcmdEvent event);
}
