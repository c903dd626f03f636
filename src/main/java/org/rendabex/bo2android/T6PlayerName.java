package org.rendabex.bo2android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads and writes the player name file ({@value #FILE_NAME}) in the game
 * folder, rejecting names the client would drop.
 */
public final class T6PlayerName {
    /** Name of the file holding the player name. */
    public static final String FILE_NAME = "playername.txt";

    /** The name is always written followed by this newline. */
    public static final String TRAILING_NEWLINE = "\n";

    /**
     * Minimum length the client accepts, measured in code points.
     */
    public static final int CLIENT_MIN_LENGTH = 4;

    /**
     * UTF-8 byte budget a name is cut to.
     */
    public static final int CLIENT_MAX_BYTES = 15;

    /**
     * Substring the client treats as a missing name.
     */
    public static final String CLIENT_PLACEHOLDER = "unknown soldier";

    private T6PlayerName() {
    }

    /** Where a save stood. */
    public enum Outcome {
        /** Verified on disk. */
        SAVED,
        /** No accessible game folder, or its permission was revoked. */
        NO_FOLDER,
        /** Nothing left once sanitised. */
        EMPTY,
        /** Fewer than {@link #CLIENT_MIN_LENGTH} code points. */
        TOO_SHORT,
        /** Contains {@link #CLIENT_PLACEHOLDER}. */
        PLACEHOLDER,
        /** Exactly {@code "player"}, case-insensitively. */
        RESERVED,
        /** Write rejected or failing; {@link Result#message} carries the detail. */
        WRITE_FAILED,
        /** Written, but reading it back did not agree. */
        NOT_VERIFIED,
    }

    /**
     * Access to the name file. Kept behind a small interface so the logic below
     * does not depend on how the file is reached.
     */
    public interface Store {
        /** Whether a save can be attempted at all. */
        boolean ready();

        /** Whether {@value #FILE_NAME} already exists. */
        boolean exists() throws IOException;

        /** Open the file for writing, truncating it. */
        OutputStream openWrite() throws IOException;

        /** Open the file for reading back. */
        InputStream openRead() throws IOException;

        /** Human-readable location, for messages. */
        String describe();
    }

    /**
     * Outcome of a save, with the feedback text the launcher shows.
     */
    public static final class Result {
        public final boolean saved;
        public final Outcome outcome;
        /** The sanitised name, empty when nothing usable remained. */
        public final String name;
        public final String message;

        Result(Outcome outcome, String name, String message) {
            this.outcome = outcome;
            // saved is derived from outcome and is true only for SAVED.
            this.saved = outcome == Outcome.SAVED;
            this.name = name;
            this.message = message == null ? "" : message;
        }
    }

    /**
     * Clean a player name: line breaks and tabs become a single space between
     * kept characters, other control characters, {@code "}, {@code \} and
     * {@code ;} are dropped, non-ASCII letters are kept. The ends are trimmed
     * (a non-breaking space becomes a plain space first) and the result is cut
     * to {@link #CLIENT_MAX_BYTES} UTF-8 bytes by
     * {@link #capToClientBuffer(String)}.
     */
    public static String sanitize(String raw) {
        if (raw == null) return "";
        StringBuilder kept = new StringBuilder(raw.length());
        boolean pendingSpace = false;
        // Walks by code point so a surrogate pair is handled as one character.
        for (int i = 0; i < raw.length(); ) {
            int cp = raw.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\r' || cp == '\n' || cp == '\t') {
                // Breaks before any kept character are dropped. A run of breaks sets one flag, so
                // "Ab\r\n\tCd" becomes "Ab Cd". Trailing breaks add nothing, because the space is
                // only written before a kept character.
                if (kept.length() > 0) {
                    pendingSpace = true;
                }
                continue;
            }
            // Dropped characters leave a pending space pending, so "Ab\n;Cd" still becomes "Ab
            // Cd".
            if (Character.isISOControl(cp) || cp == '"' || cp == '\\' || cp == ';') {
                continue;
            }
            if (pendingSpace) {
                kept.append(' ');
                pendingSpace = false;
            }
            kept.appendCodePoint(cp);
        }
        return capToClientBuffer(
                kept.toString().trim().replace('\u00A0', ' ').trim());
    }

    /**
     * Cut a sanitised name to the 15-byte UTF-8 budget, whole code points only,
     * so no multi-byte sequence is split. Trims again after cutting.
     */
    private static String capToClientBuffer(String name) {
        // Names already within 15 bytes are returned unchanged.
        if (name.getBytes(StandardCharsets.UTF_8).length <= CLIENT_MAX_BYTES) {
            return name;
        }
        int bytes = 0;
        int i = 0;
        while (i < name.length()) {
            int cp = name.codePointAt(i);
            int w = utf8Length(cp);
            // Example: eight two-byte letters make 16 bytes. The loop stops after seven (14
            // bytes), since an eighth would exceed 15.
            if (bytes + w > CLIENT_MAX_BYTES) {
                break;
            }
            bytes += w;
            i += Character.charCount(cp);
        }
        // The cut can leave a trailing space, so trim again. The result may then fall under the
        // minimum length.
        return name.substring(0, i).trim();
    }

    /**
     * UTF-8 width per code point. Code points from surrogate pairs are at least 0x10000 and take 4
     * bytes.
     */
    private static int utf8Length(int cp) {
        if (cp < 0x80) return 1;
        if (cp < 0x800) return 2;
        if (cp < 0x10000) return 3;
        return 4;
    }

    /**
     * Why the client would drop the name, as an {@link Outcome}, or null when
     * it would keep it. {@code "player"} is checked first.
     */
    public static Outcome clientRejectionOutcome(String name) {
        // Checked before length. "player" has 6 code points, so the order changes no outcome for
        // it.
        if (name.trim().equalsIgnoreCase("player")) return Outcome.RESERVED;
        if (countCodePoints(name) < CLIENT_MIN_LENGTH) return Outcome.TOO_SHORT;
        if (name.toLowerCase(Locale.ROOT).contains(CLIENT_PLACEHOLDER)) return Outcome.PLACEHOLDER;
        return null;
    }

    /**
     * Why the client would drop the name, as a message, or "" when it would
     * keep it.
     */
    public static String clientRejection(String name) {
        // Length is checked first here, unlike clientRejectionOutcome. Both reject the same set of
        // names.
        int length = countCodePoints(name);
        if (length < CLIENT_MIN_LENGTH) {
            return "O cliente descarta nomes com menos de " + CLIENT_MIN_LENGTH
                    + " caracteres; nada foi gravado.";
        }
        if (name.trim().equalsIgnoreCase("player")) {
            return "\"player\" não pode ser usado: escolha um nome próprio para jogar online.";
        }
        if (name.toLowerCase(Locale.ROOT).contains(CLIENT_PLACEHOLDER)) {
            return "O cliente trata \"Unknown Soldier\" como nome ausente; escolha outro nome.";
        }
        return "";
    }

    /**
     * Current name, or {@code fallback} (or "" when that is null) when there is
     * no usable store, no file, an empty name, or a read error. Never throws.
     */
    public static String load(Store store, String fallback) {
        // Every failure path returns the fallback, or "" for a null fallback, so callers never see
        // null.
        if (store == null || !store.ready()) return fallback != null ? fallback : "";
        try {
            if (!store.exists()) return fallback != null ? fallback : "";
            byte[] bytes;
            try (InputStream in = store.openRead()) {
                bytes = readAll(in);
            }
            // Sanitised on load too, so a hand-edited file is cleaned and cut the same way as a
            // save.
            String name = sanitize(new String(bytes, StandardCharsets.UTF_8));
            return name.isEmpty() ? (fallback != null ? fallback : "") : name;
        } catch (IOException | SecurityException ignored) {
            return fallback != null ? fallback : "";
        }
    }

    /**
     * Sanitise, reject what the client would drop, then write and verify by
     * reading the file back.
     */
    public static Result save(Store store, String raw) {
        // Sanitised before the store check, so even NO_FOLDER results carry the cleaned name.
        String name = sanitize(raw);
        if (store == null || !store.ready()) {
            return new Result(Outcome.NO_FOLDER, name,
                    "A pasta do jogo não está definida ou a permissão foi revogada; o nome não foi gravado.");
        }
        if (name.isEmpty()) {
            return new Result(Outcome.EMPTY, "", "O nome não pode ficar vazio; nada foi gravado.");
        }
        String rejection = clientRejection(name);
        if (!rejection.isEmpty()) {
            Outcome why = clientRejectionOutcome(name);
            // PLACEHOLDER is used only if the two rejection checks ever disagree.
            return new Result(why != null ? why : Outcome.PLACEHOLDER, name, rejection);
        }

        // The trailing newline turns into a pending space that is never written when read back, so
        // verification still matches.
        byte[] payload = (name + TRAILING_NEWLINE).getBytes(StandardCharsets.UTF_8);
        // A plain truncating write of the existing file, not temp-and-rename.
        try (OutputStream out = store.openWrite()) {
            out.write(payload);
            out.flush();
        } catch (IOException | SecurityException e) {
            return new Result(Outcome.WRITE_FAILED, name,
                    "Não foi possível gravar " + FILE_NAME + ": " + e);
        }

        String verified;
        try (InputStream in = store.openRead()) {
            verified = sanitize(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | SecurityException e) {
            return new Result(Outcome.NOT_VERIFIED, name,
                    "O arquivo foi criado mas não pôde ser lido de volta: " + e);
        }
        // The comparison is between sanitised forms. Any difference, including a truncated write,
        // means NOT_VERIFIED.
        if (!verified.equals(name)) {
            return new Result(Outcome.NOT_VERIFIED, name,
                    "O arquivo foi gravado, mas a leitura devolveu outro conteúdo; não foi considerado salvo.");
        }
        return new Result(Outcome.SAVED, name,
                "Nome salvo em " + FILE_NAME + " (" + store.describe() + ").");
    }

    /**
     * Launcher-page note on what this name is for.
     */
    public static String engineNote() {
        return "O cliente lê este arquivo na pasta do jogo (CL_PlayerNameFile_NotRetail). O motor "
                + "ainda não executa nesta compilação, então o nome não chega a uma partida.";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Length in code points, not UTF-16 units, so a multi-byte character counts
     * once.
     */
    private static int countCodePoints(String s) {
        return s.codePointCount(0, s.length());
    }
}
