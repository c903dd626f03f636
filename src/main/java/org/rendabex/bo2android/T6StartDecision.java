/*
 * Checks run in a fixed order (folder selected, folder validation allows start, mode chosen) and
 * the first failure returns a Decision with both flags false and its own reason. Once all pass,
 * the code is READY, the host may launch, and engine loading follows engineRuntimeAvailable.
 * describeLaunch turns a Decision into the user-facing message.
 */
package org.rendabex.bo2android;

/**
 * Decisao pura sobre o inicio. Trata host grafico e motor do jogo como dois
 * componentes independentes: a janela SDL3 com superficie Vulkan pode iniciar
 * antes de um cliente MP/ZM ser carregado.
 */
public final class T6StartDecision {
    public enum Code {
        READY,
        NO_FOLDER,
        FOLDER_UNUSABLE,
        NO_MODE
    }

    public static final class Decision {
        public final Code code;
        public final boolean canLaunchHost;
        public final boolean canLoadEngine;
        public final String reason;

        Decision(Code code, boolean canLaunchHost, boolean canLoadEngine, String reason) {
            this.code = code;
            this.canLaunchHost = canLaunchHost;
            this.canLoadEngine = canLoadEngine;
            this.reason = reason;
        }
    }

    private T6StartDecision() {
    }

    public static Decision evaluate(T6Config config, T6GameData.Result validation,
                                    boolean engineRuntimeAvailable, String engineRuntimeReason) {
        if (config == null || !config.hasFolder()) {
            return new Decision(Code.NO_FOLDER, false, false, "Nenhuma pasta do jogo foi selecionada.");
        }
        // A null validation counts as unusable. Because this runs before the mode check, an
        // invalid folder with no mode reports FOLDER_UNUSABLE.
        if (validation == null || !validation.allowsStart()) {
            String detail = validation == null ? "A pasta não foi validada." : validation.detail;
            return new Decision(Code.FOLDER_UNUSABLE, false, false, detail);
        }
        if (!config.hasMode()) {
            return new Decision(Code.NO_MODE, false, false,
                    "Escolha MULTIPLAYER ou ZOMBIES antes de iniciar.");
        }
        // The reason is filled in even when the engine runtime is available. describeLaunch only
        // shows it when canLoadEngine is false.
        String engineReason = engineRuntimeReason == null || engineRuntimeReason.isEmpty()
                ? "O runtime do motor não está disponível nesta compilação."
                : engineRuntimeReason;
        return new Decision(Code.READY, true, engineRuntimeAvailable, engineReason);
    }

    public static String describeLaunch(Decision decision, T6Config config) {
        // A null decision yields an empty string. A blocked one yields its own reason.
        if (decision == null || !decision.canLaunchHost) {
            return decision == null ? "" : decision.reason;
        }
        // config is dereferenced here. evaluate only sets canLaunchHost after confirming config is
        // non-null.
        String mode = T6Config.modeLabel(config.mode);
        if (decision.canLoadEngine) {
            return "Cliente " + mode + " pronto para iniciar.";
        }
        return "Cliente " + mode + " selecionado e pasta validada. O host gráfico será iniciado "
                + "(janela SDL3, superfície Vulkan e DXVK D3D11), mas o cliente não pode carregar ainda: "
                + decision.reason;
    }
}
