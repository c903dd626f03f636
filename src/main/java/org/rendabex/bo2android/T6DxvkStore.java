/*
 * Manages installable DXVK library sets under the app's files directory. importZip checks a user
 * ZIP, extracts the two .so files into a hidden staging directory, verifies them, writes an
 * import.json record and renames the staging directory into dxvk_versions/<id>. ensureBundled and
 * ensureUpstream3 do the same from APK assets into fixed slots, and skip the copy when the file
 * sizes and the recorded apkStamp still match. select and selected persist the active id in
 * dxvk_version.cfg and fall back to "builtin" when that id no longer loads; list, find and load
 * rebuild Entry objects from the directories on disk. Callers set the stamp with withApkStamp
 * before the ensure calls, because the stamp is both written into the record and compared against
 * it.
 */
package org.rendabex.bo2android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Versões instaláveis do DXVK (camada Direct3D 11 → Vulkan): bibliotecas
 * ELF Android importadas de um ZIP ou copiadas dos assets do próprio APK.
 *
 * Layout (dentro de filesDir):
 *   dxvk_versions/&lt;id&gt;/libdxvk_dxgi.so + libdxvk_d3d11.so + import.json
 *   dxvk_version.cfg   id da ativa, ou "builtin"
 *   dxvk_status.txt    status do último uso (chave=valor por linha)
 *
 * Segurança: o ZIP é uma fronteira de dados. Entradas com nome inseguro,
 * duplicadas ou mais de 64 entradas são recusadas por inteiro. As duas .so
 * são conferidas (não PE, ELF válido, símbolos exportados esperados) antes
 * de entrarem no store.
 */
public final class T6DxvkStore {

    /**
     * Sentinel id that has no directory in the store; select accepts it without a lookup, and
     * label maps it to BUILTIN_VERSION.
     */
    public static final String BUILTIN = "builtin";
    public static final String UPSTREAM3_ID = "dxvk-3.1.1";
    public static final String UPSTREAM3_VERSION = "3.1.1";
    public static final String BUNDLED_ID = "dxvk-1.9.2-legacy";
    public static final String BUILTIN_VERSION = "2.6.0";
    public static final String BUNDLED_VERSION = "1.9.2";

    /** IDs auto-provisionados a partir de assets/ do próprio APK (sem ZIP).
     * Ficam FORA de list() e não são removíveis; são recopiados quando o
     * apkStamp muda. */
    static boolean isApkSet(String id) {
        // The constants are on the left, so a null id returns false instead of throwing.
        return BUNDLED_ID.equals(id) || UPSTREAM3_ID.equals(id);
    }

    public static final String D3D11 = "libdxvk_d3d11.so";
    public static final String DXGI = "libdxvk_dxgi.so";

    /**
     * Counts every entry in the central directory, directories included, because importZip
     * increments before it skips them.
     */
    static final int MAX_ENTRIES = 64;
    /** Teto por .so. */
    static final long MAX_LIBRARY_BYTES = 128L * 1024L * 1024L;
    /** Teto do ZIP inteiro. */
    static final long MAX_ZIP_BYTES = 64L * 1024L * 1024L;
    /** Pastas de assets do APK com cada versão embutida. */
    static final String BUNDLED_ASSETS = "dxvk/legacy-1.9.2/";
    /**
     * Both asset folders end in '/' because file names are appended by plain concatenation.
     */
    static final String UPSTREAM3_ASSETS = "dxvk/upstream-3.1.1/";

    /**
     * Captures the number after "DXVK", with an optional "v" and an optional suffix: "DXVK v2.3.1"
     * gives "2.3.1", "DXVK 1.9" gives "1.9", and "DXVK v2.3.1-async" gives "2.3.1-async". The
     * restricted character set keeps quotes out of the JSON record.
     */
    private static final Pattern VERSION =
            Pattern.compile("DXVK v?([0-9]+\\.[0-9]+(?:\\.[0-9]+)?(?:[-+][A-Za-z0-9._-]{1,24})?)");

    /**
     * Zero until withApkStamp is called; ensureApkSet then skips the stamp comparison and records
     * 0.
     */
    private long apkStamp;
    private final File filesDir;

    public T6DxvkStore(File filesDir) {
        this.filesDir = filesDir;
    }

    /**
     * Returns this so the stamp can be set in the same expression that builds the store.
     */
    public T6DxvkStore withApkStamp(long stamp) {
        apkStamp = stamp;
        return this;
    }

    /** lastUpdateTime do APK instalado, ou 0 se indisponível. */
    public static long apkStamp(Context context) {
        try {
            // lastUpdateTime is in milliseconds and changes whenever the APK is reinstalled or
            // updated, which triggers the asset recopy.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    public File versionsDir() {
        return new File(filesDir, "dxvk_versions");
    }

    /** Id ativo; "builtin" se nada válido foi escolhido. */
    public String selected() {
        // read returns "" for a missing file or one over 128 bytes, so both cases end as BUILTIN.
        String id = read(new File(filesDir, "dxvk_version.cfg"), 128).trim();
        if (id.isEmpty() || id.equals(BUILTIN)) return BUILTIN;
        // find requires both libraries and a readable import.json, so a deleted or half-written
        // version silently falls back to builtin. APK-provisioned ids pass here, because find does
        // not exclude them.
        return find(id) != null ? id : BUILTIN;
    }

    /** Torna ativa uma versão importada (ou volta ao builtin). A escrita é
     * atômica (temp + rename). true = persistido. */
    public boolean select(String id) {
        // Only builtin or an id that find can load is persisted, so the cfg never names an
        // unloadable directory at write time.
        if (!BUILTIN.equals(id) && find(id) == null) return false;
        File file = new File(filesDir, "dxvk_version.cfg");
        File tmp = new File(filesDir, "dxvk_version.cfg.tmp");
        // The temp file is written in full first; if that fails, the existing cfg is untouched.
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write((id + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        try {
            // ATOMIC_MOVE means readers see either the old or the new whole line. A file system
            // that cannot move atomically throws an IOException, and the method returns false.
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Versões importadas, em ordem de nome de diretório. Ignora diretórios
     * temporários (nome começa com '.'). */
    public List<Entry> list() {
        List<Entry> out = new ArrayList<Entry>();
        // listFiles returns null when dxvk_versions does not exist yet, which yields an empty
        // list.
        File[] dirs = versionsDir().listFiles();
        if (dirs == null) return out;
        // File ordering compares path names as text, so "dxvk-1.10-…" sorts before "dxvk-1.9-…".
        Arrays.sort(dirs);
        for (File d : dirs) {
            if (!d.isDirectory() || d.getName().startsWith(".")) continue;
            // Os slots auto-provisionados não entram na lista de importados.
            if (isApkSet(d.getName())) continue;
            // load returns null for directories missing a library or the record, so interrupted
            // installs never appear.
            Entry e = load(d);
            if (e != null) out.add(e);
        }
        return out;
    }

    /** Versão importada pelo id, ou null. */
    public Entry find(String id) {
        // A single component of [A-Za-z0-9._-] has no slash, and the leading-dot ban excludes ".",
        // "..", ".staging-*" and ".old-*", so the lookup stays directly inside versionsDir.
        if (id == null || !id.matches("[A-Za-z0-9._-]{1,64}") || id.startsWith(".")) return null;
        File d = new File(versionsDir(), id);
        return d.isDirectory() ? load(d) : null;
    }

    /** Remove uma versão; se era a ativa, volta ao builtin. */
    public boolean remove(String id) {
        // Os slots auto-provisionados NÃO são removíveis pelo usuário.
        if (isApkSet(id)) return false;
        if (find(id) == null) return false;
        // Compares the raw cfg text rather than selected(), and resets to builtin before deleting,
        // so the cfg does not keep naming the removed id.
        if (id.equals(read(new File(filesDir, "dxvk_version.cfg"), 128).trim())) select(BUILTIN);
        // The result of deleteTree is not checked; true is returned once the version was found.
        T6DriverPackage.deleteTree(new File(versionsDir(), id));
        return true;
    }

    /**
     * Fixed ids get fixed labels without touching disk; an unknown or unloadable id is returned
     * as-is.
     */
    public String label(String id) {
        if (BUILTIN.equals(id)) return "DXVK " + BUILTIN_VERSION;
        if (BUNDLED_ID.equals(id)) return "DXVK " + BUNDLED_VERSION;
        if (UPSTREAM3_ID.equals(id)) return "DXVK " + UPSTREAM3_VERSION;
        Entry e = find(id);
        return e == null ? id : e.label();
    }

    /** Campos chave=valor do dxvk_status.txt. */
    public Map<String, String> lastStatus() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // A status file over 8192 bytes reads as "" and gives an empty map.
        for (String line : read(new File(filesDir, "dxvk_status.txt"), 8192).split("\n")) {
            int eq = line.indexOf('=');
            // eq > 0 drops lines without '=' and lines with an empty key. A repeated key keeps its
            // first position in the LinkedHashMap but takes the last value.
            if (eq > 0) map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return map;
    }

    /**
     * Immutable view of one stored version, built by load from the directory name and the
     * import.json fields.
     */
    public static final class Entry {
        public final String id;
        public final String version;    // "2.3.1" ("" se não identificada)
        public final String sourceName; // nome do ZIP importado

        Entry(String id, String version, String sourceName) {
            this.id = id;
            this.version = version;
            this.sourceName = sourceName;
        }

        public String label() {
            // For example "DXVK 2.3.1 (dxvk-2.3.1-abcdef12)"; an unidentified version shows "?".
            return "DXVK " + (version.isEmpty() ? "?" : version) + " (" + id + ")";
        }
    }

    /**
     * Outcome of importZip: a failure carries a readable reason and empty id and version, while
     * success carries an empty reason.
     */
    public static final class Result {
        public final boolean ok;
        public final String reason;
        public final String id;
        public final String version;

        Result(boolean ok, String reason, String id, String version) {
            this.ok = ok;
            this.reason = reason;
            this.id = id;
            this.version = version;
        }

        static Result fail(String reason) {
            return new Result(false, reason, "", "");
        }
    }

    /**
     * Importa um ZIP com as .so do DXVK. Atômico: staging + rename; uma
     * versão já importada é preservada enquanto o novo pacote não for
     * inteiramente validado.
     */
    public Result importZip(File zipFile, String sourceName) {
        if (!zipFile.isFile()) return Result.fail("arquivo não encontrado");
        // Checked on the file length before any ZIP parsing, so oversized archives are never
        // opened.
        if (zipFile.length() > MAX_ZIP_BYTES) return Result.fail("ZIP maior que 64 MB");

        // ZipFile enumerates the central directory; local headers are checked separately by
        // duplicateLocalEntry below.
        try (ZipFile zip = new ZipFile(zipFile)) {
            Set<String> seen = new HashSet<String>();
            ZipEntry dxgi = null, d3d11 = null;
            boolean windowsDll = false;
            int count = 0;
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry entry = en.nextElement();
                // The counter increments before any other check, so the 65th entry aborts even if
                // it is a directory.
                if (++count > MAX_ENTRIES) return Result.fail("mais de " + MAX_ENTRIES + " entradas no ZIP");
                String name = entry.getName();
                // Any non-null reason from unsafeName rejects the whole archive, not just that
                // entry.
                String problem = T6DriverPackage.unsafeName(name);
                if (problem != null) return Result.fail("entrada recusada '" + name + "': " + problem);
                // Catches duplicate names in the central directory; a repeated name fails even if
                // it is a directory.
                if (!seen.add(name)) return Result.fail("entrada duplicada '" + name + "'");
                if (entry.isDirectory()) continue;
                // The base name is lowercased and taken at any folder depth, so
                // "Build/LIBDXVK_DXGI.SO" matches DXGI.
                String base = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                // This flag only changes the error message when the Android libraries are missing.
                if (base.equals("dxgi.dll") || base.equals("d3d11.dll")) windowsDll = true;
                if (base.equals(DXGI)) {
                    if (dxgi != null) return Result.fail("mais de um " + DXGI + " no ZIP");
                    dxgi = entry;
                } else if (base.equals(D3D11)) {
                    if (d3d11 != null) return Result.fail("mais de um " + D3D11 + " no ZIP");
                    d3d11 = entry;
                }
            }
            if (dxgi == null || d3d11 == null) {
                return Result.fail(windowsDll
                        ? "o ZIP traz DLLs do Windows (dxgi.dll/d3d11.dll, para Wine);"
                                + " este jogo carrega só bibliotecas Android ARM64 nativas"
                                + " (libdxvk_dxgi.so + libdxvk_d3d11.so)"
                        : "o ZIP precisa ter " + DXGI + " e " + D3D11);
            }
            // parent("x/y/libdxvk_dxgi.so") is "x/y" and a root entry gives "", so both libraries
            // must sit in exactly the same folder.
            if (!parent(dxgi.getName()).equals(parent(d3d11.getName()))) {
                return Result.fail(DXGI + " e " + D3D11 + " estão em pastas diferentes;"
                        + " precisam ser do mesmo build");
            }
            String duplicate = T6DriverPackage.duplicateLocalEntry(zipFile);
            if (duplicate != null) return Result.fail("entrada duplicada '" + duplicate + "'");
            // getSize is -1 when the archive does not record it, which passes here; copyHashed
            // still enforces the same cap while copying.
            if (dxgi.getSize() > MAX_LIBRARY_BYTES || d3d11.getSize() > MAX_LIBRARY_BYTES) {
                return Result.fail("biblioteca maior que " + (MAX_LIBRARY_BYTES / (1024 * 1024)) + " MB");
            }

            File dir = versionsDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return Result.fail("não foi possível criar " + dir);
            }
            // The ZIP hash names the staging directory and also suffixes the id, so re-importing
            // the same ZIP reuses both names.
            String zipSha = T6DriverPackage.sha256(zipFile);
            File staging = new File(dir, ".staging-" + zipSha.substring(0, 12));
            // Clears leftovers from an interrupted import of the same ZIP before recreating the
            // directory.
            T6DriverPackage.deleteTree(staging);
            if (!staging.mkdirs()) return Result.fail("não foi possível criar o diretório temporário");
            try {
                File outDxgi = new File(staging, DXGI);
                File outD3d11 = new File(staging, D3D11);
                String dxgiSha = T6DriverPackage.copyHashed(
                        zip.getInputStream(dxgi), outDxgi, MAX_LIBRARY_BYTES);
                String d3d11Sha = T6DriverPackage.copyHashed(
                        zip.getInputStream(d3d11), outD3d11, MAX_LIBRARY_BYTES);
                // Header and ELF checks run before the symbol scans, so a PE or truncated file
                // fails with its specific reason.
                for (File lib : new File[]{outDxgi, outD3d11}) {
                    String bad = libraryProblem(lib);
                    if (bad != null) {
                        T6DriverPackage.deleteTree(staging);
                        return Result.fail(lib.getName() + ": " + bad);
                    }
                }
                // contains matches the name anywhere in the raw bytes; it does not parse the ELF
                // symbol table.
                if (!contains(outDxgi, "CreateDXGIFactory1")) {
                    T6DriverPackage.deleteTree(staging);
                    return Result.fail(DXGI + " não exporta CreateDXGIFactory1");
                }
                if (!contains(outD3d11, "D3D11CreateDeviceAndSwapChain")) {
                    T6DriverPackage.deleteTree(staging);
                    return Result.fail(D3D11 + " não exporta D3D11CreateDeviceAndSwapChain");
                }
                // The version is read only from the d3d11 library, and is "" when no banner string
                // matches.
                String version = dxvkVersion(outD3d11);
                // For example, version "2.3.1" and a ZIP hash starting "abcdef12" give id
                // "dxvk-2.3.1-abcdef12".
                String id = setId(version, zipSha);
                // Only sourceName is escaped, because the id, version and hashes come from
                // restricted character sets.
                String record = "{\n"
                        + "  \"id\": \"" + id + "\",\n"
                        + "  \"version\": \"" + version + "\",\n"
                        + "  \"dxgiSha256\": \"" + dxgiSha + "\",\n"
                        + "  \"d3d11Sha256\": \"" + d3d11Sha + "\",\n"
                        + "  \"zipSha256\": \"" + zipSha + "\",\n"
                        + "  \"zipName\": \"" + escape(sourceName == null ? zipFile.getName() : sourceName) + "\",\n"
                        + "  \"importedAt\": " + System.currentTimeMillis() + "\n"
                        + "}\n";
                try (OutputStream out = new FileOutputStream(new File(staging, "import.json"))) {
                    out.write(record.getBytes(StandardCharsets.UTF_8));
                }
                File target = new File(dir, id);
                // The previous install is moved aside rather than deleted, so it can be restored
                // if the final rename fails.
                File displaced = new File(dir, ".old-" + id);
                // Removes a displaced copy left by an earlier interrupted run, so the rename
                // target is free.
                T6DriverPackage.deleteTree(displaced);
                if (target.exists() && !target.renameTo(displaced)) {
                    T6DriverPackage.deleteTree(staging);
                    return Result.fail("não foi possível substituir a versão anterior");
                }
                // The rename is the commit point: before it, the store is unchanged apart from the
                // moved-aside copy.
                if (!staging.renameTo(target)) {
                    // A versão anterior volta inteira; nunca fica meio instalada.
                    if (displaced.exists()) displaced.renameTo(target);
                    T6DriverPackage.deleteTree(staging);
                    return Result.fail("não foi possível instalar o DXVK");
                }
                // Runs only after the new version is in place; deleting the old copy earlier would
                // leave no rollback.
                T6DriverPackage.deleteTree(displaced);
                return new Result(true, "", id, version);
            } catch (IOException e) {
                T6DriverPackage.deleteTree(staging);
                return Result.fail("falha ao extrair: " + e.getMessage());
            }
        } catch (ZipException e) {
            // ZipException is a subclass of IOException, so it must be caught first to report
            // corruption separately.
            return Result.fail("ZIP corrompido ou inválido: " + e.getMessage());
        } catch (IOException e) {
            return Result.fail("falha ao ler o ZIP: " + e.getMessage());
        }
    }

    /**
     * Provisiona a versão embutida (assets/dxvk/legacy-1.9.2/) no store.
     * Recopia quando os tamanhos ou o apkStamp mudam. Retorna a razão em
     * caso de falha, ou null quando já está íntegra / acabou de ser instalada.
     */
    public String ensureBundled(AssetManager assets) {
        return ensureApkSet(assets, BUNDLED_ID, BUNDLED_VERSION, BUNDLED_ASSETS);
    }

    /** Provisiona a 3.1.1 oficial embutida em um slot independente. */
    public String ensureUpstream3(AssetManager assets) {
        return ensureApkSet(assets, UPSTREAM3_ID, UPSTREAM3_VERSION,
                UPSTREAM3_ASSETS);
    }

    /**
     * Has two phases: a cheap check that compares asset sizes and the recorded stamp with the
     * slot, then a full copy through staging when anything differs.
     */
    private String ensureApkSet(AssetManager assets, String id, String version,
                                String assetDir) {
        try {
            File target = new File(versionsDir(), id);
            boolean current = true;
            for (String name : new String[]{DXGI, D3D11}) {
                // openFd throws for compressed assets, which leaves size at -1 and forces a recopy
                // on every call.
                long size = -1;
                try (AssetFileDescriptor fd =
                             assets.openFd(assetDir + name)) {
                    size = fd.getLength();
                } catch (IOException ignored) {
                    // Tamanho desconhecido: a cópia abaixo decide.
                    size = -1;
                }
                File out = new File(target, name);
                // A missing file, an unknown asset size or a length mismatch in either library
                // marks the slot stale.
                if (!out.isFile() || size < 0 || out.length() != size) {
                    current = false;
                }
            }
            File meta = new File(target, "import.json");
            // Já instalada com os mesmos tamanhos e o mesmo apkStamp: nada a fazer.
            if (current && meta.isFile()
                    && (apkStamp == 0L
                    || read(meta, 4096).contains(
                    "\"apkStamp\": " + apkStamp + ","))) {
                // The stamp test searches for the exact text written in the record below, so
                // changing that format makes every call recopy.
                return null;
            }

            // The staging name is fixed per slot, unlike importZip, which uses the ZIP hash.
            File staging =
                    new File(versionsDir(), ".staging-" + id);
            T6DriverPackage.deleteTree(staging);
            if (!staging.mkdirs()) {
                return "não foi possível criar " + staging;
            }
            // copyHashed enforces the per-library cap, and its returned hash is recorded as
            // dxgiSha256.
            String dxgiSha = T6DriverPackage.copyHashed(
                    assets.open(assetDir + DXGI),
                    new File(staging, DXGI),
                    MAX_LIBRARY_BYTES
            );
            String d3d11Sha = T6DriverPackage.copyHashed(
                    assets.open(assetDir + D3D11),
                    new File(staging, D3D11),
                    MAX_LIBRARY_BYTES
            );
            // The version is the constant passed in, not read from the library, and the asset
            // libraries skip libraryProblem and the symbol checks.
            String record = "{\n"
                    + "  \"id\": \"" + id + "\",\n"
                    + "  \"version\": \"" + version + "\",\n"
                    + "  \"dxgiSha256\": \"" + dxgiSha + "\",\n"
                    + "  \"d3d11Sha256\": \"" + d3d11Sha + "\",\n"
                    + "  \"zipName\": \"APK assets/" + assetDir + "\",\n"
                    + "  \"apkStamp\": " + apkStamp + ",\n"
                    + "  \"bundled\": true\n"
                    + "}\n";
            try (OutputStream out = new FileOutputStream(
                    new File(staging, "import.json"))) {
                out.write(record.getBytes(StandardCharsets.UTF_8));
            }

            // A versão anterior é substituída por inteiro.
            T6DriverPackage.deleteTree(target);
            // The old slot is already deleted at this point, so a failed rename leaves the slot
            // empty until the next call copies again.
            if (!staging.renameTo(target)) {
                T6DriverPackage.deleteTree(staging);
                return "não foi possível instalar " + id;
            }
            return null;
        } catch (IOException e) {
            // A missing asset surfaces here as an IOException from assets.open.
            return "falha ao copiar o DXVK do APK: " + e.getMessage();
        }
    }

    /** null = usável; senão, a razão (legível) da rejeição. */
    static String libraryProblem(File lib) throws IOException {
        // Only the first two bytes are needed to tell a PE image apart, because PE files start
        // with "MZ".
        byte[] h = new byte[2];
        try (InputStream in = new FileInputStream(lib)) {
            if (in.read(h) != 2) return "arquivo curto demais";
        }
        if (h[0] == 'M' && h[1] == 'Z') {
            return "é uma DLL do Windows (PE), que este processo Android não carrega";
        }
        // Everything past the PE test is delegated to elfProblem, and its reason is prefixed for
        // display.
        String problem = T6DriverPackage.elfProblem(lib);
        return problem == null ? null : "biblioteca inválida: " + problem;
    }

    /** Versão embutida na lib ("DXVK v2.3.1"); "" se a string sumiu. */
    static String dxvkVersion(File lib) throws IOException {
        // Latin-1 maps each byte to one char, so the regex can scan binary data; the first match
        // in the file wins.
        Matcher m = VERSION.matcher(latin1(lib));
        return m.find() ? m.group(1) : "";
    }

    static String setId(String version, String zipSha256) {
        // Lowercases the text and collapses runs of other characters into '-': "2.3.1+Git" becomes
        // "dxvk-2.3.1-git".
        String base = ("dxvk-" + (version.isEmpty() ? "unknown" : version))
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", "-");
        if (base.length() > 40) base = base.substring(0, 40);
        // The base is at most 40 chars, plus '-' and 8 hash chars, giving at most 49, which stays
        // within find's 64-char limit.
        return base + "-" + zipSha256.substring(0, 8);
    }

    private static boolean contains(File lib, String symbol) throws IOException {
        return latin1(lib).contains(symbol);
    }

    private static String latin1(File lib) throws IOException {
        long n = lib.length();
        // The cap keeps the int cast below exact, since 128 MB fits in an int.
        if (n > MAX_LIBRARY_BYTES) throw new IOException("biblioteca grande demais");
        byte[] b = new byte[(int) n];
        try (InputStream in = new FileInputStream(lib)) {
            int off = 0;
            while (off < b.length) {
                int r = in.read(b, off, b.length - off);
                // On an early end of stream, the rest of the buffer stays zero bytes instead of
                // failing.
                if (r < 0) break;
                off += r;
            }
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static String parent(String name) {
        int slash = name.lastIndexOf('/');
        // Used only to require that both libraries share a folder.
        return slash < 0 ? "" : name.substring(0, slash);
    }

    private static String escape(String s) {
        // Backslashes are doubled first so the added quote escapes are not doubled again: a"b\c
        // becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private Entry load(File dir) {
        // A directory counts as a version only with both libraries and a non-empty record of at
        // most 4096 bytes.
        if (!new File(dir, DXGI).isFile() || !new File(dir, D3D11).isFile()) return null;
        String record = read(new File(dir, "import.json"), 4096);
        if (record.isEmpty()) return null;
        return new Entry(dir.getName(),
                T6DriverPackage.stringField(record, "version"),
                T6DriverPackage.stringField(record, "zipName"));
    }

    private static String read(File f, long limit) {
        // Missing, oversized and unreadable files all return "", which every caller treats as
        // absent.
        if (!f.isFile() || f.length() > limit) return "";
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0) break;
                n += r;
            }
            // Decodes only the n bytes actually read, in case the file shrank after length() was
            // taken.
            return new String(b, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
