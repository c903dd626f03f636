package org.rendabex.bo2android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.util.List;

/** Tree-URI storage helpers. Every method takes explicit arguments and touches
 *  no shared state. */
final class T6TreeAccess {
    private T6TreeAccess() {}

    /** Persist read (and, if the picker granted it, write) access for a tree
     *  Uri. */
    static boolean takePersistableReadPermission(Context context, Uri uri, int resultFlags) {
        // Write is kept only when the picker result carried it. Asking to persist a flag that was
        // never granted makes the call throw.
        final int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | (resultFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            context.getContentResolver().takePersistableUriPermission(uri, flags);
            return true;
        } catch (SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /** The flag mask actually persisted by takePersistableReadPermission. */
    static int persistFlags(int resultFlags) {
        // Must build the same mask as takePersistableReadPermission, or callers will compare
        // against flags that were never persisted.
        return Intent.FLAG_GRANT_READ_URI_PERMISSION
                | (resultFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /** Whether the user has granted persistable WRITE access for the tree Uri —
     *  i.e. whether takePersistableReadPermission actually kept the write flag. */
    static boolean hasPersistedWritePermission(Context context, Uri uri) {
        if (uri == null) return false;
        for (android.content.UriPermission permission
                : context.getContentResolver().getPersistedUriPermissions()) {
            // Exact Uri match only. A document Uri inside the tree does not count as the tree's
            // grant.
            if (permission.isWritePermission() && permission.getUri().equals(uri)) return true;
        }
        return false;
    }

    /**
     * True only for a persisted read grant on exactly this Uri. A null Uri gives false.
     */
    static boolean hasPersistedReadPermission(Context context, Uri uri) {
        if (uri == null) return false;
        List<android.content.UriPermission> persisted =
                context.getContentResolver().getPersistedUriPermissions();
        for (android.content.UriPermission permission : persisted) {
            if (permission.isReadPermission() && permission.getUri().equals(uri)) return true;
        }
        return false;
    }

    /**
     * Null, empty, unparsable or non-tree strings all yield null, so callers can treat null as "no
     * saved folder".
     */
    static Uri parse(String saved) {
        if (saved == null || saved.isEmpty()) return null;
        try {
            Uri uri = Uri.parse(saved);
            return DocumentsContract.isTreeUri(uri) ? uri : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Resolve a tree Uri to a raw filesystem path, or null when the folder is
     *  not reachable through a plain path.
     *
     *  Accepted:
     *  - "raw:/..." document ids;
     *  - the primary shared-storage volume;
     *  - other volumes (SD cards) via StorageManager.getStorageVolumes()
     *    (API 30+), falling back to the /storage/<uuid> layout;
     *  - the "home" volume, mapped to the Documents folder of shared storage. */
    static String rawPathFor(Context context, Uri tree) {
        if (tree == null) return null;
        final String documentId;
        try {
            // Throws for a Uri that is not a tree Uri. That case is reported as unreachable.
            documentId = DocumentsContract.getTreeDocumentId(tree);
        } catch (RuntimeException ignored) {
            return null;
        }
        final String externalRoot = android.os.Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        return rawPathForDocumentId(documentId, externalRoot, mountedVolumes(context));
    }

    private static java.util.Map<String, String> mountedVolumes(Context context) {
        java.util.Map<String, String> volumes = new java.util.LinkedHashMap<>();
        // Below API 30 the map stays empty, so non-primary volumes rely only on the /storage/<id>
        // fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return volumes;
        try {
            StorageManager storageManager = context.getSystemService(StorageManager.class);
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File directory = volume.getDirectory();
                // Volumes without a UUID are skipped; shared storage is reached through the
                // "primary" id instead.
                if (volume.getUuid() != null && directory != null) {
                    volumes.put(volume.getUuid(), directory.getAbsolutePath());
                }
            }
        } catch (RuntimeException error) {
            // Volumes added before the failure stay in the map.
            Log.w("t6android", "folder: storage volumes unavailable: " + error.getMessage());
        }
        return volumes;
    }

    /** Pure mapping used by rawPathFor: returns the filesystem path for a tree
     *  document id, or null when the folder is not reachable through a plain
     *  path. */
    static String rawPathForDocumentId(String documentId, String externalRoot,
            java.util.Map<String, String> volumes) {
        if (documentId == null || documentId.isEmpty()) return null;
        // "raw:/storage/emulated/0/T6" gives "/storage/emulated/0/T6". A relative raw path gives
        // null.
        if (documentId.startsWith("raw:")) {
            String path = documentId.substring("raw:".length());
            return path.startsWith("/") ? path : null;
        }
        int colon = documentId.indexOf(':');
        // No colon, or an empty volume name such as ":T6", gives null.
        if (colon <= 0) return null;
        String volume = documentId.substring(0, colon);
        // Empty for the root of a volume, e.g. "primary:".
        String relative = documentId.substring(colon + 1);
        String root;
        if ("primary".equals(volume)) {
            root = externalRoot;
        } else if ("home".equals(volume)) {
            // The "home" volume maps to the Documents folder of shared storage,
            // so "home:T6" is really <external root>/Documents/T6.
            root = externalRoot + "/Documents";
        } else {
            String exact = null;
            // Volume ids match case-insensitively. There is no break, so the last matching entry
            // wins.
            for (java.util.Map.Entry<String, String> entry : volumes.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(volume)) exact = entry.getValue();
            }
            root = exact;
            if (root == null) {
                // No StorageVolume reported this id: fall back to /storage/<id>
                // for UUID-shaped ids.
                if (!volume.matches("[0-9A-Za-z_-]+")) return null;
                root = "/storage/" + volume;
            }
        }
        // Reached when the caller passed a null externalRoot.
        if (root == null) return null;
        // "primary:Games/T6" with root "/storage/emulated/0" gives "/storage/emulated/0/Games/T6";
        // "primary:" gives the root alone.
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    /** Whether a resolved folder is a readable directory. */
    static boolean isReadable(String path) {
        if (path == null || path.isEmpty()) return false;
        File directory = new File(path);
        return directory.isDirectory() && directory.canRead();
    }

    /** API 30+ all-files access grant; always true before API 30. */
    static boolean hasAllFilesAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        try {
            return android.os.Environment.isExternalStorageManager();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Direct listing of a raw folder path; null when it cannot be read. */
    static java.util.Map<String, String> listRawDirectory(String path) {
        File directory = new File(path);
        // Null when the path is not a directory or cannot be read. An empty folder gives an empty
        // map.
        String[] names = directory.list();
        if (names == null) return null;
        java.util.Map<String, String> entries = new java.util.LinkedHashMap<>();
        // Names map to themselves so the result has the same shape as listTreeDirectory and works
        // with findDocumentId.
        for (String name : names) entries.put(name, name);
        return entries;
    }

    /** Names to document ids for a folder's direct children; null when it
     *  cannot be listed. */
    static java.util.Map<String, String> listTreeDirectory(Context context, Uri tree,
            String parentDocumentId) {
        java.util.Map<String, String> entries = new java.util.LinkedHashMap<>();
        ContentResolver resolver = context.getContentResolver();
        final Uri children;
        try {
            children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocumentId);
        } catch (RuntimeException ignored) {
            return null;
        }
        String[] projection = { DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_DOCUMENT_ID };
        try (android.database.Cursor cursor = resolver.query(children, projection, null, null, null)) {
            // Null means "could not list", unlike an empty map, which means an empty folder.
            if (cursor == null) return null;
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String id = cursor.getString(1);
                // Rows missing a name or id are skipped. A repeated name keeps the id of its later
                // row.
                if (name != null && id != null) entries.put(name, id);
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        return entries;
    }

    /** Case-insensitive child lookup. */
    static String findDocumentId(java.util.Map<String, String> entries, String name) {
        if (entries == null || name == null) return null;
        // Returns the first case-insensitive match in iteration order, which is provider or
        // listing order.
        for (java.util.Map.Entry<String, String> entry : entries.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
        }
        return null;
    }

    /** Readable folder name from the path tail of the tree document id. The
     *  Uri-segment fallback covers providers whose document id has no usable
     *  tail. */
    static String displayNameFor(Uri uri) {
        if (uri == null) return "";
        try {
            String documentId = DocumentsContract.getTreeDocumentId(uri);
            int colon = documentId.indexOf(':');
            // "primary:Games/T6" gives "Games/T6". An id without a colon is used whole.
            String tail = colon >= 0 ? documentId.substring(colon + 1) : documentId;
            if (!tail.isEmpty()) return tail;
        } catch (RuntimeException ignored) {
        }
        String segment = uri.getLastPathSegment();
        // Colons become slashes before decoding. With no path segment the full Uri string is
        // shown.
        return segment != null ? Uri.decode(segment.replace(':', '/')) : uri.toString();
    }

    static String lower(String value) {
        // Locale.ROOT keeps case folding independent of the device language, such as Turkish
        // dotted and dotless i.
        return value == null ? "" : value.toLowerCase(java.util.Locale.ROOT);
    }
}
