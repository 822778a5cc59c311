/*
 * Lazily creates one shared file-access object by reflection, but only after the platform's
 * FileConnection class loads. A failed load leaves it null and can show an alert.
 */
package unnamed;

import Main.MORANGE;

public final class ConnectorFactory {

	private static FileAccess connector;

	public static boolean isSupported() {
		if (MORANGE.getSystemProperty("microedition.io.file.FileConnection.version") != null) {
			return true;
		}
		return false;
	}

	public static FileAccess get() {
		return get(false);
	}

	public static synchronized FileAccess get(boolean showError) {
		if (connector == null) {
			try {
				// If this class is absent, the throw lands in the catch and connector stays null,
				// so the next call tries the load again.
				Class.forName("javax.microedition.io.file.FileConnection"); //$NON-NLS-1$
				connector = (FileAccess) Class.forName("unnamed.LocalFileBrowser").newInstance(); //$NON-NLS-1$
			} catch (Throwable e) {
				connector = null;
				if (showError) {
					BaseScreen.app.current.showAlert(Strings.get("Your device does not support this function."), 1);
				}
			}
		}
		return connector;
	}

}
