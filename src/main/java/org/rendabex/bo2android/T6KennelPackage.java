package org.rendabex.bo2android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pacote de conteúdo do jogo: manifesto JSON + ZIP.
 *
 * <p>O manifesto é tratado como não-confiável: caminho, tamanho e sha256 de cada entrada são
 * conferidos ANTES e DURANTE a escrita, e nada sai da pasta do jogo (path traversal).
 */
final class T6KennelPackage {

    /** Versão instalada do pacote, pra saber SE algo mudou (SharedPreferences). */
    static final String PREF_VERSION = "kennel_version";

    /** Uma entrada do manifesto. */
    static final class Entry {
        final String path;
        final long size;
        final String sha256;

        Entry(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /** O manifesto inteiro: além das entradas, guarda tamanho e hash do pacote. */
    static final class Manifest {
        final int version;
        final String asset;
        final long size;
        final String sha256;
        final List<Entry> files;

        Manifest(int version, String asset, long size, String sha256, List<Entry> files) {
            this.version = version;
            this.asset = asset;
            this.size = size;
            this.sha256 = sha256;
            this.files = files;
        }
    }

    /**
     * Lê o manifesto. Qualquer campo ausente derruba o parse (JSONException) em vez de virar
     * um valor-padrão silencioso: manifesto incompleto é corrompido, não tolerável.
     */
    static Manifest parse(String json) throws IOException {
        try {
            JSONObject o = new JSONObject(json);
            JSONArray arr = o.getJSONArray("files");
            List<Entry> files = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject f = arr.getJSONObject(i);
                String path = f.getString("path");
                if (!safePath(path)) {
                    throw new IOException("caminho inválido no manifesto: " + path);
                }
                // The hash is lower-cased so it compares equal to the lower-case hex from
                // copyHashing, whatever case the manifest used.
                files.add(new Entry(path, f.getLong("size"), f.getString("sha256").toLowerCase(Locale.ROOT)));
            }
            // An empty list would let verify pass and state report a complete install with nothing
            // on disk.
            if (files.isEmpty()) throw new IOException("manifesto sem arquivos");
            return new Manifest(o.getInt("version"), o.getString("asset"), o.getLong("size"),
                    o.getString("sha256").toLowerCase(Locale.ROOT), files);
        } catch (JSONException e) {
            throw new IOException("manifesto inválido: " + e.getMessage());
        }
    }

    /**
     * O manifesto VEM DE FORA: um caminho com {@code ..} ou absoluto sairia da pasta do jogo
     * (Zip Slip). Aceita só caminho relativo, com “/”, sem partes vazias nem de volta.
     */
    static boolean safePath(String p) {
        if (p == null || p.isEmpty()) return false;
        // Backslash and colon are refused outright, so no separator or prefix other than "/"
        // reaches File.
        if (p.startsWith("/") || p.contains("\\") || p.contains(":")) return false;
        // The -1 limit keeps trailing empty parts, so "a/" and "a//b" fail just like "../a".
        for (String part : p.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        return true;
    }

    /** O estado da instalação, sem tocar em hash (barato). */
    enum State {
        /** Nada está ali ainda. */
        MISSING,
        /** Parte ausente/tamanho errado (instalação interrompida, versão quebrada). */
        INCOMPLETE,
        /** Completa, mas o manifesto pede uma versão mais nova. */
        OUTDATED,
        /** Completa na versão do manifesto (o hash completo fica pro verify). */
        INSTALLED,
    }

    /**
     * O estado SEM ler conteúdo: “completa” é “tudo do manifesto existe no tamanho certo”.
     * O hash é caro e fica pro {@link #verify} explícito.
     */
    static State state(File gameDir, int installedVersion, Manifest m) {
        boolean any = false, complete = true;
        for (Entry e : m.files) {
            File f = new File(gameDir, e.path);
            // Only existence and length are checked here. A file of the right size with the wrong
            // content still counts as complete.
            if (!f.isFile() || f.length() != e.size) complete = false;
            else any = true;
        }
        // With no file present and a recorded version of -1 the result is MISSING. The same disk
        // with a recorded version gives INCOMPLETE.
        if (!any && installedVersion < 0) return State.MISSING;
        if (!complete) return State.INCOMPLETE;
        // A recorded version lower than the manifest's is OUTDATED. An equal or higher one is
        // INSTALLED.
        return installedVersion < m.version ? State.OUTDATED : State.INSTALLED;
    }

    /** Confere cada entrada já extraída (tamanho + sha256). */
    static boolean verify(File gameDir, Manifest m, android.content.SharedPreferences prefs) {
        for (Entry e : m.files) {
            File f = new File(gameDir, e.path);
            if (!f.isFile() || f.length() != e.size) return false;
            // Cacheia o hash por (nome,tamanho,mtime) — qualquer troca de conteúdo muda um dos três.
            String ck = "kennel_sha:" + e.path;
            // The trailing colon separates stamp from hash. A 10-byte file with mtime 500 stores
            // "10:500:" plus the 64-character hash, and the prefix check cuts the hash back out.
            String stamp = f.length() + ":" + f.lastModified() + ":";
            String cached = prefs.getString(ck, "");
            String got;
            if (cached.startsWith(stamp)) {
                got = cached.substring(stamp.length());
            } else {
                try (InputStream in = new FileInputStream(f)) {
                    // The size was already checked above, so no limit is needed. The bytes go to a
                    // sink and only the hash is kept.
                    got = copyHashing(in, new OutputStream() {
                        @Override public void write(int b) { /* descarta */ }
                    }, Long.MAX_VALUE);
                } catch (IOException io) {
                    return false;
                }
                // The cache is written only after a full, successful read, so a failed read leaves
                // no stamp behind.
                prefs.edit().putString(ck, stamp + got).apply();
            }
            if (!got.equals(e.sha256)) return false;
        }
        return true;
    }

    /**
     * Extrai o ZIP pra {@code gameDir}, conferindo CADA entrada contra o manifesto conforme
     * escreve. Recusa entrada que não está no manifesto, entrada ausente, qualquer caminho
     * fora da pasta do jogo, tamanho diferente e sha256 diferente. Cada arquivo é escrito em
     * “.kennel.tmp” e renomeado só depois de fechar íntegro; os temporários que sobrarem são
     * apagados no fim.
     */
    static void install(File zip, File gameDir, Manifest m) throws IOException {
        Map<String, Entry> wanted = new HashMap<>();
        for (Entry e : m.files) wanted.put(e.path, e);

        List<File> tmps = new ArrayList<>();
        try (ZipFile zf = new ZipFile(zip)) {
            // A confiança nasce do manifesto, não da embalagem: entrada que não está lá é recusada.
            Enumeration<? extends ZipEntry> en = zf.entries();
            // The whole archive is checked before the first write, so an unexpected entry aborts
            // with nothing extracted.
            while (en.hasMoreElements()) {
                ZipEntry ze = en.nextElement();
                if (ze.isDirectory()) continue;
                if (!wanted.containsKey(ze.getName())) {
                    throw new IOException("entrada inesperada no pacote: " + ze.getName());
                }
            }
            for (Entry e : m.files) {
                ZipEntry ze = zf.getEntry(e.path);
                if (ze == null) throw new IOException("arquivo ausente no pacote: " + e.path);

                File out = new File(gameDir, e.path);
                // Além do safePath: conferir que o destino canônico está dentro da pasta.
                if (!out.getCanonicalPath().startsWith(gameDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("caminho fora da pasta do jogo: " + e.path);
                }
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("não foi possível criar " + parent);
                }

                File tmp = new File(out.getPath() + ".kennel.tmp");
                tmps.add(tmp);
                String got;
                try (InputStream in = zf.getInputStream(ze);
                     OutputStream os = new FileOutputStream(tmp)) {
                    // The limit is the declared size, so an oversized entry aborts mid-copy rather
                    // than filling storage.
                    got = copyHashing(in, os, e.size);
                }
                // A shorter entry never trips the copy limit, so the length is checked here.
                if (tmp.length() != e.size || !got.equals(e.sha256)) {
                    throw new IOException(e.path + ": tamanho ou sha256 não confere");
                }
                // renameTo is not guaranteed to replace an existing file, so the old one is
                // deleted first. If the rename then fails, the file is absent and state() reports
                // INCOMPLETE.
                if (out.exists() && !out.delete()) {
                    throw new IOException("não foi possível substituir " + out);
                }
                if (!tmp.renameTo(out)) {
                    throw new IOException("não foi possível instalar " + out);
                }
            }
        } finally {
            // After a successful rename the temporary is gone and this delete does nothing. On
            // failure it removes partial copies, while files already renamed stay installed.
            for (File t : tmps) t.delete();
        }
    }

    /** Copia de {@code in} pra {@code out} contando o TAMANHO (até {@code limit}) e somando SHA-256. */
    private static String copyHashing(InputStream in, OutputStream out, long limit) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            long total = 0;
            // The loop stops when read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                total += n;
                // Limite = o tamanho que o manifesto declarou: recusa entrada MAIOR que a
                // declarada ANTES de encher a flash, não depois.
                if (total > limit) throw new IOException("entrada maior que o manifesto");
                md.update(buf, 0, n);
                out.write(buf, 0, n);
            }
            StringBuilder h = new StringBuilder();
            for (byte b : md.digest()) h.append(String.format(Locale.ROOT, "%02x", b));
            return h.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e); // SHA-256 não falta na plataforma
        }
    }
}
