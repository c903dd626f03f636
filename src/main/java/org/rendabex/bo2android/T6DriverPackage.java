package org.rendabex.bo2android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Importação de pacotes de driver no formato AdrenoTools.
 *
 * <p>Lê o <b>meta.json</b> de um ZIP escolhido pelo usuário, confere a ABI da
 * biblioteca indicada e instala o pacote na pasta de drivers do app.</p>
 */
public final class T6DriverPackage {

    /** O formato AdrenoTools aceito. Qualquer outro número é recusado, não adivinhado. */
    private static final int SCHEMA_VERSION = 1;

    // ---- limites ----
    public static final long MAX_ZIP_BYTES = 64L * 1024 * 1024;       // o pacote inteiro
    public static final long MAX_LIBRARY_BYTES = 128L * 1024 * 1024;  // a .so sozinha
    public static final long MAX_META_BYTES = 16L * 1024;             // o meta.json
    public static final long MAX_TOTAL_BYTES = 256L * 1024 * 1024;    // total descompactado
    public static final int MAX_ENTRIES = 64;

    private static final Pattern LIB_NAME = Pattern.compile("[A-Za-z0-9._+-]{1,96}");

    private T6DriverPackage() {
    }

    /** O motivo exato para recusar um driver. */
    public enum Problem {
        /** Arquivo inexistente ou ilegível. */
        CANNOT_READ,
        /** Maior que o permitido. */
        TOO_LARGE,
        /** Entradas demais, path traversal ou entrada duplicada. */
        BAD_ENTRIES,
        /** meta.json ausente, grande demais, inválido ou de versão não suportada. */
        NOT_A_DRIVER,
        /** Exige um Android mais novo que este aparelho. */
        NEEDS_NEWER_ANDROID,
        /** A .so que o meta.json aponta não está no pacote ou não é a ABI certa. */
        BAD_LIBRARY,
        /** Deu erro de ESCRITA no armazenamento. */
        INSTALL_FAILED,
        /** O ZIP quebrado ou inválido. IOException ou ZipException genérica. */
        CORRUPT
    }

    /**
     * O veredito: sucesso, ou recusa com um {@link Problem} e uma mensagem que diz o
     * que aconteceu.
     */
    public static final class Result {
        public final boolean ok;
        public final String reason;
        /** Null quando recusado. */
        public final String id;
        /** O meta.json lido do pacote; null quando recusado. */
        public final Meta meta;
        /** SHA-256 da biblioteca extraída. */
        public final String librarySha256;
        /** SHA-256 do ZIP de origem. */
        public final String zipSha256;
        /** Por que foi recusado; null quando deu certo. */
        public final Problem problem;

        private Result(boolean ok, String reason, String id, Meta meta,
                       String librarySha256, String zipSha256) {
            this(ok, reason, id, meta, librarySha256, zipSha256, null);
        }

        private Result(boolean ok, String reason, String id, Meta meta,
                       String librarySha256, String zipSha256, Problem problem) {
            this.ok = ok;
            this.reason = reason;
            this.id = id;
            this.meta = meta;
            this.librarySha256 = librarySha256;
            this.zipSha256 = zipSha256;
            this.problem = problem;
        }

        static Result fail(Problem problem, String reason) {
            return new Result(false, reason, null, null, null, null, problem);
        }
    }

    /** Campos lidos do meta.json. */
    public static final class Meta {
        public int schemaVersion = -1;
        public String name = "";
        public String description = "";
        public String author = "";
        public String vendor = "";
        public String driverVersion = "";
        public String libraryName = "";
        public int minApi = 0;
    }

    /** Recusa um driver reportando o motivo, sem levantar exceção. */
    public static Result refused(Problem problem, String reason) {
        return Result.fail(problem, reason);
    }

    /**
     * Importa um ZIP AdrenoTools e o instala em drivers/&lt;id&gt;.
     *
     * <p>Driver ruim é resultado esperado: erros de leitura e escrita viram um
     * {@link Result} recusado.</p>
     */
    public static Result importZip(File zip, File driversDir, int deviceApi) {
        return importZip(zip, driversDir, deviceApi, zip.getName());
    }

    /**
     * Igual ao {@link #importZip(File, File, int)}, mas com o nome de onde o ZIP veio,
     * gravado em import.json junto do driver instalado.
     *
     * @param sourceName nome de origem do pacote; null reusa o nome do arquivo.
     */
    public static Result importZip(File zip, File driversDir, int deviceApi, String sourceName) {
        if (!zip.isFile()) {
            return Result.fail(Problem.CANNOT_READ, "arquivo não encontrado");
        }
        if (zip.length() > MAX_ZIP_BYTES) {
            return Result.fail(Problem.TOO_LARGE, "ZIP maior que 64 MB");
        }

        try (ZipFile zf = new ZipFile(zip)) {
            ZipEntry meta = null;
            long total = 0;
            int count = 0;
            Set<String> seen = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                if (++count > MAX_ENTRIES) {
                    return Result.fail(Problem.BAD_ENTRIES, "mais de " + MAX_ENTRIES + " entradas no ZIP");
                }
                String why = unsafeName(e.getName());
                if (why != null) {
                    return Result.fail(Problem.BAD_ENTRIES, "entrada recusada '" + e.getName() + "': " + why);
                }
                if (!seen.add(e.getName())) {
                    return Result.fail(Problem.BAD_ENTRIES, "entrada duplicada '" + e.getName() + "'");
                }
                // -1 = desconhecido; não confiamos no tamanho declarado pelo ZIP para decidir
                // quantos bytes extrair — lemos com limite rígido depois.
                if (e.getSize() > 0) {
                    total += e.getSize();
                }
                if (total > MAX_TOTAL_BYTES) {
                    return Result.fail(Problem.TOO_LARGE, "conteúdo descompactado maior que 256 MB");
                }
                if (e.getName().equals("meta.json")) {
                    meta = e;
                }
            }

            if (meta == null) {
                return Result.fail(Problem.NOT_A_DRIVER, "meta.json ausente na raiz (não é um pacote AdrenoTools)");
            }

            String dup = duplicateLocalEntry(zip);
            if (dup != null) {
                return Result.fail(Problem.BAD_ENTRIES, "entrada duplicada '" + dup + "'");
            }

            if (meta.getSize() > MAX_META_BYTES) {
                return Result.fail(Problem.NOT_A_DRIVER, "meta.json grande demais");
            }
            String metaText = new String(readAll(zf.getInputStream(meta), MAX_META_BYTES), StandardCharsets.UTF_8);
            Meta m = parseMeta(metaText);

            if (m.schemaVersion != SCHEMA_VERSION) {
                return Result.fail(Problem.NOT_A_DRIVER,
                        "schemaVersion " + m.schemaVersion + " não suportado (esperado " + SCHEMA_VERSION + ")");
            }
            if (!safeLibraryName(m.libraryName)) {
                return Result.fail(Problem.NOT_A_DRIVER, "libraryName ausente ou inválido em meta.json");
            }
            if (m.minApi > deviceApi) {
                return Result.fail(Problem.NEEDS_NEWER_ANDROID,
                        "o pacote exige Android API " + m.minApi + " (aparelho: " + deviceApi + ")");
            }

            ZipEntry lib = zf.getEntry(m.libraryName);
            if (lib == null || lib.isDirectory()) {
                return Result.fail(Problem.BAD_LIBRARY, "a biblioteca '" + m.libraryName + "' não está no ZIP");
            }
            if (lib.getSize() > MAX_LIBRARY_BYTES) {
                return Result.fail(Problem.TOO_LARGE, "biblioteca maior que 128 MB");
            }

            if (!driversDir.isDirectory() && !driversDir.mkdirs()) {
                return Result.fail(Problem.INSTALL_FAILED, "não foi possível criar " + driversDir);
            }

            String id = driverId(m, sha256(zip));
            File staging = new File(driversDir, ".staging-" + id);
            deleteTree(staging);
            if (!staging.mkdirs()) {
                return Result.fail(Problem.INSTALL_FAILED, "não foi possível criar o diretório temporário");
            }

            String libHash;
            try {
                File libOut = new File(staging, m.libraryName);
                libHash = copyHashed(zf.getInputStream(lib), libOut, MAX_LIBRARY_BYTES);

                // Confere a ABI antes de instalar.
                String abi = elfProblem(libOut);
                if (abi != null) {
                    deleteTree(staging);
                    return Result.fail(Problem.BAD_LIBRARY, "biblioteca inválida: " + abi);
                }

                try (OutputStream out = new FileOutputStream(new File(staging, "meta.json"))) {
                    out.write(metaText.getBytes(StandardCharsets.UTF_8));
                }

                // O JSON de registro é escrito à mão.
                File recordFile = new File(staging, "import.json");
                String zipHash = sha256(zip);
                String record = "{\n"
                        + "  \"id\": \"" + id + "\",\n"
                        + "  \"librarySha256\": \"" + libHash + "\",\n"
                        + "  \"zipSha256\": \"" + zipHash + "\",\n"
                        + "  \"zipName\": \"" + jsonEscape(sourceName == null ? zip.getName() : sourceName) + "\",\n"
                        + "  \"importedAt\": " + System.currentTimeMillis() + "\n"
                        + "}\n";
                try (OutputStream out = new FileOutputStream(recordFile)) {
                    out.write(record.getBytes(StandardCharsets.UTF_8));
                }

                // Troca por renomeação: o diretório de destino nunca existe pela metade.
                File target = new File(driversDir, id);
                File old = new File(driversDir, ".old-" + id);
                deleteTree(old);
                if (target.exists() && !target.renameTo(old)) {
                    deleteTree(staging);
                    return Result.fail(Problem.INSTALL_FAILED, "não foi possível substituir a versão anterior");
                }
                if (!staging.renameTo(target)) {
                    // Restaura a versão que estava instalada.
                    if (old.exists()) {
                        old.renameTo(target);
                    }
                    deleteTree(staging);
                    return Result.fail(Problem.INSTALL_FAILED, "não foi possível instalar o driver");
                }
                deleteTree(old);

                return new Result(true, "", id, m, libHash, zipHash);
            } catch (IOException io) {
                deleteTree(staging);
                // Dados comprimidos corrompidos ou uma biblioteca acima do limite são do pacote,
                // não do armazenamento.
                if (io instanceof ZipException) {
                    return Result.fail(Problem.CORRUPT, "ZIP corrompido ou inválido: " + io.getMessage());
                }
                if ("entrada maior que o limite".equals(io.getMessage())) {
                    return Result.fail(Problem.TOO_LARGE, "biblioteca maior que 128 MB");
                }
                return Result.fail(Problem.INSTALL_FAILED, "falha ao extrair: " + io.getMessage());
            }

        } catch (ZipException e) {
            return Result.fail(Problem.CORRUPT, "ZIP corrompido ou inválido: " + e.getMessage());
        } catch (IOException e) {
            return Result.fail(Problem.CORRUPT, "falha ao ler o ZIP: " + e.getMessage());
        }
    }

    /** Caminho traversável ou absoluto vira recusa, nunca escrita fora dos trilhos. */
    static String unsafeName(String name) {
        if (name == null || name.isEmpty()) {
            return "nome vazio";
        }
        if (name.length() > 255) {
            return "nome longo demais";
        }
        if (name.startsWith("/") || name.startsWith("\\") || name.matches("^[A-Za-z]:.*")) {
            return "caminho absoluto";
        }
        if (name.contains("\\")) {
            return "barra invertida";
        }
        if (name.contains("\u0000")) {
            return "caractere nulo";
        }
        for (String part : name.split("/")) {
            if (part.equals("..")) {
                return "travessia de diretório (..)";
            }
        }
        return null;
    }

    static boolean safeLibraryName(String n) {
        return n != null && LIB_NAME.matcher(n).matches() && n.endsWith(".so") && !n.contains("..");
    }

    /**
     * Varre os cabeçalhos locais em busca de nomes repetidos que o diretório central
     * não mostra; devolve o primeiro nome repetido ou null.
     */
    static String duplicateLocalEntry(File f) throws IOException {
        Set<String> names = new HashSet<>();
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(f))) {
            ZipEntry e;
            int count = 0;
            while ((e = zis.getNextEntry()) != null) {
                if (++count > MAX_ENTRIES) {
                    return null;
                }
                if (!names.add(e.getName())) {
                    return e.getName();
                }
            }
        }
        return null;
    }

    /** Valida o ELF64 little-endian AArch64 que o Android sabe carregar. */
    static String elfProblem(File lib) throws IOException {
        byte[] h = new byte[20];
        try (InputStream in = new FileInputStream(lib)) {
            if (in.read(h) != h.length) {
                return "arquivo curto demais";
            }
        }
        if (h[0] != 0x7f || h[1] != 'E' || h[2] != 'L' || h[3] != 'F') {
            return "não é ELF";
        }
        if (h[4] != 2) {
            return "não é ELF64";
        }
        if (h[5] != 1) {
            return "não é little-endian";
        }
        int type = (h[16] & 0xff) | ((h[17] & 0xff) << 8);
        int machine = (h[18] & 0xff) | ((h[19] & 0xff) << 8);
        if (type != 3) {
            return "não é biblioteca compartilhada (ET_DYN)";
        }
        if (machine != 183) {
            return "ABI incompatível (e_machine " + machine + ", esperado AArch64 = 183)";
        }
        return null;
    }

    /** Leitura rasa de campos string/numéricos do meta.json, sem parser JSON. */
    static Meta parseMeta(String json) {
        Meta m = new Meta();
        m.schemaVersion = intField(json, "schemaVersion", -1);
        m.minApi = intField(json, "minApi", 0);
        m.name = stringField(json, "name");
        m.description = stringField(json, "description");
        m.author = stringField(json, "author");
        m.vendor = stringField(json, "vendor");
        m.driverVersion = stringField(json, "driverVersion");
        m.libraryName = stringField(json, "libraryName");
        return m;
    }

    static String stringField(String json, String key) {
        Pattern p = Pattern.compile(
                "\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.){0,512})\"");
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : "";
    }

    static int intField(String json, String key, int fallback) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"?(-?\\d{1,9})\"?").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : fallback;
    }

    /** Id do driver: nome (ou libraryName) normalizado e os 8 primeiros hex do hash do ZIP. */
    static String driverId(Meta m, String zipSha256) {
        String base = (m.name.isEmpty() ? m.libraryName : m.name).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^[-.]+|[-.]+$", "");
        if (base.length() > 40) {
            base = base.substring(0, 40);
        }
        if (base.isEmpty()) {
            base = "driver";
        }
        return base + "-" + zipSha256.substring(0, 8);
    }

    /** Copia com limite rígido e devolve o SHA-256 calculado durante a cópia. */
    static String copyHashed(InputStream in, File out, long limit) throws IOException {
        MessageDigest md = digest();
        long total = 0;
        try (InputStream src = in; OutputStream dst = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = src.read(buf)) > 0) {
                total += n;
                if (total > limit) {
                    throw new IOException("entrada maior que o limite");
                }
                md.update(buf, 0, n);
                dst.write(buf, 0, n);
            }
        }
        return hex(md.digest());
    }

    static String sha256(File f) throws IOException {
        MessageDigest md = digest();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return hex(md.digest());
    }

    private static byte[] readAll(InputStream in, long limit) throws IOException {
        try (InputStream src = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = src.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > limit) {
                    throw new IOException("meta.json grande demais");
                }
            }
            return out.toByteArray();
        }
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b) {
            s.append(String.format("%02x", v & 0xff));
        }
        return s.toString();
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void deleteTree(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File c : kids) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
