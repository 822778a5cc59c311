/*
 * Screen operations: showing screens, key mapping, full-screen mode, repainting, commands and
 * title; StubDisplay answers them with no-ops.
 */
package unnamed;

import javax.microedition.lcdui.CommandListener;

public interface DisplayHost
{
  void show(BaseScreen displayable);
  int getGameAction(int keyCode);
  String getKeyName(int gameAction);
  void setFullScreenMode(boolean mode);
  void repaint();
  void serviceRepaints();
  boolean hasPointerEvents();
  void setCommandListener(CommandListener listener);
  void setTitle(String title);
}
