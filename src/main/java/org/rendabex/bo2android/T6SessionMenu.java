package org.rendabex.bo2android;

/**
 * Logica pura do menu de sessao disponivel durante o jogo.
 *
 * <p>O painel descreve o que a configuracao pede ao T6-Recomp (cliente e
 * pasta) e o que o host grafico informa sobre a sessao atual.
 *
 * <p>A classificacao do Voltar descarta teclas traduzidas (fallback) e as
 * que chegam de gamepad ou joystick; so essas outras abrem ou fecham o painel.
 */
public final class T6SessionMenu {
    /** keyCode do botao Voltar, expresso sem depender do classloader. */
    public static final int KEY_CODE_BACK = 4;
    /** KeyEvent.ACTION_DOWN e ACTION_UP. */
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;

    /** KeyEvent.FLAG_FALLBACK: tecla traduzida a partir de outro codigo. */
    public static final int FLAG_FALLBACK = 1024;

    /** InputDevice.SOURCE_GAMEPAD. */
    public static final int SOURCE_GAMEPAD = 0x401;
    /** InputDevice.SOURCE_JOYSTICK. */
    public static final int SOURCE_JOYSTICK = 0x01000010;

    /**
     * Result of onBack; the caller performs the action, and this class only tracks whether the
     * panel is visible.
     */
    public enum BackAction {
        /** Abre o painel e mantem o jogo em execucao. */
        OPEN_PANEL,
        /** Fecha o painel aberto. */
        CLOSE_PANEL,
        /** Nada a sobrepor: sai da sessao. */
        LEAVE_SESSION,
    }

    /** Dados ja formatados para o painel. */
    public static final class Snapshot {
        public final String client;
        public final String folder;
        /** Estado da janela grafica no host nativo. */
        public final String session;
        /** Estado do motor do jogo. */
        public final String engine;
        /** Resultado do cg_drawfps, ou a indicacao de que nao foi pedido. */
        public final String fps;

        Snapshot(String client, String folder, String session, String engine, String fps) {
            this.client = client;
            this.folder = folder;
            this.session = session;
            this.engine = engine;
            this.fps = fps;
        }
    }

    /**
     * The only mutable state. open, close and onBack change it; the static methods never touch it.
     */
    private boolean visible;

    /**
     * Verdadeiro para um Voltar que deve agir sobre o painel: teclas com
     * flag de fallback e eventos vindos de gamepad ou joystick sao rejeitados.
     */
    public static boolean isPanelBack(int keyCode, int source, int flags) {
        if (!isBackKey(keyCode)) {
            return false;
        }
        // A Back translated from another key code carries this flag and must not toggle the panel.
        if ((flags & FLAG_FALLBACK) != 0) {
            return false;
        }
        // Every bit of each source mask must match, because both masks share class bits with other
        // sources. A keyboard (0x101 & 0x401 = 0x1) is still accepted.
        return ((source & SOURCE_GAMEPAD) != SOURCE_GAMEPAD && (source & SOURCE_JOYSTICK) != SOURCE_JOYSTICK);
    }

    public static boolean isBackKey(int keyCode) {
        return keyCode == KEY_CODE_BACK;
    }

    /**
     * Only the release counts, so the down event and its repeats cannot fire the same press more
     * than once.
     */
    public static boolean isBackPress(int keyCode, int action) {
        return isBackKey(keyCode) && action == ACTION_UP;
    }

    public boolean isVisible() {
        return visible;
    }

    public void open() {
        visible = true;
    }

    public void close() {
        visible = false;
    }

    /**
     * Resolve um Voltar: fecha o painel aberto, abre-o com o host ativo ou
     * indica que a sessao deve ser deixada.
     *
     * @param hostRunning verdadeiro quando o host grafico esta ativo.
     */
    public BackAction onBack(boolean hostRunning) {
        // Closing is checked first, so an open panel can always be dismissed, even after the host
        // has stopped.
        if (visible) {
            visible = false;
            return BackAction.CLOSE_PANEL;
        }
        // Without an active host there is nothing to overlay, so Back leaves the session.
        if (hostRunning) {
            visible = true;
            return BackAction.OPEN_PANEL;
        }
        return BackAction.LEAVE_SESSION;
    }

    /**
     * Monta o conteudo do painel a partir dos fatos conhecidos agora.
     *
     * @param fpsRequested valor pedido para cg_drawfps; vazio ou nulo vira "0".
     */
    public static Snapshot snapshot(T6Config config, T6SessionState state, T6EngineCommand.Result fps,
            String fpsRequested) {
        // A null state becomes UNAVAILABLE, whose answered flag is false, so the lines below
        // report no answer instead of an unknown state.
        T6SessionState current = state != null ? state : T6SessionState.UNAVAILABLE;
        String client;
        if (config != null && config.hasMode()) {
            client = "Cliente: " + T6Config.modeLabel(config.mode) + " (" + config.mode + ")";
        } else {
            client = "Cliente: nenhum selecionado";
        }
        String folder;
        if (config != null && config.hasFolder()) {
            // An empty display name falls back to the raw directory URI.
            String shown = config.gameDirDisplay.isEmpty() ? config.gameDirUri : config.gameDirDisplay;
            folder = "Pasta do jogo: " + shown;
        } else {
            folder = "Pasta do jogo: nenhuma selecionada";
        }
        String session;
        // This is checked before the switch, so "estado desconhecido" only appears when the host
        // did answer but sent an unrecognized state.
        if (!current.answered) {
            session = "Sessão: o host não respondeu sobre esta execução";
        } else {
            switch (current.state) {
                case RUNNING:
                    session = "Sessão: host gráfico ativo, " + current.frames + " frames apresentados";
                    break;
                case IDLE:
                    session = "Sessão: o host ainda não começou a apresentar";
                    break;
                case FINISHED:
                    session = "Sessão: o host encerrou a apresentação";
                    break;
                default:
                    session = "Sessão: estado desconhecido";
                    break;
            }
        }
        String engine = current.engineAttached
                ? "Motor do jogo: inicializado"
                : "Motor do jogo: não inicializado — nenhum cliente MP/ZM foi carregado";
        String fpsLine;
        // A null result means no cg_drawfps command ran this session. In that case fpsRequested is
        // ignored.
        if (fps == null) {
            fpsLine = "cg_drawfps: não solicitado nesta sessão";
        } else {
            // A null or empty request is described as "0".
            String requested = fpsRequested == null || fpsRequested.isEmpty() ? "0" : fpsRequested;
            fpsLine = T6EngineCommand.describe(fps, "cg_drawfps", requested);
        }
        return new Snapshot(client, folder, session, engine, fpsLine);
    }

    /** Linha de rodape com o estado do host, do motor e o efeito do Voltar. */
    public static String statusLine(T6SessionState state, boolean panelOpen) {
        // The same null fallback as snapshot, so a null state reads as "no answer".
        T6SessionState current = state != null ? state : T6SessionState.UNAVAILABLE;
        StringBuilder line = new StringBuilder();
        if (!current.answered) {
            line.append("Host gráfico: o host nativo não respondeu");
        } else {
            switch (current.state) {
                case RUNNING:
                    line.append("Host gráfico ativo · ").append(current.frames);
                    // The same count is worded as engine Present() calls once the engine is
                    // attached, and as plain frames otherwise.
                    line.append(current.engineAttached
                            ? " Present() do motor contados pelo host" : " frames apresentados");
                    break;
                case IDLE:
                    line.append("Host gráfico: ainda não começou a apresentar");
                    break;
                case FINISHED:
                    line.append("Host gráfico: encerrou a apresentação");
                    break;
                default:
                    line.append("Host gráfico: estado desconhecido");
                    break;
            }
        }
        // The engine part is appended in every branch, including when the host did not answer;
        // engineAttached is then false.
        line.append(current.engineAttached
                ? " · motor do jogo: em execução (o FPS na tela é o contador do próprio motor)"
                : " · motor do jogo: não inicializado (runtime ILP32 ausente)");
        // Describes what the next Back does, matching onBack as MainActivity calls it: an open
        // panel closes, a closed one opens while the host runs or did not answer, and otherwise
        // the session is left.
        line.append(panelOpen ? " · Voltar fecha o menu"
                : !current.answered || current.isHostRunning() ? " · Voltar abre o menu do T6-Recomp"
                : " · Voltar sai da sessão");
        return line.toString();
    }
}
