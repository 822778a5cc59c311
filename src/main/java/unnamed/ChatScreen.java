/*
 * Shows one chat session as a scrolling list. The list holds a header, then messages, then an
 * anchor spacer, a blank line, a composer and a bottom spacer. Every message goes through
 * insertMessage and createMessage, which build a MessageItem and place it above the anchor through
 * the overridden addItem, then trim the list to maxMessages. markStatus and onHide update
 * ChatMessage.status and redraw each message's status icon. onCommand handles commands, and
 * buildMenu rebuilds the menus on each call. endChat closes the session and clears session, so
 * most later paths check for null first.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatScreen extends BaseScreen implements AttributeSink, PhraseTarget, DataListener, FileTransferCallback
{
    /**
     * Identity marker, never equal to any real sender. insertMessage compares against it by
     * reference to pick the system-message branch, and restoreMessage passes it for direction 0.
     */
    public final static Object systemSender = new Object();
    /**
     * Title shown for senders that are neither String nor systemSender. Its direction is fixed
     * once, at class load, from BaseItem.rightToLeft.
     */
    public final static String arrow = (BaseItem.rightToLeft ? " < " : " > ");
    
    private static Command writeCommand;
	private static Command pingCommand;
    private static ActionCommand sendCommand;
    private static Command smileysCommand;
    private static Command phrasesCommand;
    private static Command pictureCommand;
    private static Command fileCommand;
    private static ActionCommand viewCommand;
    private static Command historyCommand;
    private Command profileCommand;
	private static Command separatorCommand;
	private static Command dividerCommand;
	private static Command jumpToBottomCommand;
	private static Command clearChatCommand;
	private static Command endChatCommand;
    /**
     * Per-screen Yes button. Its payload is set to clearChatCommand or endChatCommand just before
     * the confirmation popup opens, and onCommand reads that payload to decide which action Yes
     * confirms.
     */
    private ActionCommand yesCommand = new ActionCommand(0, "Yes", 1, 1, null);
	private ActionCommand noCommand = new ActionCommand(0, "No", 1, 2, null);
	private static Command endChatConfirmCommand;
	private static Command goBackCommand;
	/**
	 * Extra commands supplied through setCommands. buildMenu appends them, reading under this
	 * Vector's own lock.
	 */
	private Vector commandList = new Vector();
	
    private ChatSession session;
    public boolean enabled = true;
    /**
     * Set once by markPending and never cleared. Together with any typing item, it keeps tryClose
     * from closing the session and makes End Chat appear in the menu.
     */
    private boolean sendPending = false;

    private static Command cameraSettingsCommand;
	
    public String myName;	
    public boolean closed = false;    
    public String typingText = null;
    private int typingWidth = 0;
    
    // messages will be added above the anchor
    private BaseItem anchor; 
    /**
     * A TextInputItem when there is no touch menu, otherwise an animated SnapshotPart. layout pins
     * only the TextInputItem form.
     */
    private BaseItem composer;
    /**
     * layout compares this spacer's bottom edge with the view height to decide whether to pin the
     * composer.
     */
    private BaseItem bottomSpacer;
    
    /**
     * Newest non-system message built by createMessage. onHide marks it seen even if trimming has
     * already removed its item from the list.
     */
    public ChatMessage lastMessage;
	
    /**
     * The limit counts every item in the list, including the header, spacers, composer and typing
     * items, not just chat messages.
     */
    private final static int maxMessages = 303;
    
    private static final ActionCommand openUrlCommand = new ActionCommand(0, "Open URL", 1, -1, null);
    private static final ActionCommand saveImageCommand = new ActionCommand(0, "Save Image", 1, 0, null);
	
    private static final ActionCommand broadcastCommand = new ActionCommand(0, "Broadcast", 1, 0, null);
    private static final ActionCommand copyCommand = new ActionCommand(0, "Copy", 1, 1, null);
    private static final ActionCommand replyCommand = new ActionCommand("Write", 1, 2);
    private static final ActionCommand cancelCommand = new ActionCommand(0, "Cancel", 1, 3, null);
    
    /**
     * Set by the Picture and File commands before a picker opens. onFilePicked reads it to choose
     * between sending a picture and sending a plain file.
     */
    private byte attachMode = ATTACH_NONE;
    private static final byte ATTACH_NONE = 0;
    private static final byte ATTACH_PICTURE = 1;
    private static final byte ATTACH_FILE = 2;
    
    private InputDialog writeDialog;
    
    private static final int maxWriteDialogLength = 500;
    
    /**
     * Read once when the class loads. The setting must parse as an int, otherwise Integer.parseInt
     * throws during class initialization.
     */
    private static final int typingTimeout = Integer.parseInt(Settings.get("TypingTimeout", "8000"));
    /**
     * Zero means hidden, because the current time is far past typingTimeout.
     */
    private long typingStartedAt = 0;
    /**
     * One ticker shared by all chat screens. Each screen adds itself while a typing notice is
     * visible and removes itself when it is hidden.
     */
    private static final Ticker typingTicker = new Ticker();
	

    static
    {
    	typingTicker.start();
    	
        cameraSettingsCommand = new ActionCommand(0, "Camera Settings", 1, 0, null);
        writeCommand = new ActionCommand("Write", 1, 0);
        pingCommand = new ActionCommand("Ping", 1, 1);
        sendCommand = new ActionCommand(0, "Send", 1, 2, null);
        smileysCommand = new ActionCommand("Smileys", 1, 1);
        phrasesCommand = new ActionCommand("Common Phrases", 1, 2);
        pictureCommand = new ActionCommand("Picture", 1, 3);
        fileCommand = new ActionCommand("File", 1, 4);
        viewCommand = new ActionCommand(0, "View", 1, 3, null);
        historyCommand = new ActionCommand("History", 1, 1);
        // Priority 500 is the base that setCommands numbers the extra commands from.
        separatorCommand = new ActionCommand("-", 1, 500);
        // These four priorities count down from the exit command's priority: divider -4, jump -3,
        // clear -2, end -1. That keeps them together just ahead of exit, in this order.
        dividerCommand = new ActionCommand("-", 1, exitCommand.getPriority() - 4);
        jumpToBottomCommand = new ActionCommand("Jump to Bottom", 1, exitCommand.getPriority() - 3);
        clearChatCommand = new ActionCommand("Clear Chat", 1, exitCommand.getPriority() - 2);
        endChatCommand = new ActionCommand("End Chat", 1, exitCommand.getPriority() - 1);
        endChatConfirmCommand = new ActionCommand("End Chat", 1, 1);
        goBackCommand = new ActionCommand("Go Back", 1, 2);
    }

    // font used to display the typing notice
    private static final Font font;
    
    static
    {
        // Small italic system font for the typing notice. typingWidth is measured with this same
        // font so right-to-left placement lines up.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    }
	
    public ChatScreen(ChatSession session)
    {
        super.stickToBottom = true;
    	super.wrapFocus = false;
        
        String name = session.getContact().getName();
        
        // The localized template has %NAME% replaced by the contact name once, at construction. A
        // later rename is not reflected.
        typingText = StringUtil.replace(Strings.get("%NAME% is typing..."), "%NAME%", name);
        typingWidth = font.stringWidth(typingText);
        
        this.session = session;
        // The header sits at index 0. createMessage starts trimming at index 1, so the header is
        // never removed.
        super.addItem(new HeaderItem(this, session.getContact())).addLayout(1024);
    	// While anchor is still null, addItem appends at the end. Once it is set, every addItem
    	// inserts just before it, so messages pile up between the header and the anchor.
    	this.anchor = super.addItem(new SpacerItem(this, 5));

        super.addItem(new TextItem(this, " "));

        if (MORANGE.touchMenu == null)
        {
        	composer = new TextInputItem(this, null, null, null, 30000, 0, true, -1);
            ((TextInputItem)composer).setProperty("bgGradientStart", "FFFFFF");
            ((TextInputItem)composer).setProperty("bgGradientEnd", "EEEEEE");
            ((TextInputItem)composer).setProperty("textOnEmpty", Strings.get("Write"));
        }
        else
        {
        	composer = new SnapshotPart(this, (Image)null);
            ((SnapshotPart)composer).animated = true;
            composer.setTag("sleep(0)");
        }

        super.addItem(composer);

        this.bottomSpacer = super.addItem(new SpacerItem(this, 5));
        
        // The label depends on the contact: "User(s)" for a group, "Profile" otherwise. That is
        // why this command is built per instance instead of being static.
        profileCommand = (session.getContact().isGroup() ? new ActionCommand("User(s)", 1, 2) : (session.getContact().getPeer() != null ? new ActionCommand("Profile", 1, 2) : new ActionCommand("Profile", 1, 2)));
        
        // Decides the initial enabled state from the hub and the contact's online status.
        refreshState();
    }

    /**
     * Returns false only when a focused item other than the composer is fully visible. handleKey
     * uses this so FIRE opens the write dialog instead of being passed on while such an item is in
     * view.
     */
    private boolean isIdle()
    {
    	BaseItem item = getFocusedItem();
    	
    	if (item != null && isFullyVisible(item))
    	{
    		// a focused composer that is fully visible still counts as idle
    		if (item == composer && isFullyVisible(composer))
    		{
    			// fall-through
    		}
    		else
    		{
    			return false;
    		}
    	}
    	
    	return true;
    }
 
	/**
	 * A null argument keeps the current list. An empty Vector clears it. Otherwise the separator
	 * comes first and each command is renumbered from the separator's priority: three commands get
	 * 500, 501 and 502. Every element must be an ActionCommand, or the cast fails.
	 */
	public synchronized void setCommands(Vector cmds)
	{
		if (cmds == null)
		{
			return;
		}
		
		// Locked on commandList as well as on the screen, because buildMenu reads the list holding
		// only this inner lock.
		synchronized (commandList)
		{
			commandList.removeAllElements();

			if (!cmds.isEmpty())
			{
				commandList.addElement(separatorCommand);
			}
			
			for (int i = 0; i < cmds.size(); i++)
			{
				ActionCommand cmd = (ActionCommand)cmds.elementAt(i);
				
				cmd.priority = separatorCommand.getPriority() + i;
				
				commandList.addElement(cmd);
			}
		}
	}
	
    /**
     * Sending is disabled only when the hub has no chat for this contact and the contact is also
     * offline. Every other combination enables it.
     */
    private void refreshState()
    {
        if (ChatHub.getInstance().findChat(session.getContact()) == null)
        {
            if (!session.getContact().isOnline())
            {
                disableSending();
                return;
            }
        }

        enableSending();
    }

    /**
     * Passes false so that any typing item counts, running or not.
     */
    private boolean hasPendingSend()
    {
        if (sendPending || hasTyping(false))
        {
            return true;
        }

        return false;
    }

    private void closeSession()
    {
        ChatHub hub = ChatHub.getInstance();
        
        // The session is removed from the hub before it is closed.
        hub.removeSession(session);
        session.close();
    }

    /**
     * Sets the icon on the first SnapshotPart among the message's parts. createMessage adds the
     * status-icon part before the rich-text parts, so that first match is the status icon.
     */
    private static void applyImage(MessageItem message, Image img)
    {
        Vector items = message.parts;
        
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                BaseItem part = (BaseItem)items.elementAt(i);
                
                if (part instanceof SnapshotPart)
                {
                    ((SnapshotPart)part).setIcon(img);

                    break;
                }
            }
        }
    }

    /**
     * Returns null for items whose data is not a ChatMessage, so StringUtil.equals never matches
     * them against a real id.
     */
    private static String messageId(BaseItem item)
    {
        Object data = item.getData();
        
        if (!(data instanceof ChatMessage))
        {
            return null;
        }

        ChatMessage message = (ChatMessage)data;

        return message.id;
    }

    /**
     * Applies a receipt for message id. For READ, it finds the newest item with that id and sets
     * status 2 on it and on every earlier MessageItem that has a non-empty id. With ids a, b, c, a
     * read receipt for b updates b and a. For DELIVERED, it sets status 1 on every item carrying
     * the id. Any other code changes nothing. Refresh is suspended so the whole batch repaints
     * once.
     */
    public void markStatus(String id, byte code)
    {
        setRefreshEnabled(false);
        
        synchronized (items)
        {
            invalidateLayout();

            // Only the first byte of each NativeMessage constant is compared with code.
            if (code == NativeMessage.READ[0])
            {
                for (int i = items.size() - 1; i >= 0; i--)
                {
                    BaseItem item = (BaseItem)items.elementAt(i);
                    
                    if (!StringUtil.equals(id, messageId(item)))
                    {
                    	continue;
                    }
                    
                    // Starts at i, so the matched message itself is updated along with the older
                    // ones.
                    for (int j = i; j >= 0; j--)
                    {
                        BaseItem element = (BaseItem)items.elementAt(j);
                        
                        if (!(element instanceof MessageItem))
                        {
                        	continue;
                        }
                        
                        // Entries with an empty id are left with their current status.
                        if (StringUtil.isEmpty(messageId(element)))
                        {
                        	continue;
                        }
                        
                        Object data = element.getData();
                        
                        if (!(data instanceof ChatMessage))
                        {
                        	continue;
                        }
                        
                        ChatMessage message = (ChatMessage)data;
                        
                        message.status = 2;
                        applyImage((MessageItem)element, message.getStatusIcon());
                    }
                    
                    // Only the newest item with the id triggers the backward sweep.
                    break;
                }
            }
            else if (code == NativeMessage.DELIVERED[0])
            {
                // No break in this loop, so every item sharing the id gets status 1.
                for (int i = items.size() - 1; i >= 0; i--)
                {
                    BaseItem item = (BaseItem)items.elementAt(i);
                    
                    if (!StringUtil.equals(id, messageId(item)))
                    {
                    	continue;
                    }
                    
                    if (!(item instanceof MessageItem))
                    {
                    	continue;
                    }
                    
                    Object data = item.getData();
                    if (!(data instanceof ChatMessage))
                    {
                    	continue;
                    }

                    ChatMessage message = (ChatMessage)data;
                    
                    message.status = 1;
                    applyImage((MessageItem)item, message.getStatusIcon());
                }
            }
        }   
        
        setRefreshEnabled(true);
    }

    /**
     * Input is always cancelled first. The session closes when closed is set, or when nothing is
     * pending and the contact is not a group. Otherwise the screen stays and the session stays
     * open.
     */
    private void tryClose()
    {
        cancelInput();

        if (closed || !hasPendingSend() && !session.getContact().isGroup())
        {
            closeSession();
        }
    }

    /**
     * Does nothing unless the screen is active. A group chat gets a popup whose choices come back
     * through onCommand: End Chat runs endChat, and Go Back runs tryClose. Other contacts go
     * straight to tryClose.
     */
    public void goBack()
    {
        if (!isActive())
        {
            return;
        }

        if (session.getContact().isGroup())
        {
            Vector registers = new Vector();
            
			registers.addElement(endChatConfirmCommand);
			registers.addElement(goBackCommand);
			registers.addElement(dismissCommand);
			
			showPopup("", null, registers, 0);

            return;
        }

        tryClose();
    }

    /**
     * Idempotent: calling it again after the first time changes nothing.
     */
    private void markPending()
    {
        if (sendPending)
        {
        	return;
        }
        
        sendPending = true;
    }

    /**
     * Only incoming messages (direction 1) are affected. Returns true if the message is already at
     * status 100. Otherwise it sets 100, refreshes the icon when an item is given, and returns
     * false. Null data and other directions also return false.
     */
    private boolean setMessageState(MessageItem message, ChatMessage data)
    {
        if (data == null)
        {
            return false;
        }

        if (data.direction == 1)
        {
            if (data.status == 100)
            {
                return true;
            }
            else
            {
            	data.status = 100;

                if (message != null)
                {
                    applyImage(message, data.getStatusIcon());  
                }
            }
        }

        return false;
    }

    public void onHide()
    {
        if (writeDialog != null && session != null)
        {
            // An open write dialog is dropped and typing state 2 is sent, which matches what
            // setAttribute sends when the dialog finishes.
            session.sendTypingState((byte)2);
            writeDialog = null;
        }
        
        if (session != null)
        {
            session.setVisible(false);
        }

        synchronized (items)
        {
            // Walks from the newest message backwards and stops at the first incoming message
            // already at status 100. Older messages are not visited.
            for (int i = items.size() - 1; i >= 0; i--)
            {
            	BaseItem item = (BaseItem)items.elementAt(i);
            	
                if (item.getData() instanceof ChatMessage && setMessageState((MessageItem)item,(ChatMessage)item.getData()))
                {
                	break;
                }
            }
        }

        // lastMessage may no longer be in the list after trimming, so it is marked separately with
        // no item and only its status changes.
        setMessageState((MessageItem)null, lastMessage);

        // The composer regains focus so the screen reopens on it.
        super.setFocus(composer);

        super.onHide();
    }

    public void onSuspend()
    {
        disableSending();
    }

    public void onResume()
    {
        enableSending();
    }

    private void disableSending()
    {
        enabled = false;

        requestRepaint();
    }

    private void enableSending()
    {
        enabled = true;

        requestRepaint();
    }

    /**
     * Adds an item above the anchor.
     */
    public BaseItem addItem(BaseItem item)
    {
        // During construction anchor is still null, so the item is simply appended.
        if (anchor == null)
        {
            return super.addItem(item);
        }
        
        synchronized (items)
        {
            setRefreshEnabled(false);
            
            BaseItem focused = getFocusedItem();

            // Inserting at the anchor's index pushes the anchor and the composer down by one.
            super.insertItem(item, items.indexOf(anchor));
            
            // Focus is restored to the composer if it held focus before, because the insertion can
            // move focus.
            if (focused == composer)
            {
                setFocus(composer);    
            }

            setRefreshEnabled(true);
        }

        return item;
    }

    /**
     * Builds a MessageItem whose parts are, in order: time, optional sender label, status icon,
     * then the rich text. It attaches a new ChatMessage as the item's data, inserts the item above
     * the anchor, and trims old items. Returns the ChatMessage so callers can read its id or set
     * more fields.
     */
    private static ChatMessage createMessage(ChatScreen screen, final String sender, final String messageText, int defaultColor, final Image senderAvatar, final Contact person, final boolean isOutgoing, String attachmentName, long time, byte status)
    {
    	final ChatMessage data;

    	// An outgoing message to a Peer that has feature 8 gets a generated name when none was
    	// given. That name goes to ChatMessage as the attachment-name argument.
    	if (StringUtil.isEmpty(attachmentName) && isOutgoing && (screen.session.getContact().getPeer() instanceof Peer) && ((Peer)screen.session.getContact().getPeer()).hasFeature(8))
    	{
    		attachmentName = IoUtil.newName();
    	}
    	
        screen.setRefreshEnabled(false);
        
        Vector list = screen.items;
        String message = messageText;
        
        // A single trailing NUL is stripped only from the displayed text, and only when more than
        // one character remains. The ChatMessage still receives the original messageText.
        if ((messageText != null) && (message.length() > 1) && message.endsWith("\0"))
        {
            message = messageText.substring(0, messageText.length() - 1);
        }

        MessageItem group = new MessageItem(screen);

        group.addLayout(512);
        group.setProperty("xMargin", 0);
        group.addLayout(264);
        group.setIcon(senderAvatar);
        
        // Zero or a negative time, as passed by addMessage, means now.
        if (time <= 0)
        {
        	time = System.currentTimeMillis();
        }
        
        // Direction 2 for outgoing, 0 when the title is empty, 1 otherwise. insertMessage passes
        // an empty title for systemSender and for a null sender, so both become direction 0.
        data = new ChatMessage(person, messageText, attachmentName, (isOutgoing ? (byte)2 : (StringUtil.isEmpty(sender) ? (byte)0 : (byte)1)), time);

        // An explicit non-negative status, as restoreMessage passes, always wins. Otherwise an
        // incoming message starts at 100 if the screen is active and 101 if not, an outgoing one
        // starts at 0, and a system message keeps the ChatMessage default.
        if (status >= 0)
        {
        	data.status = status;
        }
        else if (data.direction == 1)
        {
        	data.status = (screen.isActive() ? (byte)100 : (byte)101);
        }
        else if (data.direction == 2)
        {
        	data.status = 0;
        }
        
        Vector parts = new Vector();

        TextItem t = new TextItem(screen, TimeFormat.format(time), 8, 9419492, -1);
        
        // Bit 8 of the global display flags adds font style 8 to the timestamp.
        if ((BaseItem.displayFlags & 8) != 0)
        {
        	t.addFontStyle(8);
        }
        
        parts.addElement(t);
        
        // System messages have an empty title, so they show no sender label.
        if (!StringUtil.isEmpty(sender))
        {
            parts.addElement(new TextItem(screen, sender, 18));
        }

        // Added before the rich text so that applyImage finds this part first.
        parts.addElement(new SnapshotPart(screen, data.getStatusIcon(), 0));
        
        RichText.build(screen, parts, message, 0, message.length(), 0, defaultColor, -1, null, true, data);

        group.setParts(parts);
        group.setTag("url");
        group.setData(data);
        
        // System messages never replace lastMessage.
        if (data.direction != 0)
        {
        	screen.lastMessage = data;
        }
        
        screen.addItem(group);
        
        synchronized (list)
        {
            screen.invalidateLayout();            
                                    
            int i = 1;

            // Trims the oldest entries after the header until at most maxMessages (303) remain, e.g.
            // 305 items drops two. Typing-indicator items are stepped over, not removed, so a live
            // transfer row is never dropped by trimming.
            while (i < list.size() && list.size() > maxMessages)
            {
                BaseItem item = (BaseItem)list.elementAt(i);
                
                // item is read again at each new index, so the first item after the typing items
                // is the one removed.
                while ((i < list.size()) && (item instanceof MessageItem) && (((MessageItem)item).getData() instanceof TypingIndicator))
                {
                    i++;
                    item = (i < list.size() ? (BaseItem)list.elementAt(i) : null);
                }

                // If only typing items remain after i, i reaches the list size and the outer loop
                // ends without removing anything.
                if (i < list.size())
                {
                    Object back = item.getData();

                    // The ChatMessage is released before its item leaves the list.
                    if (back instanceof ChatMessage)
                    {
                        ((ChatMessage)back).release();
                    }

                    list.removeElementAt(i); 
                }
            }
        }

        screen.setRefreshEnabled(true);

        requestRepaint();

        return data;
    }

    private void showMessageMenu(MessageItem group)
    {
    	final String captured;
        Object data = group.getData();

        if (data instanceof ChatMessage)
        {
            captured = ((ChatMessage)data).text;
        }
        else
        {
            captured = null;
        }

        if (StringUtil.isEmpty(captured))
        {
            return;
        }
        
        Vector buttons = new Vector();
        CommandListener menu = new CommandListener()
        {
			public void commandAction(Command c, Displayable q)
			{
				// After broadcasting, the method does not return. None of the later identity
				// checks can match the broadcast command, so nothing else runs.
				if (c == getBroadcastCommand())
				{
					ChatHub.getInstance().broadcast(captured);
				}
				
                if (c == getReplyCommand())
                {
                	openWriteDialog();
                	return;
                }
                
				if (c == getCopyCommand())
				{
					// The whole message text goes to the shared InputDialog clipboard.
					InputDialog.clipboard = captured;

                    if (MORANGE.touchMenu != null)
                    {
                    	return;
                    }
				}
				else if (c == getOpenUrlCommand())
				{
					// The full message text is opened as the URL.
					MORANGE.openUrl(captured);
				}
			}
		};

        if (ChatHub.getInstance().canBroadcast())
        {
            buttons.addElement(broadcastCommand);
        }

        buttons.addElement(copyCommand);
        
        if (StringUtil.startsWith(captured, "http://") || StringUtil.startsWith(captured, "https://"))
        {
            buttons.addElement(openUrlCommand);
        }
        
        if (MORANGE.touchMenu == null)
        {
            buttons.addElement(replyCommand);
        }
        
        buttons.addElement(cancelCommand);
        
        showPopup("", menu, buttons, 0);
    }

    /**
     * Saves a stored image as a media file on a background thread so the UI is not blocked.
     * Returns at once if Storage has nothing for id. Every failure path logs, closes what it
     * opened, and shows "Saving failed."
     */
    private void saveImage(String id)
    {
    	final byte[] bytes = Storage.load(id);
    	
    	if (bytes == null)
    	{
    		return;
    	}
    	
    	// Callbacks that do nothing, handed to startDownload only to fill the argument the call
    	// expects.
    	final FileTransferCallback sink = new FileTransferCallback()
		{
			public void onFilePreviewPicked(FileItem item)
			{
			}
			
			public void onFilePicked(FileItem item)
			{
			}
			
			public byte[] readChunk(int offset, int length, Object lock, int[] total)
			{
				return null;
			}
			
			public void onTransferDone(String location, String name, byte result)
			{
			}
			
			public byte sendChunk(String key, String signature, String name, int size, int offset, byte[] data, Object lock)
			{
				return 0;
			}
		};
		
		final ChatScreen screen = this;
		
    	new Thread()
    	{
    		public void run()
    		{
    			// The extension comes from the PNG signature check. Anything that is not PNG is
    			// named .jpg.
    			String name = IoUtil.newName();
    			
    			if (ImageUtil.isPng(bytes, 0))
    			{
    				name += ".png"; 
    			}
    			else
    			{
    				name += ".jpg";
    			}
    			
    			Object[] accesses = new Object[2];
    			
    			// Fills accesses[0] with a connection and accesses[1] with a file name when
    			// possible.
    			ConnectorFactory.get().findMediaFile(name, accesses);

    			if (accesses[0] == null || accesses[1] == null)
    			{
    				// The lock is held across both startDownload and wait. A notify on the array
    				// issued after it is filled therefore cannot arrive before wait begins and be
    				// missed.
    				synchronized (accesses)
    				{
    					ConnectorFactory.get().startDownload(sink, name, bytes.length, accesses);
    					
    					try
    					{
    						// Interruption is swallowed. The code then continues with whatever the
    						// array holds.
    						accesses.wait();
    					}
    					catch (final Exception ignored)
    					{
    					}
    				}
    			}
    			
    			Connection connection = (Connection)accesses[0];
    			String fileName = (String)accesses[1];

    			// This test also catches a null connection, which leads to the failure alert.
    			if (!(connection instanceof StreamConnection))
    			{
    				MORANGE.log("VC.SI1: " + fileName + " " + connection);
    				
                    try
                    {
                        if (connection != null)
                        {
                        	connection.close();
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
			
	        		screen.showAlert(Strings.get("Saving failed."), 1);
	        		
    				return;
    			}
    			
    			DataOutputStream os = null;
    			
                try
                {
                    os = ((StreamConnection)connection).openDataOutputStream();
                }
                catch(Exception e)
                {
                    MORANGE.log("VC.SI2: " + fileName + " " + connection + " " + e);
                    
                    try
                    {
                        if (os != null)
                        {
                            os.close();    
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    
                    try
                    {
                        if (connection != null)
                        {
                        	connection.close();
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
			
	        		screen.showAlert(Strings.get("Saving failed."), 1);

                    return;
                }

    			// Records a write failure so the stream and connection are still closed below, but
    			// no success alert is shown.
    			boolean failed = false;

    			try
    			{
    				os.write(bytes);
    			}
    			catch (Exception e)
    			{
                    MORANGE.log("VC.SI3: " + fileName + " " + connection + " " + e);
                    
	        		// A failed write still reaches the close steps, but not the final "Saved at"
	        		// notice.
	        		failed = true;
	        		screen.showAlert(Strings.get("Saving failed."), 1);
    			}
    			
                try
                {
                    if (os != null)
                    {
                        os.close();    
                    }
                }
                catch (Exception ignored)
                {
                }
                
                try
                {
                    if (connection != null)
                    {
                    	connection.close();
                    }
                }
                catch (Exception ignored)
                {
                }
                
                // The success alert names fileName as returned by the connector, not the name
                // generated above.
                if (!failed)
                {
                    screen.showAlert(StringUtil.replace(Strings.get("Saved at: %s"), "%s", fileName), 1);
                }
    		}
    	}.start();
    }
    
    /**
     * Only picture parts tagged with an id starting with "CI_" get a menu. restoreMessage tags
     * image parts with the message's imageId. The only real choice is Save Image, which hands the
     * id to saveImage.
     */
    private void showActionMenu(SnapshotPart part)
    {
    	final String id = part.getTag();

    	if (StringUtil.isEmpty(id) || !id.startsWith("CI_"))
    	{
    		return;
    	}
    	
    	final CommandListener listener = new CommandListener()
		{
			public void commandAction(Command c, Displayable q)
			{
				if (c == getSaveImageCommandHolder())
				{
					saveImageFor(ChatScreen.this, id);
				}
			}
		};
		
    	Vector registers = new Vector();
		
    	registers.addElement(saveImageCommand);
    	registers.addElement(cancelCommand);

		showPopup(new StringBuffer().append(Strings.get("Select an action")).append(":").toString(), listener, registers, 0);
    }
    
	/**
	 * The order of checks matters: the composer comes first, then transfer tasks, then the header,
	 * whole messages, picture parts, and finally generic activation. The method always returns
	 * true, so every click counts as handled. With a touch menu, a click on the composer does
	 * nothing.
	 */
	public boolean onClick(BaseItem item)
    {
        if (item == composer)
        {
        	if (MORANGE.touchMenu == null)
        	{
        		openWriteDialog();
        	}
        }
        else if (item.getData() instanceof SendTask)
        {
            ((SendTask)item.getData()).open();
        }
        else if (item.getData() instanceof ReceiveTask)
        {
            ((ReceiveTask)item.getData()).open();
        }
        else if (item instanceof HeaderItem)
        {
        	ChatHub.getInstance();
        	
        	ChatHub.showProfile(session.getContact());
        }
        else if (item instanceof MessageItem)
        {
            showMessageMenu((MessageItem)item);
        }
        else if (item instanceof SnapshotPart)
        {
        	showActionMenu((SnapshotPart)item);
        }
        else
        {
        	item.activate();
        }

        return true;
    }

	/**
	 * Rebuilds a stored message through insertMessage, keeping its time and status. It then copies
	 * extra and imageId onto the new ChatMessage. Every non-system message also sets sendPending
	 * through insertMessage.
	 */
	public void restoreMessage(ChatMessage message)
	{
		int color = -1;
		
		if (message.isHighlighted())
		{
			// Highlighted messages use the highlight color. Everything else passes -1 so
			// insertMessage picks the default for the sender.
			color = Colors.HIGHLIGHT;
		}

		ChatMessage m = null;
		
        if (message.direction == 2)
        {
        	// Own messages pass the stored id as the attachment name, so the rebuilt message keeps
        	// it.
        	m = insertMessage("", message.text, color, session.getOwnAvatar(), session.getOwnContact(), message.id, message.time, message.status);
        }
        else if (message.direction == 1)
        {
        	m = insertMessage(session.getContact().getName(), message.text, color, session.getContact().getAvatar(), session.getContact(), null, message.time, message.status);
        }
        else if (message.direction == 0)
        {
        	m = insertMessage(ChatScreen.systemSender, message.text, -1, null, null, null, message.time, message.status);
        }
        
        m.extra = message.extra;
        
        m.imageId = message.imageId;
        
        final String id = m.imageId;
        
        // A stored image is added as its own item after the message, sized to three quarters of
        // the content width: 180 for a width of 240. It is tagged with its id so showActionMenu
        // can save it.
        if (!StringUtil.isEmpty(id))
        {
            byte[] bytes = Storage.load(id);

            if (bytes != null)
            {
                Image img = ImageUtil.decode(bytes);
                SnapshotPart part = new SnapshotPart(this, img, 0, null, getContentWidth() * 3 / 4);

                part.setTag(id);

                addItem(part);
            }
        }
	}
	
	/**
	 * Passes color 0, time 0 and status -1, so insertMessage and createMessage choose the sender's
	 * default color, the current time and the default status.
	 */
	public ChatMessage addMessage(Object sender, String messageText, Image senderAvatar, Contact person)
    {
    	return insertMessage(sender, messageText, 0, senderAvatar, person, null, 0, (byte)-1);
    }

    /**
     * Maps the sender object to a title, a color and outgoing-or-not. It builds the message,
     * echoes it into an open write dialog, and marks the screen pending. A color of 0 or below
     * means use the sender default. For example, sender "Ann" with color 0 gives ink 3368703,
     * title "Ann" and direction 1.
     */
    public ChatMessage insertMessage(Object sender, String messageText, int color, Image senderAvatar, Contact person, String attachmentName, long time, byte status)
    {
        // A text ending in NUL always gets the notice color, even over an explicit color.
        if ((messageText != null) && messageText.endsWith("\0"))
        {
            color = Colors.NOTICE;
        }

        int inkColor = color;
        
        boolean isOutgoing = false;
        String title = "";    
        
        // For a null sender, the title stays empty and the color is used as passed, with no
        // default applied.
        if (sender == null)
        {
        	// keep ""
        }
        else if (sender == ChatScreen.systemSender)
        {
        	if (color < 0 || color == 0) 
        	{
        		inkColor = 34816; // 0x008800
        	}
        	
        	title = "";
        }
        else if (sender == "")
        {
        	if (color < 0 || color == 0)
        	{
        		inkColor = 0; // 0x000000
        	}
        	
        	title = (!StringUtil.isEmpty(myName) ? myName: Strings.get("Me"));
        	isOutgoing = true;
        }
        else
        {
            if (sender instanceof String)
            {
            	if (color < 0 || color == 0)
            	{
            		inkColor = 3368703; // 0x3366FF
            	}
            	
                title = (String)sender;
            }
            else
            {
            	if (color < 0 || color == 0)
            	{
            		inkColor = 3368703;
            	}
            	
                title = ChatScreen.arrow;        
            }
        }

        ChatMessage data = createMessage(this, title, messageText, inkColor, senderAvatar, person, isOutgoing, attachmentName, time, status);
        // The title and the raw text are joined with no separator before being appended to the
        // open dialog.
        String text1 = new StringBuffer(16).append(title).append(messageText).toString();
        
        InputDialog dialog = writeDialog;

        if (dialog != null)
        {
            dialog.append(text1);
        }

        // Only system messages and a null sender skip marking the screen pending.
        if (sender != null && sender != ChatScreen.systemSender)
        {
        	markPending();
        }

        return data;
    }
    
    /**
     * Reapplies each message's avatar from its sender Contact. Messages with no sender are left as
     * they are.
     */
    public void refreshImages()
    {
        setRefreshEnabled(false);

        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                BaseItem m = (BaseItem)items.elementAt(i);
                Object data = m.getData();

                if (m instanceof MessageItem && data instanceof ChatMessage)
                {
                    Contact person = ((ChatMessage)data).sender;

                    if (person != null)
                    {
                        ((MessageItem)m).setIcon(person.getAvatar());
                    }
                }
            }
        }

        setRefreshEnabled(true);
    }

    private static boolean isTypingItem(BaseItem item)
    {
        if (item instanceof MessageItem)
        {
            if (item.getData() instanceof TypingIndicator)
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * With onlyRunning false, any typing item counts. With true, only indicators whose isRunning()
     * is true count.
     */
    private boolean hasTyping(boolean onlyRunning)
    {
        synchronized (items)
        {
            for (int i = items.size() - 1; i >= 0; i--)
            {
                BaseItem item = (BaseItem)items.elementAt(i);

                if (isTypingItem(item) && (!onlyRunning || ((TypingIndicator)item.getData()).isRunning()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    private void resetRemote()
    {
        Object peer = session.getContact().getPeer();
        
        if (peer instanceof Peer)
        {
            ((Peer)peer).reset();
        }
    }

    /**
     * Removes every item that carries ChatMessage data, releasing it first, and every SnapshotPart
     * except the composer. The header, spacers, blank line and typing items stay. After each
     * removal i-- makes the loop re-check the item that slid into the freed index. The view then
     * scrolls to the top and the remote peer is reset.
     */
    private void clearChat()
    {
        setRefreshEnabled(false);
        
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                BaseItem item = (BaseItem)items.elementAt(i);
                Object data = item.getData();

                if (data instanceof ChatMessage)
                {
                    ((ChatMessage)data).release();
                }
                else if (item == composer || !(item instanceof SnapshotPart))
                {
                    continue;
                }

                items.removeElementAt(i--);
            }
        }
        
        lastMessage = null;        
        
        scrollTo(0);
        setRefreshEnabled(true);

        resetRemote();
    }
	
    private void endChat()
    {
        // The peer is reset before typing items are cancelled and the session closed.
        resetRemote();
        
        synchronized (items)
        {
            for (int i = items.size() - 1; i >= 0; i--)
            {
            	BaseItem item = (BaseItem)items.elementAt(i);
            	
                if (isTypingItem(item))
                {
                    ((TypingIndicator)item.getData()).cancel();
                }
            }
        }
        
        // The session is closed and then set to null, so later commands have to cope with a null
        // session. onHide, buildMenu, openWriteDialog and the ping, historyCommand and profileCommand
        // branches check for this.
        closeSession(); 
        
        // The screen navigates away before session is cleared.
        super.goBack();

        session = null;
    }
	
	/**
	 * Any open popup is closed first. Returns true when the command was acted on here. It returns
	 * false after opening a confirmation popup, for Yes, Go Back and End Chat confirm, and for any
	 * unmatched command such as No, which therefore only closes the popup.
	 */
	public boolean onCommand(Command cc, Displayable displayable)
	{
		hidePopup();
		
		if (cc == writeCommand)
		{
			openWriteDialog();
		}
		else if (cc == clearChatCommand)
		{
            yesCommand.payload = clearChatCommand;
            Vector registers = new Vector();
			
			registers.addElement(yesCommand);
			registers.addElement(noCommand);
			
			showPopup(new StringBuffer().append(Strings.get("Clear Chat")).append("?").toString(), null, registers, 0);

			return false;
		}
		else if (cc == endChatCommand)
		{
            // A running transfer gets a warning-style confirmation, Peer contacts get a plain
            // confirmation, and any other contact ends the chat at once.
            if (hasTyping(true))
            {
                yesCommand.payload = endChatCommand;
                Vector registers = new Vector();
				
				registers.addElement(yesCommand);
				registers.addElement(noCommand);
				
				showPopup(new StringBuffer().append(Strings.get("You have unfinished file transfer.")).append("\n").append(Strings.get("Confirm to exit?")).toString(), null, registers, 0);
            }
            else if (session.getContact().getPeer() instanceof Peer)
            {
                yesCommand.payload = endChatCommand;
                Vector registers = new Vector();
				
				registers.addElement(yesCommand);
				registers.addElement(noCommand);
				
				showPopup(new StringBuffer().append(Strings.get("End Chat")).append("?").toString(), null, registers, 0);

            }
            else
            {
                endChat();
            }
		}
		else if (cc == smileysCommand)
		{
            RichText.showSmileys(this);
		}
		else if (cc == phrasesCommand)
		{
            PhrasesMenu.show((PhraseTarget)this);
		}
        else if (cc == pictureCommand)
        {
            // attachMode is set before the camera opens, so onFilePicked treats the result as a
            // picture.
            attachMode = ATTACH_PICTURE;
            CameraPicker.open(this);
        }
		else if (cc == fileCommand)
		{
            attachMode = ATTACH_FILE;

            // When the partner Peer can send files, the request goes to the registered
            // "CommunityInterface" object. Otherwise a file picker opens with this screen as its
            // callback.
            Peer peer = getPartner();
            
            if (peer != null && peer.canSendFiles())
            {
                ((TransferCallback)ObjectRegistry.get("CommunityInterface")).onCancel(peer);
            }
            else
            {
                ConnectorFactory.get(true).startPickFile(this, null, 0);
            }
		}
		else if (cc == pingCommand)
		{
            if (session != null)
            {
                session.ping();
            }
		}
		else if (cc == jumpToBottomCommand)
		{		
			scrollToBottom();
		}
		else if (cc == historyCommand)
		{
            final ChatSession cs = session;

            if (cs != null)
            {
                Contact p = cs.getContact();

                if (p != null && p.getPeer() instanceof Peer)
                {    
                    // Peer contacts open history by peer id. A contact with no peer opens it by
                    // the owner's account type and id and the friend's account id, each
                    // URL-encoded. Any other peer type opens nothing.
                    BaseScreen.openUrl(new StringBuffer().append("moapp:mochat:ShowHistory?friendId=").append(((Peer)p.getPeer()).getId()).toString());
                }
                else if (p != null && p.getPeer() == null)
                {
                    BaseScreen.openUrl(new StringBuffer().append("moapp:moim:ShowHistory?myAccountType=").append(StringUtil.urlEncode(String.valueOf(cs.getContact().getOwner().account.getAccountType((byte)0)))).append("&myAccountId=").append(StringUtil.urlEncode(cs.getContact().getOwner().account.getAccountId((byte)0))).append("&friendAccountId=").append(StringUtil.urlEncode(cs.getContact().getAccountId((byte)0))).toString());
                }
            }
		}
		else if (cc == profileCommand)
		{
            ChatSession sn = session;

            if (sn != null)
            {
                if (sn.getContact() != null)
                {
                    ChatHub.getInstance();
                    
                    ChatHub.showProfile(sn.getContact());
                }
            }
		}
        else if (cc == yesCommand)
        {
            if (yesCommand.payload == endChatCommand)
            {
                endChat();
            }
            else if (yesCommand.payload == clearChatCommand)
            {
                clearChat();
            }

            return false;
        }
        else if (cc == goBackCommand)
        {
            tryClose();

            return false;
        }
        else if (cc == endChatConfirmCommand)
        {
        	endChat();

        	return false;
        }
        else if (cc instanceof ActionCommand && session != null && session.getContact() != null && session.getContact().isGroup() && ((ActionCommand)cc).payload instanceof String)
		{
        	ActionCommand ac = (ActionCommand)cc;
        	String actionId = (String)ac.payload;
			
			if (StringUtil.startsWith(actionId, "mochatroom:SendPicture"))
			{
				attachMode = ATTACH_PICTURE;
				CameraPicker.open(this);
			}

			((TransferCallback)ObjectRegistry.get("CommunityInterface")).onError(session.getContact().getPeer(), actionId);
        }
        else
        {
        	return false;
        }
        
        return true;
	}
    
    /**
     * Opens a modal input dialog of up to 500 characters and sends typing state 1. It is refused
     * when interaction is not allowed or there is no session. If the contact's owner is known and
     * offline, an alert is shown instead. setAttribute and onHide later clear writeDialog and send
     * typing state 2.
     */
    public void openWriteDialog()
    {
        if (!canInteract() || session == null)
        {
            return;
        }
        
        if (session == null || session.getContact() == null || session.getContact().getOwner() == null || session.getContact().getOwner().isOnline())
        {
            writeDialog = new InputDialog(new StringBuffer().append(Strings.get("Write to")).append(" ").append(session.getContact().getDisplayName()).toString(), null, maxWriteDialogLength).setModal(true);
            
            writeDialog.show(this);
            session.sendTypingState((byte)1);
        }
        else
        {
        	showAlert(Strings.get("You are offline."), 1);
        }
    }

	/**
	 * Rebuilds the menu on every call. sendCommand and viewCommand are static submenus cleared
	 * first, then refilled. Picture, file, ping and history need capability bits 2, 3, 8 and 12,
	 * and each appears only for non-group contacts. Nothing is added once the session is gone.
	 */
	public void buildMenu(Vector cmds)
	{
        sendCommand.clear();
        viewCommand.clear();
        
        if (session == null)
        {
            return;
        }

        if (CameraPicker.isAvailable() && !session.getContact().isGroup() && session.getContact().hasCapability(1 << 2))
        {
            sendCommand.add(pictureCommand);
        }

        if (ConnectorFactory.isSupported() && !session.getContact().isGroup() && session.getContact().hasCapability(1 << 3))
        {
            sendCommand.add(fileCommand);
        }

        if (!session.getContact().isGroup() && session.getContact().hasCapability(1 << 8))
        {
            addMenuCommand(cmds, pingCommand);
        }

        if (!session.getContact().isGroup() && session.getContact().hasCapability(1 << 12))
        {
            viewCommand.add(historyCommand);
        }
        
        addMenuCommand(cmds, homeCommand);
        addMenuCommand(cmds, clearChatCommand);
        
        if (!isAtBottom())
        {
            addMenuCommand(cmds, jumpToBottomCommand);
        }
        
        // End Chat is offered only when something is pending or the contact is a group.
        if (hasPendingSend() || session.getContact().isGroup())
        {
            addMenuCommand(cmds, endChatCommand);
        }
		
        if (MORANGE.touchMenu == null)
        {
            addMenuCommand(cmds, writeCommand);
            sendCommand.add(smileysCommand);
        }
        
        if (PhrasesMenu.isAvailable())
        {
            sendCommand.add(phrasesCommand);
        }
        
        addMenuCommand(cmds, dividerCommand);
        
        // Profile goes into the View submenu when the contact has no peer or no extra commands
        // were supplied.
        if (session.getContact().getPeer() == null || commandList.isEmpty())
        {
        	viewCommand.add(profileCommand);
        }
        
        synchronized (commandList)
        {
        	for (int i = 0; i < commandList.size(); i++)
        	{
        		addMenuCommand(cmds, (Command)commandList.elementAt(i));
        	}
        }
        
        // Submenus are added last, and only when they gained children.
        if (sendCommand.hasChildren())
        {
            addMenuCommand(cmds, sendCommand);
        }
        
        if (viewCommand.hasChildren())
        {
            addMenuCommand(cmds, viewCommand);
        }
	}

    /**
     * The captured picture is size-limited, with a cap of 65535 for peer contacts and -1
     * otherwise. If it is still over 1,600,000 bytes, a popup offers Camera Settings instead of
     * sending. Otherwise it is sent with the preview image.
     */
    public void onPictureCaptured(byte[] data, Image preview)
    {
    	if ((data == null) || (preview == null))
        {
    		return;
        }

		FileItem item = new FileItem(data);

        IoUtil.limitSize(item, (session.getContact().getPeer() == null ? -1 : 65535));

        if (item.data.length > 1600000)
        {
            Vector registers = new Vector();
			
			registers.addElement(cameraSettingsCommand);
			registers.addElement(ActionCommand.okCommand);
			
			showPopup(Strings.get("Picture is too big. Please change camera setting."), null, registers, 0);

            return;
        }

        ChatSession current = session;

        new StringBuffer().append(IoUtil.newName()).append(".").append(Extensions.getDefault()).toString();

        current.sendPicture(item.data, preview);
    }

	/**
	 * Sends what the picker returned according to attachMode. Pictures are size-limited and
	 * decoded, and need both data and a thumbnail and no more than 1,600,000 bytes. Files are sent
	 * with their name. Nothing is sent when attachMode is ATTACH_NONE or the session is gone.
	 */
	public void onFilePicked(FileItem item)
	{
        ChatSession current = session;

        if (current == null)
        {
            return;
        }
        
		if (attachMode == ATTACH_PICTURE)
		{
			IoUtil.limitSize(item, (session.getContact().getPeer() == null ? -1 : 65535));

            Image i = ImageUtil.decode(item.data);

            if (item.data == null || item.thumbnail == null)
            {
                return;
            }

            if (item.data.length > 1600000)
            {
                showAlert(Strings.get("Picture is too big."), 1);
                return;
            }

            current.sendPicture(item.data, i);
		}
        else if (attachMode == ATTACH_FILE)
        {
            current.sendFile(item.data, item.name);
        }
	}
	
	public byte[] readChunk(int offset, int length, Object lock, int[] total)
	{
        return null;
	}

    /**
     * Returns the contact's peer only when it is a Peer, and null when there is no session, no
     * contact or some other peer type.
     */
    private Peer getPartner()
    {
        ChatSession s = session;
        
        if (s == null)
        {
            return null;
        }
        
        Contact p = s.getContact();
        
        if (p == null)
        {
            return null;
        }
        
        Object x = p.getPeer();
        
        if (!(x instanceof Peer))
        {
            return null;
        }
        
        return (Peer)x;
    }

	/**
	 * Among the file-transfer callbacks, this screen acts only on onFilePicked.
	 */
	public void onFilePreviewPicked(FileItem item)
	{
	}

	public void onTransferDone(String location, String name, byte result)
	{
	}

	public byte sendChunk(String key, String signature, String name, int size, int offset, byte[] data, Object lock)
	{
		return 0;
	}

	/**
	 * FIRE opens the write dialog only when the screen is idle and there is no touch menu. Every
	 * other key goes to the base screen.
	 */
	public boolean handleKey(int keyCode)
	{
        if (getGameAction(keyCode) == Canvas.FIRE && isIdle() && MORANGE.touchMenu == null)
        {
            openWriteDialog();

            return true;
        }
        
        return super.handleKey(keyCode);
	}

    /**
     * Receives the text typed in the write dialog. Typing state 2 is sent whenever a dialog was
     * open, even when the text is empty and nothing else happens. Otherwise the text is shown
     * locally as an own message and sent under the new message's id, which is the id markStatus
     * later matches receipts against.
     */
    public void setAttribute(String text, Object extra)
    {
        if (writeDialog != null)
        {
            writeDialog = null;
            session.sendTypingState((byte)2);
        }
        
        if (StringUtil.isEmpty(text))
        {
        	return;
        }
        
		String defaultSender = "";
		
		markPending();
		
		ChatMessage data = addMessage(defaultSender, text, session.getOwnAvatar(), session.getOwnContact());

		session.sendMessage(text, data.id);
    }

	/**
	 * Only the first selected phrase is sent, through the same path as typed text. An empty
	 * selection sends nothing.
	 */
	public void onSelected(Vector richTexts)
	{
        if (richTexts.isEmpty())
        {
        	return;
        }
        
    	setAttribute(((RichText)richTexts.elementAt(0)).text, (Object)null);
	}

    public boolean allowsFocus()
    {
        return true;
    }
    
    /**
     * The peer's onPaint hook runs before the list is drawn. The typing notice is drawn on top. At
     * the bottom it sits just above the composer, touch menu and soft keys: with a height of 320,
     * a soft key bar of 20, a font of 12, a composer of 30 and no menu, y is 257. Scrolled up, it
     * goes above the soft keys at 288, over a strip cleared to the background.
     */
    public void paint(Graphics g)
    {
        ChatSession s = session;
        
        if (s != null)
        {
            Contact p = s.getContact();
            
            if (p != null)
            {
                Object x = p.getPeer();
                
                if (x instanceof Peer)
                {
                    ((Peer)x).onPaint();
                }
            }
        }
        
        super.paint(g);

        if (isActive() && isTypingShown())
        {
	        int y = screenHeight - getMenuHeight() - SoftKeyBar.getHeight() - font.getHeight() - composer.getHeight() - 1;
	        
	        if (!super.isAtBottom())
	        {
	        	y = screenHeight - font.getHeight() - SoftKeyBar.getHeight();
	
	        	g.setColor(getBackground());
	        	g.fillRect(0, y, screenWidth, font.getHeight());
	        }
	        
	        g.setColor(0xAAAAAA);
	        g.setFont(font);
	        // With right-to-left layout, the notice is right-aligned using the width measured in
	        // the constructor.
	        g.drawString(typingText, (BaseItem.rightToLeft ? screenWidth - typingWidth : 0), y, 0);
        }
    }

    /**
     * True for typingTimeout milliseconds after setTypingVisible(true): eight seconds with the
     * default setting.
     */
    public boolean isTypingShown()
    {
    	return (System.currentTimeMillis() - typingStartedAt < typingTimeout);
    }
    
    public void setTypingVisible(boolean visible)
    {
        // Visibility is stored as a start time, so the notice expires by itself without another
        // call.
        typingStartedAt = (visible ? System.currentTimeMillis(): 0);

        if (visible)
        {
            typingTicker.add(this);
        }
        else
        {
            typingTicker.remove(this);
        }
    }

	/**
	 * Zero when there is no touch menu. paint subtracts this height when placing the typing
	 * notice.
	 */
	public int getMenuHeight()
	{
		return (MORANGE.touchMenu != null ? MORANGE.touchMenu.getHeight() : 0);
	}

    /**
     * After the base layout, a TextInputItem composer is pinned to the screen bottom while the
     * content ends above the view height, and unpinned otherwise. -32768 marks the unpinned state.
     * The layout runs again only when the pinned state flips, so it settles after at most one
     * extra pass.
     */
    public void layout()
    {
        super.layout();

        if (!(composer instanceof TextInputItem))
        {
        	return;
        }

        boolean wasUnpinned = (composer.pinX == -32768);

        BaseItem element = bottomSpacer;

        // pin the composer to the bottom while the content is shorter than the view
        if (element.y + element.getHeight() < BaseScreen.getViewHeight())
        {
            // The pin sits 2 pixels above the soft key bar, with the composer's full height kept
            // on screen.
            this.composer.pin((short)0, (short)(screenHeight - this.composer.getHeight() - SoftKeyBar.getHeight() - 2));
        }
        else
        {
            this.composer.pin((short)-32768, (short)-32768);
        }
        
        if ((composer.pinX == -32768) != wasUnpinned)
        {
            relayout();
        }        
    }

	public boolean hasScrollBar()
	{
		return false;
	}

	public int getBackground()
	{
		return 0xFFFFFF;
	}

    public boolean isSelectable()
    {
        return false;
    }

    /**
     * Static accessors that the anonymous listeners use to compare commands by identity.
     */
    public static ActionCommand getBroadcastCommand()
    {
    	return broadcastCommand;
    }
    
    public static ActionCommand getReplyCommand()
    {
    	return replyCommand;
    }
    
    public static ActionCommand getCopyCommand()
    {
    	return copyCommand;
    }
    
    public static ActionCommand getOpenUrlCommand()
    {
    	return openUrlCommand;
    }
    
    public static ActionCommand getSaveImageCommandHolder()
    {
    	return saveImageCommand;
    }
    
    /**
     * Static route from the Save Image listener into the private saveImage.
     */
    public static void saveImageFor(ChatScreen screen, String id)
    {
    	screen.saveImage(id);
    }
}
