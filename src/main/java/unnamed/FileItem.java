package unnamed;

import javax.microedition.lcdui.Image;

public final class FileItem implements Sortable
{
    public String path;

    public String name;

    public byte[] data;

    public int flags;

    public long timestamp;

    public Image thumbnail;

    public Image image;

    public byte[] thumbnailData;

    // -----

    public FileItem(String path, String label, byte[] data, int flags, long timestamp)
    {
        this.path = normalizePath(path);
        this.name = StringUtil.nonNull(label);
        this.data = data;
        this.flags = flags;
        this.timestamp = timestamp;
    }

    public FileItem(byte[] data)
    {
        this.data = data;
    }

    public static String normalizePath(String path)
    {
        if (StringUtil.isEmpty(path))
        {
            return "file:///";
        }
        else
        if (StringUtil.startsWith(path, "file:///"))
        {
            return path;
        }
        else
        if (path.charAt(0) == '/')
        {
            return new StringBuffer().append("file://").append(path).toString();
        }
        return new StringBuffer().append("file:///").append(path).toString();
    }

    public final String getFullPath()
    {
        return new StringBuffer().append(path).append(name).toString();
    }

    public final boolean isRoot()
    {
        if (StringUtil.isEmpty(name)
         && StringUtil.equalsIgnoreCase(path, "file:///"))
        {
            return true;
        }
        return false;
    }
    
    // -----Sortable

    public final int compareTo(Sortable other)
    {
        FileItem otherItem = (FileItem) other;
        // Two directories or two files compare by name; otherwise the directory sorts first. The
        // cast assumes the other item is a FileItem.
        if (isDirectory(name) == isDirectory(otherItem.name))
        {
            return StringUtil.compare(name, otherItem.name);
        }
        else
        if (isDirectory(name))
        {
            return -1;
        }
        return 1;
    }

    // -----Object

    public final boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        else
        if (!(o instanceof FileItem))
        {
            return false;
        }

        FileItem other = (FileItem) o;
        
        if ((StringUtil.compare(name, other.name) == 0)
         && (StringUtil.compare(path, other.path) == 0))
        {
            return true;
        }
        return false;
    }

    public final int hashCode()
    {
        // Combines name and path with a factor of 31, counting a null as 0.
        return (name == null ? 0 : name.hashCode()) * 31 + (path == null ? 0 : path.hashCode());
    }

    // -----Helpers

    private static boolean isDirectory(String s)
    {
        // A name ending in "/", or exactly "..", counts as a directory.
        if (!StringUtil.isEmpty(s)
         && (s.endsWith("/") || s.equals("..")))
        {
            return true;
        }
        return false;
    }

    public final boolean isDirectory()
    {
        return isDirectory(name);
    }
}
