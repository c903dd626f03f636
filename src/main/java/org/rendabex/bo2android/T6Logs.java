package org.rendabex.bo2android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Logs na aba: leitura de linhas do logcat no formato {@code threadtime}, classificação por
 * categoria, escurecimento de segredos e buffer LIMITADO por categoria.
 */
public final class T6Logs {

    /** As quatro categorias, na ORDEM da aba. */
    public static final int ENGINE = 0;
    public static final int GRAPHICS = 1;
    public static final int HOST = 2;
    public static final int AUDIO_NET = 3;
    public static final int CATEGORY_COUNT = 4;

    /** Meta estável: vira marcação do export, não se traduz. */
    public static final String[] CATEGORY_IDS =
            new String[] { "engine", "graphics", "host", "audio-net" };

    /**
     * Linhas guardadas POR CATEGORIA. Cada LINHA pertence a exatamente uma categoria
     * ({@link #categorize}) e o teto e por ela.
     */
    public static final int MAX_PER_CATEGORY = 4000;

    /**
     * Groups: 1 is the fixed-width "MM-dd HH:mm:ss.mmm" stamp, 2 the level, 3 the tag up to the
     * first ": ", 4 the message. PID and TID are skipped. The fixed width makes string order match
     * time order.
     */
    private static final Pattern THREADTIME =
            Pattern.compile("^(\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3})\\s+"
                    + "\\d+\\s+\\d+\\s+([VDIWEF])\\s+(.*?)\\s*: (.*)$");

    /**
     * For example, "token=abc123" becomes "token=***", and "Authorization: Bearer abc123" becomes
     * "Authorization: ***" (a scheme word goes with its credential). The key and the separator are
     * kept.
     */
    private static final Pattern SECRET =
            Pattern.compile("(?i)\\b(token|password|passwd|secret|auth|authorization|cookie|"
                    + "session[_-]?key|api[_-]?key)(\\s*[=:]\\s*)"
                    + "((?:(?:bearer|basic|digest|negotiate|oauth|token)\\s+)?\\S+)");

    /** Uma linha do logcat. Só {@link #repeats} muda depois de criada. */
    public static final class Line {
        public final String time, tag, message;
        public final char level;
        /** Categoria FIXA: decidida na leitura, usada para filtrar E para o teto por categoria. */
        public final int category;
        /** Quantas repetições seguidas esta linha representa. */
        public int repeats = 1;

        Line(String time, char level, String tag, String message, int category) {
            this.time = time;
            this.level = level;
            this.tag = tag;
            this.message = message;
            this.category = category;
        }

        /** A forma de leitura e a da exportacao: carimbo, CATEGORIA, tag e nivel no comeco. */
        public String format() {
            String out = time + " [" + CATEGORY_IDS[category] + "/" + tag + "] "
                    + level + ": " + message;
            return repeats > 1 ? out + " (x" + repeats + ")" : out;
        }
    }

    /**
     * Analisa uma linha. null = linha nula ou que nao e threadtime (troca de buffer, vazia).
     */
    public static Line parse(String raw) {
        if (raw == null) return null;
        Matcher m = THREADTIME.matcher(raw);
        if (!m.matches()) return null;
        String tag = m.group(3).trim();
        // Redaction runs first, so categorize and all stored text only ever see the redacted
        // message.
        String msg = redact(m.group(4));
        return new Line(m.group(1), m.group(2).charAt(0), tag, msg,
                categorize(tag, msg));
    }

    private static boolean startsWithAny(String text, String... prefixes) {
        for (String prefix : prefixes) if (text.startsWith(prefix)) return true;
        return false;
    }

    /**
     * Em qual categoria a linha CAI. Para a tag {@code T6Android} decide o comeco da
     * mensagem; para as outras, a tag. {@code libc} com "mesa" na mensagem vai para Grafico.
     */
    public static int categorize(String tag, String message) {
        String tl = tag.toLowerCase(Locale.ROOT);
        String ml = message.toLowerCase(Locale.ROOT);
        // The first match wins. Engine prefixes are tried before graphics, and audio/network only
        // after both.
        if (tl.equals("t6android")) {
            if (startsWithAny(ml,
                    "guest", "engine", "t6-milestone", "[messagebox]", "[keys]")) {
                return ENGINE;
            }
            if (startsWithAny(ml, "d3d", "dxvk", "vulkan", "vkshim", "vkdriver",
                    "display:", "info:", "warn:", "err:")) {
                return GRAPHICS;
            }
            if (startsWithAny(ml, "audio", "net", "sock",
                    "[nx-host] net", "[nx-host] sock")) {
                return AUDIO_NET;
            }
            return HOST;
        }
        // These match tag prefixes, so "vulkan" covers any tag starting with it.
        if (startsWithAny(tl, "adreno", "vulkan", "mesa", "turnip", "qdgralloc", "gralloc",
                "ahardwarebuffer", "graphicbuffer", "adrenotools", "dxvk")) {
            return GRAPHICS;
        }
        if (tl.equals("libc") && ml.contains("mesa")) return GRAPHICS;
        if (startsWithAny(tl, "audio", "aaudio", "sdlaudio", "oboe", "media")) {
            return AUDIO_NET;
        }
        return HOST;
    }

    /** Apaga o conteudo de token/senha que vier junto da mensagem. */
    public static String redact(String message) {
        return SECRET.matcher(message).replaceAll("$1$2***");
    }

    public static boolean levelAtLeast(char level, char minimum) {
        return rank(level) >= rank(minimum);
    }

    private static int rank(char level) {
        // An unknown level ranks -1. A minimum outside "VDIWEF" therefore lets every line through.
        return "VDIWEF".indexOf(level);
    }

    /**
     * O buffer LIMITADO POR CATEGORIA. Repeticao ADJACENTE (mesmo nivel, tag e mensagem)
     * colapsa num contador.
     */
    public static final class Buffer {

        private final java.util.List<java.util.Deque<Line>> lines =
                new java.util.ArrayList<>();
        private String cutoff = "";
        /** The newest stamp added, repeats included: a collapsed line shows only its first. */
        private String newestSeen = "";

        public Buffer() {
            for (int i = 0; i < CATEGORY_COUNT; i++) {
                lines.add(new java.util.ArrayDeque<Line>());
            }
        }

        public void load(java.util.List<String> rawLines) {
            // The cutoff is kept, so a reload never brings back lines hidden by an earlier
            // clear().
            for (java.util.Deque<Line> c : lines) c.clear();
            for (String raw : rawLines) add(parse(raw));
        }

        public void add(Line incoming) {
            if (incoming == null) return;
            // Depois de um clear, linhas ate o corte ja foram esquecidas e nao voltam.
            if (!cutoff.isEmpty() && incoming.time.compareTo(cutoff) <= 0) return;
            if (incoming.time.compareTo(newestSeen) > 0) newestSeen = incoming.time;
            java.util.Deque<Line> col = lines.get(incoming.category);
            Line last = col.peekLast();
            // Only the last line of the same category is compared, so lines in other categories
            // don't break a run. The collapsed line keeps its first stamp.
            if (last != null && last.level == incoming.level
                    && last.tag.equals(incoming.tag) && last.message.equals(incoming.message)) {
                last.repeats++;
                return;
            }
            col.addLast(incoming);
            while (col.size() > MAX_PER_CATEGORY) col.removeFirst();
        }

        /**
         * Esquecer tudo. O corte vem do MAIOR carimbo JA VISTO, nao do relogio: o aparelho
         * pode estar com a hora errada e um corte do futuro cegaria as proximas linhas.
         */
        public void clear() {
            // Starting from the old cutoff means it never moves backward, even when every category
            // is already empty.
            String newest = cutoff;
            for (java.util.Deque<Line> col : lines) {
                Line last = col.peekLast();
                if (last != null && last.time.compareTo(newest) > 0) newest = last.time;
                col.clear();
            }
            if (newestSeen.compareTo(newest) > 0) newest = newestSeen;
            cutoff = newest;
        }

        public int size(int category) {
            return lines.get(category).size();
        }

        /**
         * O que entra na lista: uma categoria OU todas (category negativa, em ordem
         * CRONOLOGICA), numa severidade minima e com a busca na mensagem ou na tag.
         */
        public java.util.List<Line> filter(int category, char minimum, String search) {
            String query = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
            java.util.List<Line> out = new java.util.ArrayList<>();
            for (int c = 0; c < CATEGORY_COUNT; c++) {
                if (category >= 0 && c != category) continue;
                for (Line line : lines.get(c)) {
                    if (!levelAtLeast(line.level, minimum)) continue;
                    if (!query.isEmpty()
                            && !line.message.toLowerCase(Locale.ROOT).contains(query)
                            && !line.tag.toLowerCase(Locale.ROOT).contains(query)) continue;
                    out.add(line);
                }
            }
            if (category < 0) {
                // The sort is stable, so lines with equal stamps keep the category order of the
                // loop above.
                out.sort((a, b) -> a.time.compareTo(b.time));
            }
            return out;
        }

        /** A exportacao: cabecalho + as linhas da categoria, com o filtro aberto. */
        public String export(int category, String header) {
            StringBuilder out = new StringBuilder().append(header).append('\n');
            // 'V' has the lowest rank, so every level is exported.
            for (Line line : filter(category, 'V', "")) out.append(line.format()).append('\n');
            return out.toString();
        }
    }

    private T6Logs() {}
}
