/*
 * Inspects the chosen game folder and wraps the outcome in a Snapshot holding the evaluation
 * result, the raw filesystem path, whether that path is directly readable and whether the tree
 * permission is gone. inspect lists the folder through T6TreeAccess, directly on the filesystem
 * when the raw path is readable and otherwise by document IDs through the document tree. Both
 * routes gather top-level names and the names inside zone and zone/all for T6GameData.evaluate.
 * Failures become FAIL results through fail, and describe turns a Snapshot into user-facing text.
 */
package org.rendabex.bo2android;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class T6FolderReader {

    static final String ZONE_ALL = "all";

    private T6FolderReader() {
    }

    /**
     * Snapshot used when no folder is chosen: no path, not readable and permission not flagged as
     * missing.
     */
    static Snapshot none() {
        return new Snapshot(fail("Nenhuma pasta do jogo foi selecionada."), null, false, false);
    }

    /**
     * Checks run in order: no config or folder, then an unparseable tree URI that falls back to
     * the stored raw path, then a revoked permission that returns with permissionMissing set
     * before any listing.
     */
    static Snapshot inspect(Context context, T6Config config) {
        if (config == null || !config.hasFolder()) return none();

        Uri tree = T6TreeAccess.parse(config.gameDirUri);
        if (tree == null) {
            String raw = config.gameDirPath;
            if (T6TreeAccess.isReadable(raw))
                return new Snapshot(evaluateFromRaw(raw, config.mode), raw, true, false);
            return new Snapshot(fail("A pasta selecionada não está acessível."), raw, false, false);
        }
        if (!T6TreeAccess.hasPersistedReadPermission(context, tree)) {
            return new Snapshot(fail(context.getString(R.string.folder_permission_revoked)),
                    null, false, true);
        }

        String raw = T6TreeAccess.rawPathFor(context, tree);
        // This flag picks the listing route and is also reported in the Snapshot so describe can
        // warn about it.
        boolean rawUsable = T6TreeAccess.isReadable(raw);
        boolean readable = true;
        List<String> directoryNames = new ArrayList<>();
        List<String> zoneNames = new ArrayList<>();

        if (rawUsable) {
            Map<String, String> top = T6TreeAccess.listRawDirectory(raw);
            // An unreadable top level is not returned early: it is evaluated with readable false
            // and empty name lists.
            if (top == null) readable = false;
            if (top != null) {
                directoryNames.addAll(top.keySet());
                String zone = findEntryName(top, "zone");
                if (zone != null) {
                    Map<String, String> zones = T6TreeAccess.listRawDirectory(raw + "/" + zone);
                    if (zones != null) {
                        zoneNames.addAll(zones.keySet());
                        // Names from zone and zone/all end up in one flat list with no record of
                        // which folder they came from.
                        addRawZoneAll(raw + "/" + zone, zones, zoneNames);
                    }
                }
            }
        } else {
            String rootId;
            try {
                rootId = DocumentsContract.getTreeDocumentId(tree);
            } catch (RuntimeException e) {
                return new Snapshot(fail("A pasta selecionada não está acessível."), raw, false, false);
            }
            Map<String, String> top = T6TreeAccess.listTreeDirectory(context, tree, rootId);
            if (top == null) readable = false;
            if (top != null) {
                directoryNames.addAll(top.keySet());
                // The tree route finds child folders by document ID, because directories in this
                // route are listed by ID rather than by path.
                String zoneDocId = T6TreeAccess.findDocumentId(top, "zone");
                if (zoneDocId != null) {
                    Map<String, String> zones = T6TreeAccess.listTreeDirectory(context, tree, zoneDocId);
                    if (zones != null) {
                        zoneNames.addAll(zones.keySet());
                        String allDocId = T6TreeAccess.findDocumentId(zones, ZONE_ALL);
                        if (allDocId != null) {
                            Map<String, String> all = T6TreeAccess.listTreeDirectory(context, tree, allDocId);
                            if (all != null) zoneNames.addAll(all.keySet());
                        }
                    }
                }
            }
        }

        T6GameData.Result result = T6GameData.evaluate(
                readable, directoryNames, zoneNames, config.mode);
        // raw is kept even when unusable so describe can name the path in its message.
        return new Snapshot(result, raw, rawUsable, false);
    }

    /**
     * Starts from the result detail and, when the raw path is not readable, adds a line naming
     * that path, or a string resource when no path is known; a null snapshot gives an empty
     * string.
     */
    static String describe(Context context, Snapshot snapshot) {
        if (snapshot == null) return "";
        StringBuilder sb = new StringBuilder(snapshot.result.detail);
        if (!snapshot.rawReadable) {
            sb.append('\n');
            if (snapshot.rawPath != null && !snapshot.rawPath.isEmpty()) {
                sb.append("O caminho ").append(snapshot.rawPath)
                        .append(" não está legível para o aplicativo: o motor não consegue abrir os ")
                        .append("arquivos ainda. Use \"Conceder acesso a arquivos\".");
            } else {
                sb.append(context.getString(R.string.folder_no_raw_path));
            }
        }
        return sb.toString();
    }

    /**
     * Used when only a stored raw path exists; it collects names like inspect's raw route but
     * returns a failure when the top level cannot be listed.
     */
    private static T6GameData.Result evaluateFromRaw(String raw, String mode) {
        Map<String, String> top = T6TreeAccess.listRawDirectory(raw);
        if (top == null) return fail("A pasta selecionada não está acessível.");
        List<String> zoneNames = new ArrayList<>();
        String zone = findEntryName(top, "zone");
        if (zone != null) {
            Map<String, String> zones = T6TreeAccess.listRawDirectory(raw + "/" + zone);
            if (zones != null) {
                zoneNames.addAll(zones.keySet());
                addRawZoneAll(raw + "/" + zone, zones, zoneNames);
            }
        }
        return T6GameData.evaluate(true, new ArrayList<>(top.keySet()), zoneNames, mode);
    }

    /**
     * Adds the entries of zone/all to out and does nothing when that folder is missing or cannot
     * be listed.
     */
    private static void addRawZoneAll(String zonePath, Map<String, String> zones,
                                      List<String> out) {
        String all = findEntryName(zones, ZONE_ALL);
        if (all == null) return;
        Map<String, String> allEntries = T6TreeAccess.listRawDirectory(zonePath + "/" + all);
        if (allEntries != null) out.addAll(allEntries.keySet());
    }

    private static T6GameData.Result fail(String detail) {
        return new T6GameData.Result(T6GameData.Level.FAIL, detail,
                new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Returns the entry's actual spelling so it can be joined into a path; with several case
     * variants, the first in the map's iteration order wins.
     */
    private static String findEntryName(Map<String, String> entries, String name) {
        for (String entry : entries.keySet()) {
            if (entry.equalsIgnoreCase(name)) return entry;
        }
        return null;
    }

    static final class Snapshot {
        final T6GameData.Result result;
        final String rawPath;
        final boolean rawReadable;
        final boolean permissionMissing;

        Snapshot(T6GameData.Result result, String rawPath, boolean rawReadable,
                 boolean permissionMissing) {
            this.result = result;
            this.rawPath = rawPath;
            this.rawReadable = rawReadable;
            this.permissionMissing = permissionMissing;
        }
    }
}
