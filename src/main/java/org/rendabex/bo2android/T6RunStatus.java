package org.rendabex.bo2android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * O que a última execução do motor registrou em {@code t6_status.ini}: linhas
 * {@code chave=valor}, com {@code #} marcando comentários.
 */
public final class T6RunStatus {

    public static final String FILE_NAME = "t6_status.ini";

    /** Modo da última tentativa; vazio se não for um modo conhecido. */
    public String mode = "";

    /** {@code ok} quando o host iniciou. */
    public String hostLifecycle = "";

    /** {@code ok} quando a superfície Vulkan foi criada. */
    public String vulkanSurface = "";

    /** {@code ok} quando o DXVK criou o dispositivo. */
    public String dxvkDevice = "";

    /** Quantidade de quadros apresentados, como texto. */
    public String framesPresented = "";

    /** {@code ok}, {@code blocked} ou outro desfecho do boot do motor. */
    public String engineBoot = "";

    /** Motivo registrado para o desfecho do boot do motor. */
    public String engineBootReason = "";

    /** Última etapa registrada pelo host. */
    public String guestStage = "";

    /** Informação de API Vulkan registrada pelo host. */
    public String vulkanApi = "";

    /** Carimbo de tempo do fim da execução. */
    public String finishedAt = "";

    /** Houve uma execução registrada (há carimbo de fim). */
    public boolean exists() {
        // Only finished_at decides whether a run exists. A file with other keys but no finished_at
        // counts as no run.
        return !finishedAt.isEmpty();
    }

    /** O host iniciou. */
    public boolean hostStarted() {
        // Exact, case-sensitive match against the trimmed value. "OK" does not count.
        return HOST_COMPLETED.equals(hostLifecycle);
    }

    /** A superfície Vulkan foi criada. */
    public boolean surfaceCreated() {
        return CAPABILITY_OK.equals(vulkanSurface);
    }

    /** O DXVK criou o dispositivo lógico. */
    public boolean deviceCreated() {
        return CAPABILITY_OK.equals(dxvkDevice);
    }

    /** Quadros apresentados; zero se o valor não for um número. */
    public int frames() {
        try {
            // Empty, non-numeric or out-of-int-range text gives 0. Negative numbers pass through
            // unchanged.
            return Integer.parseInt(framesPresented.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** O motor concluiu o boot. */
    public boolean engineBooted() {
        return ENGINE_BOOTED.equals(engineBoot);
    }

    /** O boot do motor foi bloqueado. */
    public boolean engineBlocked() {
        return ENGINE_BLOCKED.equals(engineBoot);
    }

    /** O host iniciou e a superfície Vulkan foi criada. */
    public boolean hostProvenWorking() {
        return hostStarted() && surfaceCreated();
    }

    /** Carrega o arquivo; ausente ou ilegível vira uma execução que nunca houve. */
    public static T6RunStatus load(File file) {
        if (file == null || !file.isFile()) {
            return new T6RunStatus();
        }
        String text;
        try (InputStream in = new FileInputStream(file)) {
            byte[] all = new byte[(int) file.length()];
            int read = in.read(all);
            // An empty file gives "", which parse() turns into a status with every field empty.
            text = read <= 0 ? "" : new String(all, 0, read, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            return new T6RunStatus();
        }
        return parse(text);
    }

    public static T6RunStatus parse(String text) {
        T6RunStatus status = new T6RunStatus();
        if (text == null) {
            return status;
        }
        Map<String, String> values = new LinkedHashMap<>();
        // Lines are split on "\n" only. For CRLF files, the trim below removes the leftover '\r'.
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            // "#" marks a comment only at the start of a trimmed line. A '#' inside a value is
            // kept.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            int equals = trimmed.indexOf('=');
            // The line is split at the first '=', so values may contain '='. Lines without '=' or
            // with an empty key are ignored, and a repeated key keeps its last value.
            if (equals > 0) {
                values.put(trimmed.substring(0, equals).trim(), trimmed.substring(equals + 1).trim());
            }
        }
        status.mode = value(values, "mode");
        status.hostLifecycle = value(values, "host_lifecycle");
        status.vulkanSurface = value(values, "vulkan_surface");
        status.dxvkDevice = value(values, "dxvk_device");
        status.framesPresented = value(values, "frames_presented");
        status.engineBoot = value(values, "engine_boot");
        status.engineBootReason = value(values, "engine_boot_reason");
        status.vulkanApi = value(values, "vulkan_api");
        status.guestStage = value(values, "guest_stage");
        status.finishedAt = value(values, "finished_at");
        // Um modo desconhecido não é aceito.
        if (!T6Config.isKnownMode(status.mode)) {
            status.mode = "";
        }
        return status;
    }

    private static String value(Map<String, String> values, String key) {
        String found = values.get(key);
        return found == null ? "" : found;
    }

    private static final String HOST_COMPLETED = "ok";
    private static final String CAPABILITY_OK = "ok";

    private static final String ENGINE_BOOTED = "ok";

    private static final String ENGINE_BLOCKED = "blocked";

}
