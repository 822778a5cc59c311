package unnamed;

/**
 * Receives the buttons of a dialog shown by BaseScreen.showDialog in place of the screen.
 */
public interface DialogCallback extends javax.microedition.lcdui.CommandListener {}
