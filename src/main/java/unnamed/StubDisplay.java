/*
 * Gives one object that can stand wherever any of the many listener, host, schema and service
 * interfaces is needed, so callers can call through without null checks. The class has no fields
 * and no method has side effects, so one instance can be shared freely. Most queries answer null,
 * 0 or false, but a few answer -1 or true, and callers that test results see those differences.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

// Does nothing: every call is ignored and every query returns a neutral default.
public final class StubDisplay implements LevelHandler, PayloadSource, PacketHandler, ConnectionObserver, TaskObserver, LifecycleListener, ViewObserver, ChatView, Callback, AttributeSink, PanelProvider, RequestHandler, DialogHost, ProgressListener, MenuProvider, HighlightTarget, ItemContainer, EventTarget, ViewHandler, PacketSender, StateSchema, ItemHost, AlertHost, SmsService, StorageHandler, Candidate, SelectionListener, ResultCallback, TransferCallback, ImageHost, CommandHandler, KeyLookup, SelectionHost, ResetHandler, Searchable, PanelFactory, ModelHost, DataHandler, ResponseListener, TextSource, StatusListener, LockHandler, DataListener, CodeLookup, IconSource, ListListener, RendererHost, ScreenHost, DisplayHost, LayoutSource, MessageTarget
{
  public final void setLevel(int level) {}
  /**
   * getLevelCount and getFlags give 0, and getPayload and getBuffer give null, so a caller that
   * reads the payload must handle null.
   */
  public final int getLevelCount() { return 0; }
  public final int getFlags() { return 0; }
  public final void setState(int state) {}
  public final void setPayload(byte[] payload) {}
  public final byte[] getPayload() { return null; }
  public final byte[] getBuffer() { return null; }
  public final void setTimestamp(long timestamp) {}
  public final void setConfig(ConfigData data) {}
  /**
   * This never reads from input, so the stream position is unchanged; it declares IOException but
   * never throws it, and the caller gets null instead of a Packet.
   */
  public final Packet readMessage(int level, InputStream input) throws IOException { return null; }
  public final void handleMessage(String key, Packet value) {}
  public final void clearRecords() {}
  public final void onStatus(String text) {}
  public final void onConnected() {}
  public final void onDisconnected() {}
  public final void onComplete() {}
  public final String getTitleText() { return null; }
  public final void updateText(Object view, String text, String draft) {}
  /**
   * findView and both createView overloads return null, so a caller that chains a call onto the
   * returned view gets a NullPointerException.
   */
  public final Object findView(String path, Object root) { return null; }
  public final void setProperty(Object node, String key, int value) {}
  public final Object createView(String type, String filter, boolean flagA, Object flagB) { return null; }
  public final void setLabel(Object node, String label) {}
  public final void setAvatar(Object node, Image avatar, byte[] photo, boolean flag) {}
  public final void setVisible(Object node, boolean flag) {}
  public final void show(Object node) {}
  public final void setItems(Object node, Vector value) {}
  public final void setHint(Object node, String text) {}
  public final void setEnabled(Object node, boolean flag) {}
  public final void setState(Object node, byte command) {}
  public final void close(Object node) {}
  /**
   * The panel lookup returns null rather than a listener that does nothing.
   */
  public final LifecycleListener getPanel() { return null; }
  public final void setAttribute(String key, Object cursor) {}
  public final void onStart(Object height) {}
  public final void onFinish(Object id) {}
  public final void onRequest(Object server, String port, String username) {}
  public final void onData(Object p2, byte[] config, String currentUpdate) {}
  public final void showDialog(String retry, String days, String cost, String unlockUrl, String s) {}
  public final void attachListener(ViewObserver v) {}
  public final void onError(Object message, String body) {}
  public final void setHighlight(StatusListener panel, boolean visible) {}
  public final void setHandler(ViewHandler viewer) {}
  public final void setListListener(ListListener input) {}
  public final void onStatus(Object row, byte data) {}
  public final void onMessage(Object header, String detail) {}
  public final void onCancel(Object closeButton) {}
  public final void setColor(int gc) {}
  public final void setSink(ProgressListener image) {}
  /**
   * This returns null, not an empty array, for any region.
   */
  public final byte[] encodeRegion(int server, int port, Object username, int[] data) { return null; }
  public final void setAction(FileItem event) {}
  public final void clearAction(FileItem event) {}
  /**
   * This returns 0 for any arguments, so a caller comparing the result with a status code always
   * sees 0.
   */
  public final byte sendPacket(String size, String magic, String version, int messageLength, int flags, byte[] addr, Object mask) { return 0; }
  public final void setAttr(String line, String type, byte size) {}
  public final void dispatchEvent(ItemContainer container, String spec, int type, Object[] data) {}
  public final void addItems(ItemContainer container, String[] push, int value) {}
  public final void removeItems(ItemContainer container, String[] action, int value) {}
  public final void setItemText(ItemContainer container, String url, int status, String error) {}
  public final void logValues(String label, Object[] attrs) {}
  public final void notifyValues(String requestCode, Object[] args) {}
  public final void setHandlerData(ViewHandler node, Object user) {}
  /**
   * This answers false, so any step gated on readiness never runs.
   */
  public final boolean isReady() { return false; }
  public final void flush() {}
  public final byte getMode() { return 0; }
  public final void onPause() {}
  public final void showPrompt(String prompt, String hint, String key, String updated, String message) {}
  /**
   * getIndex, getCount and getTotal answer -1, not 0, so a caller that treats a negative value as
   * "none" sees none.
   */
  public final int getIndex() { return -1; }
  public final int getCount() { return -1; }
  public final int getTotal() { return -1; }
  public final void refresh() {}
  public final void repaintAll() {}
  public final void setSize(int width, int height) {}
  /**
   * This is the only boolean query here that answers true; every other boolean query answers
   * false.
   */
  public final boolean isVisible() { return true; }
  public final void showAlert(String urlLabel, String body, String view, String role, String index) {}
  public final boolean checkValues(String type, String text, String color, String properties, String path) { return false; }
  /**
   * No bytes are written to out.
   */
  public final void writeState(OutputStream out) throws IOException {}
  /**
   * All six schema counts are 0, so a StateBlock built from this object gets zero-length arrays.
   * Every get or set on it throws ArrayIndexOutOfBoundsException, while copyFrom and mergeFrom
   * loop zero times.
   */
  public final byte getLevelCode() { return 0; }
  public final byte getFontSize() { return 0; }
  public final byte getAlign() { return 0; }
  public final byte getStyle() { return 0; }
  public final byte getWeight() { return 0; }
  public final byte getDepth() { return 0; }
  public final void setField(byte tag, byte[] payload) throws IOException {}
  /**
   * readFlag and checkFlag return false without reading from input.
   */
  public final boolean readFlag(InputStream input, String tag, int minBytes) { return false; }
  public final boolean checkFlag(InputStream input, String termOfUse, int minRead) { return false; }
  public final void onShow() {}
  public final void onHide() {}
  public final void onResume() {}
  public final void setCallback(ResponseListener callback) {}
  public final void onDestroy() {}
  public final boolean isActive() { return false; }
  /**
   * This reports failure without opening any connection, unlike SmsSender.
   */
  public final boolean sendSms(String number, String message) { return false; }
  /**
   * Every Candidate is rejected.
   */
  public final boolean accept(Candidate comp) { return false; }
  public final void reload() {}
  public final String getDescription() { return null; }
  public final void onPictureCaptured(byte[] url, Image value) {}
  public final void setItemList(Vector items) {}
  public final void onResult(int requestCode, Object data) {}
  public final void layout() {}
  /**
   * This answers false for every key.
   */
  public final boolean hasKey(String key) { return false; }
  public final void clearAll() {}
  public final Object createView(Object node, String orig, boolean flagA, boolean flagB) { return null; }
  public final Object createPanel(Object node, String filter) { return null; }
  public final void onUpdate(Object target) {}
  public final String getTitle() { return null; }
  /**
   * getList and getDefaultModel give a null ChoiceList.
   */
  public final ChoiceList getList() { return null; }
  public final void setList(ChoiceList value) {}
  public final boolean isDirty() { return false; }
  /**
   * This returns 0, not -1, so a caller that treats a non-negative result as found sees a match at
   * the first position.
   */
  public final int indexOf(Searchable needle) { return 0; }
  public final long currentTime() { return 0; }
  public final void bindData(Binder picker, Object cookie) {}
  /**
   * The received bytes are dropped, and reset does nothing.
   */
  public final void onDataReceived(Object init, BaseScreen request, byte[] data) {}
  public final void reset() {}
  public final void setUrl(byte[] url, String src) {}
  public final String getText() { return null; }
  public final boolean isValid() { return false; }
  public final void setData(byte[] p) {}
  public final boolean isLocked() { return false; }
  public final void onClose() {}
  public final byte findCode(Vector kickException) { return 0; }
  public final void onListUpdated(Vector devices) {}
  /**
   * This returns null for either flag value.
   */
  public final Image getIcon(boolean flag) { return null; }
  public final void setRenderer(Renderer text) {}
  /**
   * Overload resolution picks this method for a BaseScreen argument and show(Object) for anything
   * else; both do nothing.
   */
  public final void show(BaseScreen next) {}
  /**
   * getGameAction maps every key code to 0 and getKeyName gives null, so key handling routed
   * through here finds no action.
   */
  public final int getGameAction(int start) { return 0; }
  public final String getKeyName(int index) { return null; }
  public final void setFullScreenMode(boolean mode) {}
  public final void repaint() {}
  public final void serviceRepaints() {}
  public final boolean hasPointerEvents() { return false; }
  public final void setCommandListener(CommandListener path) {}
  public final void setTitle(String title) {}
  public final int getPosition() { return 0; }
  public final String getHint() { return null; }
  public final ChoiceList getDefaultModel() { return null; }
  public final boolean isSelected() { return false; }
  public final boolean isFocused() { return false; }
  public final Image getBackground() { return null; }
  public final boolean isRunning() { return false; }
  /**
   * Width and height are 0, so integer layout math that divides by them throws
   * ArithmeticException.
   */
  public final int getWidth() { return 0; }
  public final int getHeight() { return 0; }
  public final boolean isPaused() { return false; }
  public final boolean isEnabled() { return false; }
  public final String getSubtitle() { return null; }
  public final String getFooter() { return null; }
  public final void setMessage(String message) {}
  public final boolean isClosed() { return false; }
}
