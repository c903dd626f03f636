package org.rendabex.bo2android;

/**
 * Estado da execucao atual informado pelo host nativo.
 *
 * <p>A leitura vem de {@link T6Native#sessionState()}; sem resposta utilizavel
 * este tipo se resolve em {@link #UNAVAILABLE}.
 */
public final class T6SessionState {
    public enum State {
        IDLE,
        RUNNING,
        FINISHED,
        UNKNOWN
    }

    /**
     * Never answered, zero frames and no engine. Every null or blank input resolves to this single
     * instance.
     */
    public static final T6SessionState UNAVAILABLE = new T6SessionState(State.UNKNOWN, 0, false, false);

    public final State state;
    /** Quadros apresentados ao Android pelo host grafico. */
    public final long frames;
    /** Verdadeiro quando o host informa o motor como anexado ("engine=attached"). */
    public final boolean engineAttached;
    /** Verdadeiro quando o host nativo respondeu de fato sobre esta execucao. */
    public final boolean answered;

    private T6SessionState(State state, long frames, boolean engineAttached, boolean answered) {
        this.state = state;
        this.frames = frames;
        this.engineAttached = engineAttached;
        this.answered = answered;
    }

    /** Host grafico ativo: existe a janela da sessao. Nao implica um jogador dentro dela. */
    public boolean isHostRunning() {
        return state == State.RUNNING;
    }

    /** Le a ponte nativa. */
    public static T6SessionState read() {
        return parse(T6Native.sessionState());
    }

    /** Analise pura de linhas "chave=valor". Nulo ou vazio vira UNAVAILABLE. */
    public static T6SessionState parse(String snapshot) {
        if (snapshot == null || snapshot.trim().isEmpty()) {
            return UNAVAILABLE;
        }
        State current = State.UNKNOWN;
        long frames = 0;
        boolean engine = false;
        // answered is set only by a "state" line. A snapshot that has frames but no state line
        // still counts as unanswered.
        boolean sawState = false;
        for (String rawLine : snapshot.split("\n")) {
            String line = rawLine.trim();
            int separator = line.indexOf('=');
            // Skips lines with no '=' and lines starting with '=', since those have an empty key.
            if (separator <= 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            // Splits at the first '=', so "a=b=c" yields the value "b=c". Keys match exactly and
            // case-sensitively, and a repeated key overwrites the earlier one.
            String value = line.substring(separator + 1).trim();
            if ("state".equals(key)) {
                sawState = true;
                current = stateOf(value);
            } else if ("frames".equals(key)) {
                frames = parseFrames(value);
            } else if ("engine".equals(key)) {
                // Any value other than exactly "attached" counts as not attached.
                engine = "attached".equals(value);
            }
        }
        return new T6SessionState(current, frames, engine, sawState);
    }

    private static State stateOf(String value) {
        if ("running".equals(value)) {
            return State.RUNNING;
        }
        if ("idle".equals(value)) {
            return State.IDLE;
        }
        if ("finished".equals(value)) {
            return State.FINISHED;
        }
        // An unrecognized or empty value still marks the snapshot as answered, but with an UNKNOWN
        // state.
        return State.UNKNOWN;
    }

    private static long parseFrames(String value) {
        try {
            long frames = Long.parseLong(value);
            // Negative, non-numeric and out-of-range values all become 0.
            return frames >= 0 ? frames : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
