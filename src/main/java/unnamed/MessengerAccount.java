/*
 * Keeps one shared registry of chat network accounts, each keyed by a type byte and carrying a
 * name and icon. initDefaults seeds four built-in networks. load returns the registered account
 * for a type; otherwise it registers a blank one and fills it from the stored record "ACT" plus
 * type, or sends a kind 18 request through the client. storeRecord updates an account from a type,
 * name and icon vector and rewrites that record.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MessengerAccount
{
	public byte type;
	public String name = "";
	public Image icon = ImageUtil.blankImage;
	public Image scaledIcon = ImageUtil.blankImage;
	/**
	 * The static methods share this list; findByType and showPicker lock it while they iterate.
	 */
	private static Vector registry = new Vector();
  private MessengerAccount(byte type)
	{
		this.type = type;
	}
	private MessengerAccount(byte type, String name, Image icon)
	{
		this.type = type;
		this.name = StringUtil.nonNull(name);
		this.setIcon(icon);
	}
	/**
	 * Null or the missing-image marker leaves the current icon in place, which starts as the blank
	 * image; any other icon also rebuilds scaledIcon.
	 */
	private final void setIcon(Image icon)
	{
		if (icon == null || icon == ImageUtil.missingImage) return;
		this.icon = icon;
		scaledIcon = ImageUtil.scale(icon);
	}
	public final boolean equals(Object other)
	{
		if (other == this) return true;
		if (!(other instanceof MessengerAccount)) return false;
		if (this.type == ((MessengerAccount)other).type) return true;
		return false;
	}
	public final int hashCode()
	{
		return super.hashCode();
	}
	private static MessengerAccount findByType(byte type)
	{
		MessengerAccount account;
    synchronized(registry)
    {
      for (int i = 0; i < registry.size(); ++i)
      {
        account = (MessengerAccount)registry.elementAt(i);
        if (account.type == type) return account;
      }
      return null;
    }
	}
	/**
	 * This returns the registry itself, not a copy, so changes made through it affect every later
	 * lookup.
	 */
	public static Vector getAll()
  {
    return registry;
  }
	public static void showPicker(ListListener target)
	{
		Vector items = new Vector();
		MessengerAccount account;
		ListItem item;
		synchronized(registry)
		{
      for (int i = 0; i < registry.size(); ++i)
      {
        account = (MessengerAccount)registry.elementAt(i);
        item = new ListItem(null, account.name, "", "", 1, account.icon, null);
        items.addElement(item.setData(account));
      }
    }
		new PickerScreen(target, Strings.get("Please select"), items, false, false, -1, false, false).show();
	}
	/**
	 * Type 0 never maps to an account. The blank account is registered before its data arrives, so
	 * a second load of the same type returns that instance and sends no new request.
	 */
	public static MessengerAccount load(byte type)
	{
		if (type == 0) return null;
		MessengerAccount a;
		if ((a = findByType(type)) != null) return a;
		byte[] data;
		a = new MessengerAccount(type);
		registry.addElement(a);
		if ((data = Storage.load("ACT" + type)) == null)
		{
			Vector params = new Vector();
			params.addElement(new Byte(type));
			Client.getInstance().send((byte)18, params, null, 0, null);
		}
		else
		{
			// stored as: name length (2 bytes), name, 4 bytes, icon data
			int nameLen = IoUtil.getShort(data, 0);
			a.name = StringUtil.decodeRange(data, 2, nameLen);
			// With a 5-byte name, the icon starts at offset 2 + 4 + 5 = 11 and runs to the end of
			// the record.
			a.setIcon(ImageUtil.decodeRange(data, 2 + 4 + nameLen, data.length - (2 + 4 + nameLen)));
		}
		return a;
	}
	public static void storeRecord(Vector att)
	{
		// Elements 0, 1 and 2 must be a Byte, a String and a byte array; any other shape throws
		// ClassCastException before the try.
		byte type = ((Byte)att.elementAt(0)).byteValue();
		String name = (String)att.elementAt(1);
		byte[] oldIcon = (byte[])att.elementAt(2);
		Image icon = ImageUtil.decode(oldIcon);
		MessengerAccount account;
		if ((account = findByType(type)) == null)
			account = new MessengerAccount(type, name, icon);
		else
		{
			account.name = name;
			account.setIcon(icon);
		}
		// save it
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			IoUtil.writeBlock(buf, StringUtil.encode(account.name));
			// The raw icon bytes are stored, not the decoded image, so load can decode them again;
			// a failure here is only logged.
			IoUtil.writeData(buf, oldIcon);
			Storage.save("ACT" + account.type, IoUtil.toBytes(buf));
		} catch (Exception e) { MORANGE.log("OGPI: " + e); }
	}
	public static void initDefaults()
	{
		// All four adds share one try, so if one image resource fails to load, none of the
		// networks after it is registered.
		try
		{
			registry.addElement(new MessengerAccount((byte)1, Strings.get("Windows Live Messenger"), Image.createImage("/chat/msn.png")));
			registry.addElement(new MessengerAccount((byte)2, Strings.get("Google Talk"), Image.createImage("/chat/google.png")));
			registry.addElement(new MessengerAccount((byte)3, Strings.get("Yahoo! Messenger"), Image.createImage("/chat/yahoo.png")));
			registry.addElement(new MessengerAccount((byte)10, Strings.get("Facebook IM"), Image.createImage("/chat/fb.png")));
		} catch (Exception e) { MORANGE.log("IBIAT: " + e); }
	}
}
