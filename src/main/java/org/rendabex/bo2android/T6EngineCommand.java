package org.rendabex.bo2android;

/**
 * The Android side of the engine-command channel.
 *
 * If the native library did not answer or was not loaded in this process,
 * the menu says "nothing was sent to the engine", never "applied".
 *
 * The parsing and the wording live here, without Android types.
 */
public final class T6EngineCommand
{
    /** DVar behind the FPS overlay option. */
    public static final String DVAR_FPS_OVERLAY = "cg_drawfps";

    /** "0"/"1" sent to cg_drawfps. */
    public static final String VALUE_ON = "1";

    public static final String VALUE_OFF = "0";

    private T6EngineCommand() {}

    /** Outcome parsed from the native status text. */
    public static final class Result
    {
        /** The native side sent an "accepted" line. */
        public final boolean answered;
        /** The request was accepted. */
        public final boolean accepted;
        /** The engine applied the request. */
        public final boolean applied;
        /** Pending count reported by the native side. */
        public final int pending;
        /** Human reason from the native side (empty when none was given). */
        public final String reason;

        /**
         * Note the argument order: answered comes last, unlike the field declaration order.
         */
        Result(boolean accepted, boolean applied, int pending, String reason, boolean answered)
        {
            this.accepted = accepted;
            this.applied = applied;
            this.pending = pending;
            this.reason = reason == null ? "" : reason;
            this.answered = answered;
        }

        /** Same as {@link #applied}. */
        public boolean isApplied()
        {
            return applied;
        }
    }

    public static Result setFpsOverlay(boolean enabled)
    {
        return requestDvar(DVAR_FPS_OVERLAY, enabled ? VALUE_ON : VALUE_OFF);
    }

    /** Submit a dvar through the native bridge and parse its answer. */
    public static Result requestDvar(String name, String value)
    {
        String raw = T6Native.submitDvar(name, value);
        Result parsed = parse(raw);
        // answered means an "accepted" line was present, whatever its value.
        if (parsed.answered)
        {
            return parsed;
        }
        // Without an answer the result is never accepted or applied. The reason tells a
        // non-responding library apart from one that was never loaded.
        return new Result(false, false, 0,
            T6Native.isLibraryLoaded()
                ? "a libt6host.so n\u00e3o respondeu ao pedido; nada foi enviado ao motor"
                : "a libt6host.so n\u00e3o est\u00e1 carregada neste processo; nada foi enviado ao motor",
            false);
    }

    /**
     * Parse the key=value text returned by the native side. Blank text is
     * reported as "not answered" rather than as a silent success.
     */
    public static Result parse(String raw)
    {
        // Blank text gives answered=false, which requestDvar turns into a "nothing was sent"
        // reason.
        if (raw == null || raw.trim().isEmpty())
        {
            return new Result(false, false, 0, "", false);
        }
        boolean hasAccepted = false;
        boolean accepted = false;
        boolean applied = false;
        int pending = 0;
        String reason = "";
        for (String rawLine : raw.split("\n"))
        {
            String line = rawLine.trim();
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are ignored, and an unknown key changes
            // nothing.
            if (eq <= 0)
            {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if ("accepted".equals(key))
            {
                hasAccepted = true;
                // Only the exact lowercase "true" counts. "TRUE" or "1" reads as false.
                accepted = "true".equals(value);
            }
            else if ("applied".equals(key))
            {
                applied = "true".equals(value);
            }
            else if ("pending".equals(key))
            {
                pending = parseCount(value);
            }
            else if ("reason".equals(key))
            {
                reason = value;
            }
        }
        // "applied" only counts together with accepted=true.
        boolean reallyApplied = applied && accepted;
        return new Result(accepted, reallyApplied, pending, reason, hasAccepted);
    }

    /**
     * Portuguese sentence describing what actually happened. It never says
     * "applied" unless the result is really applied, and a queued request is
     * not reported as applied.
     */
    public static String describe(Result result, String dvarName, String value)
    {
        StringBuilder text = new StringBuilder();
        text.append(dvarName).append(' ').append(value).append(" \u2014 ");
        // These are three exclusive states in priority order: applied, queued (accepted only), or
        // rejected/unanswered.
        if (result.applied)
        {
            text.append("aplicado pelo motor");
        }
        else if (result.accepted)
        {
            text.append("N\u00c3O aplicado ao motor (aguardando o motor)");
        }
        else
        {
            text.append("N\u00c3O aplicado ao motor");
        }
        if (!result.reason.isEmpty())
        {
            text.append("\n").append(result.reason);
        }
        return text.toString();
    }

    /** True when the request was accepted but not yet applied by the engine. */
    public static boolean queuedForEngine(Result result)
    {
        return result.accepted && !result.applied;
    }

    /** Non-negative integer, or 0 when negative or not a number. */
    private static int parseCount(String raw)
    {
        try
        {
            // For example, "-3" gives 0, and "abc" or "" also gives 0.
            int value = Integer.parseInt(raw);
            return value < 0 ? 0 : value;
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }
}
