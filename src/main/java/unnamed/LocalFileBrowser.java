/*
 * Provides a device file-system browser screen that serves four operations: choosing a save
 * location for a download, picking a file, picking a file for preview, and uploading a local file.
 * Each public start method first calls resetState, then records the operation, callback and
 * parameters, and then either shows the screen and navigates on a background thread or, for
 * uploads, starts a thread on run. Plain navigation lists one directory at a time. Media mode
 * walks every root recursively and, for images, reads thumbnail cache files first. Transfers run
 * on a worker thread, move data in chunks through the callback, and end by reporting one of the
 * result codes.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Screen that browses local storage and also runs the transfer it was started for; run dispatches
 * on the operation field, so a start method must set that field before any thread calls run.
 */
public final class LocalFileBrowser extends BaseScreen implements FileAccess, Runnable {

    /** operations */
    private static final byte DOWNLOAD = 1;
    /**
     * Values stored in operation; resetState puts it back to 0, which means no operation, so run
     * does nothing in that state.
     */
    private static final byte PICK_FILE = 2;
    private static final byte PICK_FILE_PREVIEW = 3;
    private static final byte UPLOAD = 4;

    /** transfer results reported to the callback */
    private static final byte TRANSFER_OK = 0;
    /**
     * Status codes passed as the last argument of callback.onTransferDone at the end of every
     * download or upload path.
     */
    private static final byte TRANSFER_CANCELED = 1;
    private static final byte TRANSFER_FAILED = 2;
    private static final byte NO_MEMORY = 3;
    
    /**
     * Shared entries for the media-type popup built in refreshView; onCommand tells them apart by
     * identity, not by label.
     */
    private static final ActionCommand mediaTypeImage = new ActionCommand(0, "Image", 1, 0, null);
    private static final ActionCommand mediaTypeVideo = new ActionCommand(0, "Video", 1, 1, null);
    private static final ActionCommand mediaTypeAudio = new ActionCommand(0, "Audio", 1, 2, null);
    private static final ActionCommand mediaTypeAny = new ActionCommand(0, "Any", 1, 3, null);
    private static final ActionCommand cancelCommand = new ActionCommand(0, "Cancel", 1, 4, null);
    /**
     * Per-instance commands created in the constructor; their priorities are placed relative to
     * okCommand.
     */
    private ActionCommand refreshCommand;
    private ActionCommand openCommand;
    private ActionCommand openFileCommand;
    private ActionCommand useFileCommand;
    private ActionCommand backCommand;
    /**
     * Parent-directory row; navigate inserts it at index 0 whenever the current path is not a
     * root, and onClick recognises it by identity.
     */
    private ListItem upItem = new ListItem(this, "..", "", "", 1, Resources.getImage(Resources.PARENT), null);
    /**
     * Directory being shown; restored from the FC_LAST_PATH setting at construction and kept
     * across resetState so browsing resumes where it stopped.
     */
    private FileItem currentPath = null;
    private byte operation;
    private String targetName;
    private int transferSize;
    private String uploadUrl;
    private String uploadKey;
    private int uploadOffset;
    /**
     * Two-element array handed in by startDownload; it also serves as the monitor that
     * downloadFile and goBack notify once they fill it in.
     */
    private Object[] resultHolder;
    /**
     * Each entry is joined with a root, "thumbs" and one of thumbnailSizes to form a cache file
     * prefix, giving four prefixes per root.
     */
    private static final String[] thumbnailDirs = {
        "appdata/rim/media/", "Blackberry/System/Media/"
    };
    private static final String[] thumbnailSizes = {
        "116x116", "86x86"
    };
    /**
     * Media type mask: 1 image, 2 video, 4 audio; 0 means plain directory browsing. The popup
     * stores the chosen bit here.
     */
    private int mode;
    private ButtonItem toolbar = new ButtonItem(this);
    /**
     * Extension suffixes that a file name must end with to be listed; null or empty lets every
     * file through matchesFilter.
     */
    private String[] mediaFilters;
    private FileTransferCallback callback;

    /**
     * The open command gets a priority one below okCommand and refresh one above, so both sit next
     * to it in menus.
     */
    public LocalFileBrowser() {
        super(Strings.get("Local Files"), null, false);
        toolbar.setLabel(Strings.get("Save to here"));
        toolbar.setAlign(2);
        toolbar.setTag("url");
        
        openCommand = new ActionCommand(
        0, "Open", 1, okCommand.getPriority() - 1, null);
        refreshCommand = new ActionCommand(
        0, "Refresh", 1, okCommand.getPriority() + 1, null);

        openFileCommand = new ActionCommand(
        0, "Open", 1, 0, null);
        useFileCommand = new ActionCommand(
        0, "Use File", 1, 0, null);
        backCommand = new ActionCommand(
        0, "Back", 1, 1000, null);
        
        // Reopens the last saved folder; an empty or missing setting yields the all-null root
        // item.
        currentPath = parsePath(Settings.get("FC_LAST_PATH"));
    }

    private static FileItem parsePath(String path) {
        path = StringUtil.removePrefix(path, "file:///");
        String rootName;
        String rootPath;
        String[] items = StringUtil.split(path, "/");
        // No segments means the file-system root, which the code represents as a FileItem whose
        // fields are all null.
        if (items == null || items.length == 0) {
            return new FileItem(null, null, null, 0, 0);
        }
        if (items.length == 1) {
            return new FileItem(
                    null,
                    items[0] + "/",
                    null, 0, 0);
        } else {
            StringBuffer rootPathBuffer = new StringBuffer();
            for (int i = 0; i < items.length - 1; i++) {
                rootPathBuffer.append(items[i]).append('/');
            }
            rootPath = rootPathBuffer.toString();
            rootName = items[items.length - 1] + "/";
        }
        return new FileItem(rootPath, rootName, null, 0, 0);
    }

    /**
     * Reads a thumbnail database file and sets icons on items already listed. fileList and
     * itemList are parallel, so index i of one matches index i of the other; buildItemList fills
     * them in that order.
     */
    private void loadThumbnails(FileItem thumbsFile, Vector fileList, Vector itemList, boolean isSortable) {
        // Thumbnail images come from the platform helper, so without it nothing is read.
        if(MORANGE.platform == null) {
            return;
        }
        FileConnection fc = openConnection(thumbsFile.getFullPath(), Connector.READ);
        if(fc == null) {
            return;
        }
        // A directory that happens to carry the database name is ignored.
        if(fc.isDirectory()) {
            try { fc.close(); } catch (Exception e) {}
            return;
        }
        InputStream stream = null;
        try {
            stream = fc.openInputStream();

            int unknownStuff = 5;
            int thumbNameLen;
            int rawThumbLen;
            byte[] rawNameBuf;
            String thumbName;
            Vector loadedItems = new Vector();
            // Each pass consumes one byte as an end-of-stream probe, and that byte is not kept;
            // the first pass also skips a further 5 header bytes.
            while (stream.read() != -1) {
                if (unknownStuff != 0) {
                    /** extra header before the first entry */
                    IoUtil.skip(stream, 5);
                    unknownStuff = 0;
                }
                /** file name */
                rawNameBuf = IoUtil.readBlock(stream);
                thumbName = StringUtil.decode(rawNameBuf);
                IoUtil.skip(stream, 1);

                IoUtil.skip(stream, 8);

                IoUtil.skip(stream, 3);

                /** length of the rest of this entry */
                int totalLen = IoUtil.readInt(stream);
                IoUtil.skip(stream, 1);
                // totalLen counts the byte skipped just above plus the rest of the entry. Example:
                // totalLen 1005 leaves 1004, the length int below brings it to 1000, and with
                // thumbNameLen 900 there are 100 trailing bytes.
                int remainLen = totalLen-1;
                
                /** length of thumbnail data */
                thumbNameLen = IoUtil.readInt(stream);
                remainLen -= 4;

                // Probe item built only for equality lookups; Vector.indexOf and contains compare
                // through FileItem's equals.
                FileItem faked = new FileItem(
                        thumbsFile.path,
                        thumbName, null, 0, 0);

                int matchIndex;
                // Unknown names and repeats still have to be skipped in full; the two skips add up
                // to remainLen, which keeps the stream aligned with the next entry.
                if ((matchIndex = fileList.indexOf(faked)) < 0 || loadedItems.contains(faked)) {
                    IoUtil.skip(stream, thumbNameLen);
                    IoUtil.skip(stream, remainLen - thumbNameLen);
                    continue;
                }

                /** thumbnail data */
                rawThumbLen = remainLen - thumbNameLen;
                rawNameBuf = new byte[thumbNameLen];
                IoUtil.readFully(stream, rawNameBuf);
                Image thumbImage;
                // Only data that starts with a PNG signature gets a platform thumbnail; anything
                // else falls back to the icon for the file's extension.
                if (ImageUtil.isPng(rawNameBuf, 0)) {
                    thumbImage = MORANGE.platform.createThumbnail();
                } else thumbImage = IoUtil.iconFor(faked.name);

                Object item = null;
                // Grid mode fills itemList with SnapshotPart and list mode with ListItem, so both
                // kinds are handled at the same index.
                if ((item = itemList.elementAt(matchIndex)) instanceof ListItem) {
                    ListItem matchItem = (ListItem) item;
                    if (matchItem != null) {
                        matchItem.setIcon(thumbImage);
                        loadedItems.addElement(faked);
                    }
                }

                else if(item instanceof SnapshotPart) {
                    SnapshotPart matchItem = (SnapshotPart) item;
                    if (matchItem != null) {
                        matchItem.setIcon(thumbImage);
                    }
                }

                IoUtil.skip(stream, rawThumbLen);
            }
        } catch (Exception e) {
            MORANGE.log("BB.MLFT: " + thumbsFile.getFullPath() + " " + e);
        } finally {
            try  { stream.close(); } catch (Exception e) {}
        }
        try { fc.close(); } catch (Exception e) {}
    }

    /**
     * Reads a ".key"/".dat" thumbnail cache pair and adds an item for every cached image that
     * still exists. In the call from loadFileList, fileList receives the screen items and itemList
     * holds FileItems already added, which keeps repeats out across roots and sizes. Returns true
     * once both files opened and offsets were read, even if no item was added.
     */
    private boolean scanThumbnailCache(String cachePrefix, Vector fileList, Vector itemList, boolean isSortable, String prefixPath, String thumbnailDir) {
        int[] thumbOffsets = null;
        String cacheKeyPath = cachePrefix + ".key";
        String cacheDataPath = cachePrefix + ".dat";
        FileConnection cf;
        if ((cf = openConnection(cacheKeyPath, Connector.READ)) != null && cf.exists()) {
            InputStream stream = null;
            try {
                stream = cf.openInputStream();
                // After 9 header bytes comes a record count, then one entry per record: 4 skipped
                // bytes and an 8-byte offset into the ".dat" file.
                IoUtil.skip(stream, 5);
                IoUtil.skip(stream, 4);
                int count = IoUtil.readInt(stream);
                thumbOffsets = new int[count];
                for (int i = 0; i < count; i++) {
                    IoUtil.skip(stream, 4);
                    thumbOffsets[i] = (int)IoUtil.readLong(stream);
                }
            } catch (Exception e) {
                MORANGE.log("BB.OISB1: " + cachePrefix + " " + e);
            } finally {
                try  { stream.close(); } catch (Exception e) {}
            }
            try { cf.close(); } catch (Exception e) {}

            FileConnection cd;
            if ((cd = openConnection(cacheDataPath, Connector.READ)) != null && cd.exists() && thumbOffsets != null) {
                /** do bubble sort on thumbnails offset */
                for (int i = 0; i < thumbOffsets.length-1; i ++) {
                    for (int j = i+1; j < thumbOffsets.length; j ++) {
                        if (thumbOffsets[i] > thumbOffsets[j]) {
                            int temp = thumbOffsets[j];
                            thumbOffsets[j] = thumbOffsets[i];
                            thumbOffsets[i] = temp;
                        }
                    }
                }

                stream = null;
                try {
                    stream = cd.openInputStream();
                    int offset = 0;
                    for (int i = 0; i < thumbOffsets.length; i ++) {
                        // offset counts the bytes consumed so far, and the skip covers the gap to
                        // the next record. Example: the record at 100 ends at 180, so reaching the
                        // one at 200 skips 20.
                        int skipSize = thumbOffsets[i] - offset;
                        IoUtil.skip(stream, skipSize);
                        offset += skipSize;
                        
                        // Record header: 5 skipped bytes, two ints whose sum is the name length,
                        // the image length, then 13 skipped bytes, 30 bytes in all before the
                        // name.
                        IoUtil.skip(stream, 5);
                        offset += 5;
                        
                        /** file name length is the sum of two fields */
                        int fileNameLen = IoUtil.readInt(stream) + IoUtil.readInt(stream);
                        offset += 8;
                        
                        int thumbLen = IoUtil.readInt(stream);
                        offset += 4;
                        
                        IoUtil.skip(stream, 13);
                        offset += 13;
                        
                        byte[] fileName = new byte[fileNameLen];
                        IoUtil.readFully(stream, fileName);
                        offset += fileNameLen;

                        // A name that begins with byte 0xff holds, after its first 21 bytes, a
                        // path relative to thumbnailDir; any other name is decoded whole.
                        String thumbName = (fileName[0] == -1)?    /** 0xff */
                            (thumbnailDir + StringUtil.decodeRange(fileName, 21, fileName.length-21)):
                            (StringUtil.decode(fileName));

                        /** thumbnail data */
                        if (!matchesFilter(thumbName)) {
                            IoUtil.skip(stream, thumbLen);
                            offset += thumbLen;
                            continue;
                        }

                        /** read and discard thumbnail data */
                        IoUtil.readFully(stream, new byte[thumbLen]);
                        offset += thumbLen;

                        // parsePath adds a trailing '/' to the last segment, and it is stripped
                        // again because this entry is a file.
                        FileItem faked = parsePath(prefixPath + thumbName);
                        faked.name = StringUtil.removeSuffix(faked.name, "/");
                        FileConnection fc;
                        // Entries already added, or whose file cannot be opened, are dropped; the
                        // exists check removes cache entries for deleted files.
                        if (itemList.contains(faked) || (fc = openConnection(faked.getFullPath(), Connector.READ)) == null) {
                            continue;
                        }
                        if (!fc.exists()) {
                            try { fc.close(); } catch (Exception e) {}
                            continue;
                        }
                        try { fc.close(); } catch (Exception e) {}
                        
                        Image thumbImage = MORANGE.platform.createThumbnail();
                        if (!itemList.contains(faked)) {
                            // Image-only mode shows a grid and appends items in cache order.
                            // Otherwise a list row is placed through IoUtil.insertItem over the
                            // whole current range.
                            if (isSortable) {
                                SnapshotPart gridItem = (SnapshotPart) new SnapshotPart(this, thumbImage, 0).setData(faked);
                                gridItem.setFocusable(false);
                                gridItem.setCaption(faked.name);
                                gridItem.setTag("url");
                                fileList.addElement(gridItem);
                            } else {
                                ListItem listItem = (ListItem)new ListItem(this, faked.name, "", "", 1, thumbImage, null).setData(faked);
                                IoUtil.insertItem(fileList, listItem, -1, 0, fileList.size()-1);
                            }
                            // Recorded so that the same file found under another size or cache
                            // folder is not added twice.
                            itemList.addElement(faked);
                        }
                    }
                } catch (Exception e) {
                    MORANGE.log("BB.OISB2: " + cachePrefix + " " + e);
                } finally {
                    try  { stream.close(); } catch (Exception e) {}
                }
                try { cd.close(); } catch (Exception e) {}
                return true;
            } else {
                if(cd != null) {
                    try { cd.close(); } catch (Exception e) {}
                }
            }
        } else {
            if(cf != null) {
                try { cf.close(); } catch (Exception e) {}
            }
        }
        return false;
    }
    
    /**
     * Lists a directory with hidden entries included, recurses into each subdirectory first, and
     * then passes the remaining files to buildItemList. Nested files therefore come before the
     * files of their parent.
     */
    private void scanDirectory(String prefixPath, Vector fileList, boolean isSortable) {
        FileConnection fc;
        if((fc = openConnection(prefixPath, Connector.READ)) == null) {
            return;
        }
        if (!fc.isDirectory()) {
            try { fc.close(); } catch (Exception e) {}
            return;
        }
        
        String name;
        Vector subFileList = new Vector();
        try {
            Enumeration listFile = fc.list("*", true);
            while (listFile.hasMoreElements()) {
                name = (String) listFile.nextElement();
                subFileList.addElement(new FileItem(prefixPath, name, null, 0, 0));
            }
        } catch (Exception e) {
            MORANGE.log("FC.BBOLS: " + prefixPath + " " + e);
        }

        /** recurse into sub directories */
        FileItem fileItem;
        for (int i = 0; i < subFileList.size(); i ++) {
            fileItem = (FileItem) subFileList.elementAt(i);
            if (fileItem.isDirectory()) {
                // Removing the entry shifts later ones down by one, and i-- makes sure the next
                // element is not skipped.
                subFileList.removeElementAt(i--);
                scanDirectory(prefixPath + fileItem.name, fileList, isSortable);
            }
        }

        try {
            /** All folders has been added */
            buildItemList(subFileList, false, fileList, isSortable);
        } catch (Exception e) { this.showPermissionError(app.mainScreen);
        MORANGE.log("FC.BBOLSML: " + e);}
        
        try { fc.close(); } catch (Exception e) {}
    }

    /**
     * Creates a new file named originalPath in a standard media directory chosen by extension, and
     * on success stores the connection and path in connAfile[0] and connAfile[1]. If nothing is
     * created, the array is left unchanged.
     */
    public final void findMediaFile(String originalPath, Object[] connAfile) {
        if (StringUtil.isEmpty(originalPath)) return;
        String[] originalPathI = StringUtil.split(originalPath, ".");
        // A name without a dot has no extension and so no directory group.
        if(originalPathI.length < 2) return;

        FileConnection fc;

        String filePath;
        String fileExt;
        Vector dirs = new Vector();
        // The trailing '|' makes the lookup match whole extensions: "x.mp" searches ".mp|", which
        // does not match inside ".mp3|".
        fileExt = new StringBuffer().append(
                ".").append(originalPathI[originalPathI.length - 1]).append(
                "|").toString();
        
        // Memory-card directories come before internal ones within each group; an unknown
        // extension leaves dirs empty.
        if (StringUtil.indexOf(".amr|.mp3|.wav|.aac|.mid|.midi|.m4a|", fileExt, 0) >= 0) {
            dirs.addElement(System.getProperty("fileconn.dir.memorycard.music"));
            dirs.addElement(System.getProperty("fileconn.dir.memorycard.tones"));
            dirs.addElement(System.getProperty("fileconn.dir.music"));
            dirs.addElement(System.getProperty("fileconn.dir.tones"));
        } else if (StringUtil.indexOf(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", fileExt, 0) >= 0) {
            dirs.addElement(System.getProperty("fileconn.dir.memorycard.photos"));
            dirs.addElement(System.getProperty("fileconn.dir.photos"));
        } else if (StringUtil.indexOf(".mov|.avi|.3gp|.3gpp|.xvid|.mpeg|.mpg|.mkv|.divx|.m4v|.mp4|", fileExt, 0) >= 0) {
            dirs.addElement(System.getProperty("fileconn.dir.memorycard.videos"));
            dirs.addElement(System.getProperty("fileconn.dir.videos"));
        }

        for(int i = 0; i < dirs.size(); i ++) {
            filePath = (String) dirs.elementAt(i);
            // Properties for which StringUtil.isEmpty holds are skipped, because no directory is
            // defined for them.
            if (StringUtil.isEmpty(filePath)) {
                continue;
            }
            filePath = filePath + originalPath;
            if((fc = createFileConnection(filePath)) != null) {
                connAfile[0] = fc;
                connAfile[1] = filePath;
                return;
            }
        }
    }
    
    /**
     * Creates the file; if create fails, for example because the name exists, it retries once with
     * "(" + IoUtil.newName() + ")" before the extension, so "d/pic.jpg" becomes "d/pic(N).jpg".
     * Returns null if both attempts fail.
     */
    private FileConnection createFileConnection(String originalPath) {
        FileConnection fileConn = null;
        String[] originalPathI = splitExtension(originalPath);
        String filePrefix = originalPathI[0];
        String fileExt = originalPathI[1];
        try {
            fileConn = (FileConnection) Connector.open(originalPath, Connector.WRITE);
            fileConn.create();
        }
        catch (Exception e) {
            try { if (fileConn != null) fileConn.close(); } catch (Exception ce) {}
            try {
                fileConn = (FileConnection) Connector.open(
                    filePrefix +
                    "("+IoUtil.newName()+")" + fileExt,
                    Connector.WRITE);
                fileConn.create();
            }
            catch (Exception ex) {
                fileConn = null;
            }
        }
        return(fileConn);
    }

    /**
     * Loads all media files of the given type mask from every root.
     */
    private boolean loadFileList(int type) {
        // A false return makes loadFileListInBackground fall back to plain navigation.
        if(MORANGE.platform == null || type == 0) {
            return false;
        }
        showLoading(new StringBuffer().append(Strings.get("Loading")).append("...").toString());
        StringBuffer fileExt = new StringBuffer();
        StringBuffer title = new StringBuffer();
        // Each set bit adds its extension list and title word. Example: type 5 gives the audio
        // then image extensions and the title "Audio Image ".
        if ((type & 4) != 0) {
            fileExt.append(".amr|.mp3|.wav|.aac|.mid|.midi|.m4a|");
            title.append(Strings.get("Audio"))
                    .append(" ");
        }
        if ((type & 1) != 0) {
            fileExt.append(".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|");
            title.append(Strings.get("Image"))
                    .append(" ");
        }
        if ((type & 2) != 0) {
            fileExt.append(".mov|.avi|.3gp|.3gpp|.xvid|.mpeg|.mpg|.mkv|.divx|.m4v|.mp4|");
            title.append(Strings.get("Video"))
                    .append(" ");
        }
        String filter = fileExt.toString();
        setTitle(title.toString());

        Vector itemList = new Vector();
        Enumeration rootListing = FileSystemRegistry.listRoots();
        Vector roots = new Vector();
        while(rootListing.hasMoreElements()) {
            roots.addElement(rootListing.nextElement());
        }

        mediaFilters = StringUtil.split(filter, "|");

        // Only a pure image request uses the grid layout; any mix of types uses list rows.
        final boolean isSortable = (type == 1);
        if(isSortable) {
            // Grid content sits between this button and the byte-2 button appended after the
            // scans.
            itemList.addElement(new ButtonItem(this, "", -1, true, (byte) 1).setFocusable(true).setCacheSize(6));
        }

        if(MORANGE.platform != null && (type & 1) != 0) {
            Vector allItems = new Vector();
            boolean thumbnailsLoaded = false;
            for(int i = 0; i < roots.size(); i ++) {
                for (int j = 0; j < thumbnailDirs.length; j ++) {
                for (int k = 0; k < thumbnailSizes.length; k ++) {
                    // Each root is tried with both cache folders and both sizes; the OR keeps true
                    // once any cache was read.
                    thumbnailsLoaded = scanThumbnailCache(
                        roots.elementAt(i)+thumbnailDirs[j]+"thumbs"+thumbnailSizes[k],
                        itemList, allItems, isSortable,
                        (String)roots.elementAt(i), thumbnailDirs[j]) || thumbnailsLoaded;
                }
                }
            }
            if(thumbnailsLoaded) {
                // Images already came from the caches, so the image bit is cleared and image
                // extensions are removed from the filter. With type 1 this leaves 0 and the
                // directory scan below is skipped.
                type &= (~1);
                /** Remove images from remain mediaFilters */
                mediaFilters = StringUtil.split(StringUtil.replace(filter, ".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|", ""), "|");
            }
        }

        if(type != 0) for (int i = 0; i < roots.size(); i ++) {
            scanDirectory((String) roots.elementAt(i), itemList, isSortable);
        }

        if(isSortable) {
            itemList.addElement(new ButtonItem(this, "", -1, true, (byte) 2));
        }
        
        // Repaints are suspended while the collected items replace the screen contents, and a
        // message row is added when nothing was found.
        setRefreshEnabled(false);
        IoUtil.copyInto(itemList, items);
        if (items.isEmpty())
            addMessage(Strings.get("There is no item in this list."), 4);
        setRefreshEnabled(true);
        hideLoading();
        return true;
    }

    /**
     * Each background helper runs its work on a new thread so the file I/O stays off the calling
     * thread.
     */
    private void loadFileListInBackground(final int type) {
        Thread task = new Thread() {
            public final void run() {
                if(!loadFileList(type)) {
                    navigate(currentPath);
                }
            }
        };
        task.start();
    }

    private void navigateInBackground(final FileItem thePath) {
        Thread task = new Thread() {
            public final void run() {
                navigate(thePath);
            }
        };
        task.start();
    }

    private void previewInBackground(final FileItem thePath) {
        Thread task = new Thread() {
            public final void run() {
                showPreview(thePath);
            }
        };
        task.start();
    }

    /**
     * Called first by every start method so nothing from the previous operation leaks into the new
     * one; currentPath is deliberately kept.
     */
    private void resetState() {
        operation       = 0;
        targetName      = null;
        transferSize    = 0;
        callback        = null;
        mediaFilters    = null;
        mode            = 0;
        uploadUrl       = null;
        uploadOffset    = 0;
        uploadKey       = null;
        resultHolder    = null;
    }

    /**
     * Fills result with 2 items: FileConnection, Integer: fileSize
     */
    public final void openFileForRead(String filePath, Object[] result) {
        // If opening fails, result is left untouched. If the size cannot be read, the connection
        // is closed and result is set to null and 0.
        FileConnection fc;
        if ((fc = openConnection(filePath, Connector.READ_WRITE)) == null) {
            return;
        }
        try {
            result[0] = fc;
            result[1] = new Integer((int) fc.fileSize());
        } catch (Exception e) {
           try { fc.close(); } catch (Exception ce) {}
           result[0] = null;
           result[1] = new Integer(0);
        }
    }

    /**
     * Shows the browser so the user can choose a folder. The actual save starts from okCommand or
     * the toolbar, and a non-null result array makes downloadFile hand back the created connection
     * instead of copying data.
     */
    public final void startDownload(FileTransferCallback callback, String targetFilename, int fileSize, Object[] result) {
        resetState();
        operation    = DOWNLOAD;
        this.targetName = targetFilename;
        transferSize = fileSize;
        this.callback   = callback;
        this.resultHolder  = result;
        /**
         * Element 0 of result should be FileConnection if ok
         */
        super.show();
        navigateInBackground(currentPath);
    }

    /**
     * mediaTypes becomes the extension filter; mode picks the flow in refreshView, and 0 asks the
     * user through a popup.
     */
    public final void startPickFile(FileTransferCallback callback, String[] mediaTypes, int mode) {
        resetState();
        operation    = PICK_FILE;
        this.mediaFilters = mediaTypes;
        this.callback   = callback;
        this.mode       = mode;
        refreshView();
    }

    /**
     * Without the platform helper, neither the popup nor the media listing is used, and plain
     * navigation is shown whatever the mode.
     */
    private void refreshView() {
        super.show();
        if (this.mode != 0 && MORANGE.platform != null) {
            loadFileListInBackground(mode);
        }
        else if(this.mode == 0 && MORANGE.platform != null) {
            Vector items = new Vector();
            items.addElement(mediaTypeImage);
            items.addElement(mediaTypeVideo);
            items.addElement(mediaTypeAudio);
            items.addElement(mediaTypeAny);
            items.addElement(cancelCommand);
            showPopup(Strings.get("Please select"), this, items, 0);
        }
        else {
            navigateInBackground(currentPath);
        }
    }

    public final void startPickFileForPreview(FileTransferCallback callback, String[] mediaTypes, int mode) {
        resetState();
        operation    = PICK_FILE_PREVIEW;
        this.mediaFilters = mediaTypes;
        this.callback   = callback;
        this.mode       = mode;
        refreshView();
    }
    
    /**
     * The value passed as fileSize is stored as uploadOffset; uploadFile skips that many bytes and
     * counts them as already sent, so an upload can resume. No screen is shown, and the thread
     * starts immediately.
     */
    public final void startUpload(FileTransferCallback callback, String targetUrl, int fileSize, String key) {
        resetState();
        operation     = UPLOAD;
        this.callback    = callback;
        this.uploadUrl   = targetUrl;
        this.uploadOffset= fileSize;
        this.uploadKey   = key;
        new Thread(this).start();
    }
    
    private boolean matchesFilter(String filePath) {
        if (mediaFilters == null || mediaFilters.length == 0) return true;
        for (int i = 0; i < mediaFilters.length; i ++) {
            // A name is accepted as soon as it ends with any one suffix. Example: "a.mp3" passes a
            // filter containing ".mp3".
            if (StringUtil.endsWith(filePath, mediaFilters[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves up, starts the download from the toolbar, opens a folder, or previews a file, always
     * on a background thread; any other item must carry a FileItem as its data.
     */
    public final boolean onClick(BaseItem item) {
        if (item == upItem) {
            // currentPath.path is the parent path, and parsePath splits it again into its own
            // parent and name.
            navigateInBackground(parsePath(currentPath.path));
        } else if (item == toolbar) {
            onCommand(okCommand, app.current);
        } else {
            if(((FileItem)item.getData()).isDirectory()) {
                    navigateInBackground((FileItem)item.getData());
            } else {
                    previewInBackground((FileItem)item.getData());
            }
        }
        return true;
    }

    private String currentPathString() {
        return currentPath.getFullPath();
    }

    /**
     * Normalizes the path and opens it; returns null on any failure and shows a permission alert
     * for SecurityException. The caller must close the returned connection.
     */
    private FileConnection openConnection(String path, int mode) {
        FileConnection fc = null;
        path = FileItem.normalizePath(path);
        try {
            fc = (FileConnection) Connector.open(path, mode);
        } catch (Exception e) {
            if (e instanceof SecurityException) {
                this.showPermissionError(app.mainScreen);
            }
            MORANGE.log("OF: " +
                    e + " " + path + " " + mode);
            fc = null;
        }
        return fc;
    }

    /**
     * Turns FileItems into screen items and appends them to itemList. Files that match were also
     * collected in rawList and addedItems, in the same order, so that loadThumbnails can match
     * items by index.
     */
    private void buildItemList(Vector fileList, boolean isFolderOnly, Vector itemList, boolean isSortable) {
        String fileName = null;
        FileItem thumbsFile = null, fileItem;
        for (int i = 0; i < fileList.size(); i++) {
            fileName = (fileItem = (FileItem) fileList.elementAt(i)).name;
            // A thumbnail database in the same directory is remembered by name, compared without
            // case, for the second pass.
            if (StringUtil.equalsIgnoreCase(fileName, "BBThumbs.dat")) {
                /** remember the thumbnail database */
                thumbsFile = fileItem;
            }
        }
        Object item;
        Vector rawList = new Vector();
        Vector addedItems = new Vector();
        for (int i = 0; i < fileList.size(); i ++) {
            fileItem = (FileItem) fileList.elementAt(i);
            // && binds tighter than ||: folders pass when isFolderOnly is set, and files pass only
            // outside downloads and only when they match the filter. In download mode only folders
            // are listed.
            if ((isFolderOnly && fileItem.isDirectory()) || operation != DOWNLOAD && matchesFilter(fileItem.name)) {
                Image icon = (fileItem.isDirectory())?
                    Resources.getImage(Resources.FOLDER):
                    IoUtil.iconFor(fileItem.name);
                if(isSortable) {
                    item = new SnapshotPart(this, icon, 0).setData(fileItem);
                    ((SnapshotPart) item).setFocusable(false);
                    ((SnapshotPart) item).setCaption(fileItem.name);
                    ((SnapshotPart) item).setTag("url");
                    itemList.addElement(item);
                } else {
                    item = new ListItem(this, fileItem.name, "", "", 1, icon, null);
                    item = ((ListItem)item).setData(fileItem);
                    // addedItems keeps creation order even though list rows are placed in sorted
                    // positions, so its index still matches rawList.
                    IoUtil.insertItem(itemList, (Sortable)item, -1, 0, itemList.size()-1);
                }
                addedItems.addElement(item);
                rawList.addElement(fileItem);
            }
        }
        /** load thumbnails from the thumbnail database */
        if(thumbsFile != null && this.operation != DOWNLOAD) {
            loadThumbnails(thumbsFile, rawList, addedItems, isSortable);
        }
    }

    /**
     * Takes the use-file choice away when the selected file cannot be used and clears its payload.
     */
    private void closePreview(BaseScreen previewForm, Vector commands, CommandItem previewItem) {
        commands.removeElement(useFileCommand);
        previewForm.removeItem(previewItem);
        useFileCommand.payload = null;
    }

    /**
     * Builds a preview screen for one file, showing its name, size and, for images, a scaled
     * picture. The FileItem it creates becomes the payload of useFileCommand, and for PICK_FILE it
     * also receives the file bytes.
     */
    private void showPreview(FileItem selectedItem) {
        FileConnection fc;
        if ((fc = openConnection(selectedItem.getFullPath(), Connector.READ)) == null) {
            showAlert(Strings.get("Cannot open file."), 1);
            return;
        }

        Vector cmds = new Vector();
        if(PlatformHelper.canOpenFiles()) {
            cmds.addElement(openFileCommand);
        }
        cmds.addElement(useFileCommand);
        cmds.addElement(backCommand);

        BaseScreen previewForm = new BaseScreen();
        previewForm.setCommandListener(this);
        previewForm.setTitle(Strings.get("Preview"));
        previewForm.addItem(new ButtonItem(previewForm, "", -1, true, (byte) 1).setFocusable(true));
        CommandItem previewItem = new CommandItem(previewForm, useFileCommand, 1);
        previewForm.addItem(previewItem);
        previewForm.addItem(new CommandItem(previewForm, openFileCommand, 4));
        previewForm.addItem(new CommandItem(previewForm, backCommand, 10));
        previewForm.show();
        previewForm.showLoading(new StringBuffer().append(Strings.get("Loading")).append("...").toString());
        previewForm.addText(new StringBuffer().append(Strings.get("Filename"))
           .append(": ")
           .append(selectedItem.name)
           .toString());

        long fileSize = -1;
        try {
            fileSize = fc.fileSize();
        } catch (Exception e) {}
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream fis;
        Image thumb = null;
        // The payloads set here are what onCommand hands to the callback or the platform file
        // opener.
        FileItem fileItem = new FileItem(fc.getPath(), selectedItem.name, null, (int) fileSize, fc.lastModified());
        useFileCommand.payload = fileItem;
        openFileCommand.payload = fileItem.getFullPath();
        // The last four characters are searched anywhere in the image list, so ".jpg" and also
        // "jpeg" from "x.jpeg" are found.
        if(selectedItem.name.length() > 4 &&
                ".jpg|.bmp|.png|.jpeg|.tif|.tiff|.gif|".indexOf(selectedItem.name.substring(selectedItem.name.length()-4)) >= 0) {
            if(fileSize > 0) try {
                // Example: with a content width of 300 the limit is 240, unless maxImageSize is
                // smaller.
                int limit = Math.min(MORANGE.device.maxImageSize, 4*BaseScreen.getContentWidth()/5);
                fis = fc.openInputStream();
                if(MORANGE.platform != null) {
                    // With the platform helper, the whole file is read into data, and thumbnail
                    // data larger than 65535 bytes is dropped.
                    fileItem.data = IoUtil.readBytes(fis);
                    thumb = MORANGE.platform.createThumbnail();
                    MemoryHelper.release();

                    if(fileItem.thumbnailData != null) {
                        MORANGE.log("TU.TB.L: " + fileItem.thumbnailData.length);
                    }
                    if(fileItem.thumbnailData != null && fileItem.thumbnailData.length > 65535) {
                        fileItem.thumbnailData = null;
                    }

                    fileItem.image = thumb;
                    try { fis.close(); } catch (Exception e) {}
                } else {
                    try {
                        InputStream wrapped = new StreamWrapper(fis);
                        System.gc();
                        ImageLoader loader = new ImageLoader();
                        loader.progressDialog = previewForm.progressDialog;
                        // Encoded output is captured in baos only for the pick operations; a
                        // download passes null.
                        thumb = loader.load(wrapped, limit, false,
                                operation != PICK_FILE && operation != PICK_FILE_PREVIEW ? null : baos);
                        fileItem.image = thumb;
                        if (operation == PICK_FILE_PREVIEW) {
                            fileItem.thumbnail = thumb;
                        }
                        try { wrapped.close(); } catch (Exception e) {}
                        // PICK_FILE keeps the encoded image as the file data, and
                        // PICK_FILE_PREVIEW keeps it as thumbnail data unless it is over 65535
                        // bytes.
                        if (operation == PICK_FILE) {
                            fileItem.data = IoUtil.toBytes(baos);
                        } else if (operation == PICK_FILE_PREVIEW) {
                            fileItem.thumbnailData = IoUtil.toBytes(baos);
                            if (fileItem.thumbnailData != null && fileItem.thumbnailData.length > 65535) {
                                fileItem.thumbnailData = null;
                            }
                        }
                    } catch(Throwable e) {
                        MORANGE.log("OF1: " +
                                e);
                    } finally {
                        if(fis != null) {
                            try  { fis.close(); } catch (Exception e) {}
                        }
                    }

                    // When data now holds the bytes, the size shown is their length rather than
                    // the file length.
                    if (fileItem.data != null) {
                        fileSize = fileItem.data.length;
                    }
                }
            } catch(Exception e) {
                MORANGE.log("OF2: " +
                        fileItem.getFullPath() + " " +
                        e);
            } finally {
                try { fc.close(); } catch (Exception e) {}
            }
        }
        
        previewForm.hideLoading();
        if (fileSize >= 0) {
            previewForm.addText(new StringBuffer().append(Strings.get("Size"))
               .append(": ")
               .append(IoUtil.toKilobytes((int) fileSize))
               .append("KB")
               .toString());
        }

        // Index at which the image is inserted; inserting the snapshot at the same index after the
        // spacer puts the image first.
        int commandStart = previewForm.items.size();

        if (this.operation == PICK_FILE && fileItem.data == null) {
            // Files below 5,000,000 bytes are read fully; larger ones, or ones whose read fails,
            // show a message and lose the use-file choice.
            if (fileSize > 0 && fileSize < 5000000) {
                fileItem.data = IoUtil.allocate((int) fileSize);
                try {
                    fis = fc.openInputStream();
                    IoUtil.readFully(fis, fileItem.data);
                    fis.close();
                } catch (Exception e) {
                    fileItem.data = null;
                }
                if (fileItem.data == null) {
                    previewForm.addText(Strings.get("Could not read file."));
                    closePreview(previewForm, cmds, previewItem);
                }
            } else {
                if (fileSize >= 5000000) {
                    previewForm.addText(
                    Strings.get("File is too big."));
                }
                closePreview(previewForm, cmds, previewItem);
            }
        }
        try { fc.close(); } catch (Exception e) {}

        if(thumb != null) {
            previewForm.insertItem(new SpacerItem(previewForm, 0), commandStart);
            previewForm.insertItem(new SnapshotPart(previewForm, ImageUtil.scale(thumb, BaseScreen.getContentWidth()-12)), commandStart);
        }
        
        previewForm.addItem(new ButtonItem(previewForm, "", -1, true, (byte) 2));
    }
    
    /**
     * Shows one directory. title is both the screen title and the parent path of every entry, and
     * a null title means the roots. isFolderOnly is true here, so folders are always listed.
     */
    private void showListing(String title, Enumeration paths) {
        setRefreshEnabled(false);
        setTitle(StringUtil.isEmpty(title)? Strings.get("Local Files"): title);
        Vector fileList = new Vector();
        while(paths.hasMoreElements()) {
            String filename = (String)paths.nextElement();
            FileItem fileItem = new FileItem(title, filename, null, 0, 0);
            fileList.addElement(fileItem);
        }
        Vector itemList = new Vector();
        buildItemList(fileList, true, itemList, false);
        IoUtil.copyInto(itemList, items);
        setRefreshEnabled(true);
    }

    /**
     * Shows a directory or the roots. A path that cannot be opened or no longer exists resets to
     * the roots and clears the saved path.
     */
    private void navigate(FileItem thePath) {
        if (thePath == null) {
            try {
                currentPath = new FileItem(null, null, null, 0, 0);
                /** list the file system roots */
                showListing(null, FileSystemRegistry.listRoots());
            } catch (Exception e) {
                this.showPermissionError(app.mainScreen);
                MORANGE.log("FC.OD1: " +
                        e);
            }
        } else {
            FileConnection fc;
            if ((fc = openConnection(thePath.getFullPath(), Connector.READ)) == null || !fc.exists()) {
                try { fc.close(); } catch (Exception e) {}

                currentPath = new FileItem(null, null, null, 0, 0);
                Settings.put("FC_LAST_PATH", "");
                navigate((FileItem) null);
                return;
            }
            if (fc != null && fc.isDirectory()) {
                try {
                    showListing(thePath.getFullPath(), fc.list("*", true));
                    // The identity test means a refresh of the current directory does not copy it
                    // or save the setting again.
                    if (currentPath != thePath) {
                        currentPath = new FileItem(thePath.path, thePath.name, null, 0, 0);
                        // The root list has an empty name and is never saved as the last path.
                        if (!StringUtil.isEmpty(thePath.name)) Settings.put("FC_LAST_PATH", currentPathString());
                    }
                } catch (Exception e) {
                    this.showPermissionError(app.mainScreen);
                    MORANGE.log("FC.OD2: " +
                            e);
                }
            }
            try { fc.close(); } catch (Exception e) {}
        }

        setRefreshEnabled(false);
        if (!currentPath.isRoot()) {
            insertItem(upItem, 0);
        }
        // Download mode adds the "Save to here" button as footer, and the button acts like
        // okCommand.
        if (operation == DOWNLOAD) {
            clearFooter();
            addItem(toolbar);
        }
        setRefreshEnabled(true);
    }

    /**
     * Returns the prefix and an extension that includes its dot. Example: "d/b.txt" gives "d/b"
     * and ".txt". A dot at index 0 does not count, so ".rc" keeps an empty extension.
     */
    private static String[] splitExtension(String originalPath) {
        String fileExt = "";
        String filePrefix = null;
        int dotIndex = originalPath.lastIndexOf('.');
        if (dotIndex > 0) {
            fileExt = originalPath.substring(dotIndex, originalPath.length());
            filePrefix = originalPath.substring(0, dotIndex);
        } else {
            filePrefix = originalPath;
        }
        String[] originalPathI = new String[]{filePrefix, fileExt};
        return originalPathI;
    }
    
    /**
     * Keeps only the text after the last '/' or '\\', and "." or ".." become empty. Example:
     * "../x/y.bin" gives "y.bin", so the target stays in the current folder.
     */
    private static String lastPathSegment(String name) {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (cut >= 0) {
            name = name.substring(cut + 1);
        }
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    /**
     * Creates the download file in the current directory, retrying once with a generated "(N)"
     * suffix; any other exception, or a second failure, yields null.
     */
    private FileConnection createDownloadTarget(String originalPath) {
        FileConnection fc = null;
        try {
            String prefixPath = currentPathString();
            String[] originalPathI = splitExtension(lastPathSegment(originalPath));
            String filePrefix = originalPathI[0];
            String fileExt = originalPathI[1];
            try {
                fc = (FileConnection) Connector.open(
                    prefixPath +
                    filePrefix +
                    fileExt,
                    Connector.WRITE);
                fc.create();
            }
            catch (IOException e) {
                try { if (fc != null) fc.close(); } catch (Exception ce) {}
                try {
                    fc = (FileConnection) Connector.open(
                    prefixPath +
                    filePrefix +
                    "("+IoUtil.newName()+")" + fileExt,
                    Connector.WRITE);
                    fc.create();
                }
                catch (IOException ex) {
                    fc = null;
                }
            }
        }
        catch (Exception e) {
            fc = null;
        }
        return (fc);
    }

    private static void showPermissionError(BaseScreen context) {
        context.showAlert(
                Strings.get("Sorry, Morange has no permission to access local storage."), 1);
    }
    
    /**
     * Shows the progress dialog on context; its cancel command sets mainScreen.cancelled and wakes
     * any thread waiting on syn, so the transfer loops can stop.
     */
    private void showProgressDialog(BaseScreen context, String title, final Object syn) {

        CommandListener csl = new CommandListener() {
            public final void commandAction(Command c, Displayable d) {
                /** the cancel command stops the transfer */
                if (c instanceof ActionCommand && ((ActionCommand)c).kind == 4) {
                    synchronized(syn) {
                        app.mainScreen.cancelled = true;
                        syn.notifyAll();
                    }
                }
            }
        };
        context.showProgress(title, null, null);
        final ProgressDialog dlg = context.progressDialog;
        if (dlg != null) {
            dlg.listener = csl;
        }
    }

    
    /**
     * Releases a caller waiting on the result array with nulls before leaving. downloadFile clears
     * resultHolder before calling this, so the connection it handed over is not overwritten.
     */
    public final void goBack() {
        if(resultHolder != null) {
            resultHolder[0] = null;
            resultHolder[1] = null;
            synchronized(resultHolder) {
                resultHolder.notifyAll();
            }
        }
        super.goBack();
    }
    
    private void downloadFile() {
        BaseScreen context = app.mainScreen;
        FileConnection fc = createDownloadTarget(this.targetName);
        // Hand-over mode: the created connection and its URL go to the waiting caller, which then
        // owns the connection, and no data is copied here.
        if(resultHolder != null && resultHolder.length > 1) {
            synchronized(resultHolder) {
                resultHolder[0] = fc;
                resultHolder[1] = (fc == null ? null : fc.getURL());
                resultHolder.notifyAll();
            }
            resultHolder = null;
            if(this.isActive()) {
                goBack();
            }
            return;
        }

        if (fc == null) {
            callback.onTransferDone("", targetName, TRANSFER_FAILED);
            return;
        }
        String targetName = fc.getName();
        String targetLocation = fc.getURL();

        String message;
        Object syn = new Object();
        this.showProgressDialog(context, new StringBuffer().append(Strings.get("Downloading")).append("\n").append(this.targetName).toString(), syn);

        int progress = 0;
        OutputStream fos = null;
        try {
            fos = fc.openOutputStream();
        } catch (Exception e) {}
        if (fos == null) {
            callback.onTransferDone(targetLocation, targetName, TRANSFER_FAILED);
            try  { if (fc != null) fc.close(); } catch (Exception e) {}
            return;
        }

        System.gc();
        final int fileSize = this.transferSize;
        // Buffer size is a tenth of free memory, capped at 100,000 bytes. Example: 2,000,000 free
        // gives 100,000, and 500,000 free gives 50,000.
        int bufSize = (int)(MORANGE.device.freeMemory / 10);
        final String ALLOCATION_FAILED = "Memory not enough.";
        if (bufSize == 0) {
            context.showAlert(Strings.get(ALLOCATION_FAILED), 1);
            callback.onTransferDone(targetLocation, targetName, NO_MEMORY);
            try  { if (fos != null) fos.close(); } catch (Exception e) {}
            try  { if (fc  != null) fc.close();  } catch (Exception e) {}
            return;
        }
        bufSize = (bufSize > 100000)? 100000: bufSize;
        byte[] buf;
        // extra[0] starts as the expected size, is passed to readChunk on every call, and serves
        // as the total for both the percent and the completion check.
        final int[] extra = new int[] { fileSize };
        // The loop stops on a null or empty chunk, on user cancel, or on a write error.
        while ((buf = callback.readChunk(progress, bufSize, syn, extra)) != null) {
            if(context.cancelled) { break; }
            if(null == buf || buf.length == 0) { break; }
            try {
                fos.write(buf, 0, buf.length);
            } catch (Exception e) {
                MORANGE.log("dl: " + e);
                break;
            }
            progress += buf.length;
            // Example: 250,000 of 1,000,000 bytes sets progress to 25.
            context.progressDialog.progress = 100*progress/extra[0];
        }
        // Success requires exactly the expected byte count; a short transfer is reported as
        // cancelled or failed depending on the flag.
        if (progress == extra[0]) {
            context.hideLoading();
            message = new StringBuffer().append(Strings.get("File saved at:"))
               .append("\n")
               .append(fc.getPath()).toString();
            callback.onTransferDone(targetLocation, targetName, TRANSFER_OK);
        } else {
            context.hideLoading();
            message = Strings.get(context.cancelled ? "Cancelled by user.": "Saving failed.");
            callback.onTransferDone(targetLocation, targetName, context.cancelled ? TRANSFER_CANCELED : TRANSFER_FAILED);
        }
        
        try  { if (fos != null) fos.close(); } catch (Exception e) {}
        try  { if (fc  != null) fc.close();  } catch (Exception e) {}
        
        IoUtil.showMessage(context, message, true);
        if(this.isActive()) {
            goBack();
        }
    }

    /**
     * Reads the local file named by uploadUrl and passes it chunk by chunk to callback.sendChunk,
     * starting after uploadOffset bytes.
     */
    private void uploadFile() {
        BaseScreen context = app.mainScreen;
        FileConnection fc;
        if ((fc = openConnection(uploadUrl, Connector.READ)) == null) {
            callback.onTransferDone("", "", TRANSFER_FAILED);
            return;
        }
        String targetName = fc.getName();
        String targetLocation = fc.getURL();

        String message;
        Object syn = new Object();
        this.showProgressDialog(context, Strings.get("Uploading"), syn);
        
        DataInputStream fis = null;
        try {
            fis = fc.openDataInputStream();
        } catch (Exception e) {}
        if (fis == null) {
            showPermissionError(context);
            callback.onTransferDone(targetLocation, targetName, TRANSFER_FAILED);
            try { if (fc != null) fc.close(); } catch (Exception e) {}
            return;
        }
        
        int progress = this.uploadOffset;
        String fileName = null;
        long ftime = 0, fileSize = 0;
        // sizeRead is set only when the name, time and size were read and the resume skip
        // succeeded; otherwise the loop never runs and the upload is reported as failed.
        boolean sizeRead = false;

        try {
            fileName = fc.getName();
            ftime = fc.lastModified();
            fileSize = fc.fileSize();
            fis.skipBytes(progress);
            sizeRead = true;
        } catch (Exception e) {
            MORANGE.log("up1: " + e);
        }

        Hasher secrets = new Hasher();
        // Digest of the key, URL, size and modification time, computed once and sent with every
        // chunk.
        String sig = secrets.digest(uploadKey + uploadUrl + fileSize + ftime);

        context.setProgressText(new StringBuffer().append(Strings.get("Uploading"))
           .append("\n")
           .append(fileName).toString());

        System.gc();
        int bufSize = (int)(MORANGE.device.freeMemory / 10);
        final String ALLOCATION_FAILED = "Memory not enough.";
        if (bufSize == 0) {
            context.showAlert(Strings.get(ALLOCATION_FAILED), 1);
            callback.onTransferDone(targetLocation, targetName, NO_MEMORY);
            try  { if (fis != null) fis.close(); } catch (Exception e) {}
            try  { if (fc  != null) fc.close();  } catch (Exception e) {}
            return;
        }
        bufSize = (bufSize > 100000)? 100000: bufSize;
        // The buffer never exceeds the file size. Example: a 30,000-byte file with 100,000 allowed
        // gets a 30,000-byte buffer.
        bufSize = (bufSize > fileSize)? (int)fileSize: bufSize;
        byte[] buf;
        if ((buf = IoUtil.allocate(bufSize)) == null) {
            context.showAlert(Strings.get(ALLOCATION_FAILED), 1);
            callback.onTransferDone(targetLocation, targetName, NO_MEMORY);
            try  { if (fis != null) fis.close(); } catch (Exception e) {}
            try  { if (fc  != null) fc.close();  } catch (Exception e) {}
            return;
        }
        
        byte nextStep;
        int bytesRemain = (int) fileSize - progress;
        while (sizeRead && !context.cancelled && bytesRemain > 0) {
            // The last chunk gets a buffer of exactly the remaining size so that readFully neither
            // blocks nor overreads. Example: 250,000 bytes in 100,000 chunks ends with a
            // 50,000-byte buffer.
            if(bytesRemain < buf.length) {
                System.gc();
                buf = IoUtil.allocate(bytesRemain);
            }
            try {
                fis.readFully(buf);
            } catch (Exception e) {
                MORANGE.log("up2: " + e);
                break;
            }
            nextStep = callback.sendChunk(uploadKey, sig, fileName, (int) fileSize, progress, buf, syn);

            // Any nonzero answer from the callback stops the upload, and it counts as failed
            // unless every byte was already sent.
            if(nextStep != 0) {
                break;
            }
            progress += buf.length;
            bytesRemain -= buf.length;
            // The long arithmetic keeps 100 times progress from overflowing an int on large files.
            context.progressDialog.progress = (int)(100L*progress/fileSize);
        }
        if (sizeRead && progress == fileSize) {
            context.hideLoading();
            message = Strings.get("File uploaded.");
            callback.onTransferDone(targetLocation, targetName, TRANSFER_OK);
        } else {
            context.hideLoading();
            message = Strings.get(context.cancelled ? "Cancelled by user.": "Uploading failed.");
            callback.onTransferDone(targetLocation, targetName, context.cancelled? TRANSFER_CANCELED : TRANSFER_FAILED);
        }

        try  { if (fis != null) fis.close(); } catch (Exception e) {}
        try  { if (fc  != null) fc.close();  } catch (Exception e) {}
        
        IoUtil.showMessage(context, message, true);
        if(this.isActive()) {
            goBack();
        }
    }

    /**
     * Only download and upload run here; the pick operations finish through onCommand.
     */
    public final void run() {
        if (operation == DOWNLOAD) {
            downloadFile();
        } else if (operation == UPLOAD) {
            uploadFile();
        }
    }
    
    public final void addMenuItems(Vector itemList) {
        BaseItem item = getFocusedItem();
        if (item != null && item.getData() instanceof FileItem &&
            ((FileItem)item.getData()).isDirectory()) {
            // Open is offered only when the focused row is a directory.
            addMenuCommand(itemList, openCommand);
        }
        addMenuCommand(itemList, refreshCommand);
        addMenuCommand(itemList, exitCommand);
    }
    
    public final boolean onCommand(Command eventCommand, Displayable displayable) {
        if (eventCommand == okCommand) {
            new Thread(this).start();
        } else if (eventCommand == refreshCommand) {
            // Refresh repeats the media scan in media mode and otherwise relists the current
            // directory.
            if(mode != 0) {
                loadFileListInBackground(mode);
            } else {
                navigateInBackground(currentPath);
            }
        } else if (eventCommand == openCommand) {
            onClick(super.getFocusedItem());
        } else if (eventCommand == openFileCommand) {
            String filePath = (String)openFileCommand.payload;
            try {
                PlatformHelper.openFile(filePath);
            } catch (Exception e) {
                MORANGE.log("FCMI.PCO: " + filePath + " " + e);
            }
        } else if (eventCommand == useFileCommand) {
            // Leaves the screen first, then hands the chosen item to the callback that matches the
            // pick operation.
            goBack();
            FileItem theItem = (FileItem)useFileCommand.payload;
            useFileCommand.payload = null;
            if (operation == PICK_FILE) {
                callback.onFilePicked(theItem);
            } else {
                callback.onFilePreviewPicked(theItem);
            }
        } else if (eventCommand == backCommand) {
            useFileCommand.payload = null;
            app.mainScreen.goBack();
        } else if (eventCommand == mediaTypeImage) {
            // Each media choice stores its bit in mode so refresh repeats the same scan.
            loadFileListInBackground(mode = 1);
        } else if (eventCommand == mediaTypeAudio) {
            loadFileListInBackground(mode = 4);
        } else if (eventCommand == mediaTypeVideo) {
            loadFileListInBackground(mode = 2);
        } else if (eventCommand == mediaTypeAny) {
            mode = 0;
            navigateInBackground(currentPath);
        } else if (eventCommand == cancelCommand) {
            goBack();
        } else return false;
        return true;
    }

    public final boolean allowsSelection() {
        return true;
    }

    public final boolean allowsMultiple() {
        return true;
    }

    public final boolean allowsFiltering() {
        return true;
    }

    /**
     * Shows only file rows whose name contains filter; rows without a FileItem, such as buttons
     * and the parent row, are left as they are. Locking items keeps a background reload from
     * changing the list during the pass.
     */
    public final void filterList(String filter) {
        setRefreshEnabled(false);
        synchronized (items) {
            for (int i = 0; i < items.size(); i ++) {
                BaseItem item = (BaseItem)items.elementAt(i);
                Object itemObject = item.getData();
                if (itemObject == null || !(itemObject instanceof FileItem)) {
                    continue;
                }

                if (StringUtil.isEmpty(filter)) {
                    item.setVisible(true, false);
                    continue;
                }

                item.setVisible(StringUtil.indexOf((((FileItem)itemObject).name), filter, 0) >= 0, false);
            }
        }
        setRefreshEnabled(true);
    }
}
