package org.rendabex.bo2android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Location, selection and enumeration of imported GPU drivers.
 *
 * The selection is a single file (vulkan_driver.cfg) holding the selected id.
 *
 * The id is DATA, not a file name: it is validated again here (path traversal)
 * because it reaches a filesystem path.
 */
public final class T6DriverStore
{
    /** Selection meaning "do not override the driver Android loads". */
    public static final String SYSTEM = "system";

    private final File filesDir;

    public T6DriverStore(File filesDir)
    {
        this.filesDir = filesDir;
    }

    public File driversDir()
    {
        return new File(filesDir, "vulkan_drivers");
    }

    /** The selected id, or SYSTEM when nothing valid is selected. A selection
     *  pointing at a driver that no longer exists falls back to SYSTEM. */
    public String selected()
    {
        // A selection file over 128 bytes reads as "" and is treated as SYSTEM.
        String id = read(new File(filesDir, "vulkan_driver.cfg"), 128).trim();
        if (id.isEmpty() || SYSTEM.equals(id))
        {
            return SYSTEM;
        }
        // find re-validates the id, so a tampered file cannot name a path outside driversDir.
        return find(id) == null ? SYSTEM : id;
    }

    /** Persist the selection (written to a temp file, then atomically moved
     *  into place so it is never seen half-written). */
    public boolean select(String id)
    {
        // SYSTEM needs no driver directory. Any other id must resolve to a loadable driver before
        // it is persisted.
        if (!SYSTEM.equals(id) && find(id) == null)
        {
            return false;
        }
        File dst = new File(filesDir, "vulkan_driver.cfg");
        File tmp = new File(filesDir, "vulkan_driver.cfg.tmp");
        try (FileOutputStream os = new FileOutputStream(tmp))
        {
            os.write((id + "\n").getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            return false;
        }
        try
        {
            // ATOMIC_MOVE makes a reader see either the old or the new id, never a partial line.
            // If the move fails, the temp file is left behind and the old selection stays.
            Files.move(tmp.toPath(), dst.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /** Drivers currently present, sorted by directory. Entries that fail
     *  metadata validation are skipped (a broken directory must not hide the
     *  good drivers next to it). */
    public List<Entry> list()
    {
        List<Entry> out = new ArrayList<>();
        File[] dirs = driversDir().listFiles();
        if (dirs == null)
        {
            return out;
        }
        // File order is by path name, so the list order is stable between calls.
        Arrays.sort(dirs);
        for (File dir : dirs)
        {
            // Dot-directories are skipped here for the same reason find rejects ids starting with
            // '.'.
            if (!dir.isDirectory() || dir.getName().startsWith("."))
            {
                continue;
            }
            Entry entry = load(dir);
            if (entry != null)
            {
                out.add(entry);
            }
        }
        return out;
    }

    /** One driver, or null when the id fails validation or metadata is missing. */
    public Entry find(String id)
    {
        // The allowed characters exclude '/', and the leading-dot check rules out "." and "..".
        // Together these keep the id a single child of driversDir.
        if (id == null || !id.matches("[A-Za-z0-9._-]{1,64}") || id.startsWith("."))
        {
            return null;
        }
        File dir = new File(driversDir(), id);
        return dir.isDirectory() ? load(dir) : null;
    }

    /**
     * Remove an imported driver.
     *
     * If the selection points at this driver it falls back to SYSTEM.
     *
     * Returns false when the id is invalid or no such driver is present.
     */
    public boolean remove(String id)
    {
        if (find(id) == null)
        {
            return false;
        }
        // The same id as the selection => fall back before deleting, so the
        // config never names a driver that is gone.
        if (id.equals(read(new File(filesDir, "vulkan_driver.cfg"), 128).trim()))
        {
            select(SYSTEM);
        }
        T6DriverPackage.deleteTree(new File(driversDir(), id));
        return true;
    }

    /** The key=value status file of the last import attempt. */
    public Map<String, String> lastStatus()
    {
        Map<String, String> map = new LinkedHashMap<>();
        // Lines are split at the first '='. A repeated key keeps its last value, and an oversized
        // file yields an empty map.
        String text = read(new File(filesDir, "vulkan_driver_status.txt"), 8192);
        for (String line : text.split("\n"))
        {
            int eq = line.indexOf('=');
            if (eq > 0)
            {
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return map;
    }

    private Entry load(File dir)
    {
        // meta.json is capped at 16 KiB. A missing, empty or larger file drops the entry.
        String metaText = read(new File(dir, "meta.json"), T6DriverPackage.MAX_META_BYTES);
        if (metaText.isEmpty())
        {
            return null;
        }
        T6DriverPackage.Meta meta = T6DriverPackage.parseMeta(metaText);
        // The library name comes from the metadata, so it is validated before it is used as a path
        // under dir.
        if (!T6DriverPackage.safeLibraryName(meta.libraryName)
            || !new File(dir, meta.libraryName).isFile())
        {
            return null;
        }
        // import.json is optional. When it is missing, read returns "" and the digest comes from
        // parsing empty text.
        String importText = read(new File(dir, "import.json"), 4 * 1024);
        return new Entry(dir.getName(), meta,
            T6DriverPackage.stringField(importText, "librarySha256"));
    }

    /** Whole file as UTF-8, or "" when missing, larger than limit or unreadable. */
    private static String read(File f, long limit)
    {
        // The size check happens before allocating, so the limit also bounds memory.
        if (!f.isFile() || f.length() > limit)
        {
            return "";
        }
        try (InputStream is = new FileInputStream(f))
        {
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            // read may return fewer bytes than asked for, so it is looped until the buffer is full
            // or EOF. A file that shrank returns only what was read.
            while (off < data.length)
            {
                int n = is.read(data, off, data.length - off);
                if (n < 0)
                {
                    break;
                }
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        }
        catch (IOException ex)
        {
            return "";
        }
    }

    /** An imported driver: its id, metadata and library digest. */
    public static final class Entry
    {
        public final String id;
        public final T6DriverPackage.Meta meta;
        public final String librarySha256;

        Entry(String id, T6DriverPackage.Meta meta, String librarySha256)
        {
            this.id = id;
            this.meta = meta;
            this.librarySha256 = librarySha256;
        }
    }
}
