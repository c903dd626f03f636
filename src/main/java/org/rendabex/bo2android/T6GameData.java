package org.rendabex.bo2android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Interpretação da pasta do jogo escolhida pelo usuário.
 *
 * <p>Dentro dela ficam diretórios {@code main}, {@code mods}, {@code players},
 * {@code zone} e os executáveis {@code t6mp.exe} e {@code t6zm.exe}.
 *
 * <p>Os fastfiles dos dois clientes são separados pelo prefixo do nome:
 * {@code mp_*.ff} para o multiplayer e {@code zm_*.ff} para os zombies. Por
 * isso a checagem do modo escolhido localiza separadamente o prefixo
 * correspondente e apenas avisa quando ele é ausente.
 */
public final class T6GameData {

    public static final String DIR_MAIN = "main";
    public static final String DIR_MODS = "mods";
    public static final String DIR_PLAYERS = "players";
    public static final String DIR_ZONE = "zone";

    /**
     * Any one of these names in the root is enough to recognise the folder. Names are compared in
     * lowercase.
     */
    private static final String[] ROOT_MARKERS = {
            T6GameData.DIR_ZONE, T6GameData.DIR_MAIN, T6GameData.DIR_PLAYERS,
            T6GameData.DIR_MODS, "t6mp.exe", "t6zm.exe",
    };

    /** Gravidade do resultado. */
    public enum Level {
        /** Pasta reconhecida e completa para o modo escolhido. */
        OK,
        /** Reconhecida, porém algo provavelmente faltará (não bloqueia). */
        WARN,
        /** Não é uma pasta do BO II — não deve iniciar. */
        FAIL
    }

    /** Resultado da análise, já em texto para a interface do usuário. */
    public static final class Result {

        public final Level level;
        public final String detail;
        /** Marcadores encontrados (ex.: "zone", "main", "t6mp.exe"). */
        public final List<String> found;
        /** Marcadores esperados e ausentes. */
        public final List<String> missing;

        Result(Level level, String detail, List<String> found, List<String> missing) {
            this.level = level;
            this.detail = detail;
            this.found = found;
            this.missing = missing;
        }

        /** Se vale a pena tentar iniciar apesar do resultado. */
        public boolean allowsStart() {
            return this.level != Level.FAIL;
        }
    }

    private T6GameData() {
    }

    /** Prefixo de fastfile esperado para o modo, ou string vazia. */
    public static String fastfilePrefixFor(String mode) {
        // Any other mode, including null, gets the empty prefix, which evaluate reports as WARN
        // with no mode chosen.
        if ("zm".equals(mode)) {
            return "zm_";
        }
        if ("mp".equals(mode)) {
            return "mp_";
        }
        return "";
    }

    /** Marcadores de raiz, para a interface de navegação. */
    public static List<String> rootMarkers() {
        List<String> markers = new ArrayList<>();
        for (String marker : ROOT_MARKERS) {
            markers.add(marker);
        }
        return markers;
    }

    /**
     * Analisa os nomes já listados.
     *
     * @param readable    se o diretório foi legível.
     * @param rootNames   nomes dentro da pasta do jogo.
     * @param zoneFastfiles nomes sob zone (e zone/all).
     * @param mode        {@code "mp"} ou {@code "zm"}.
     */
    public static Result evaluate(boolean readable, Collection<String> rootNames,
                                  Collection<String> zoneFastfiles, String mode) {
        List<String> found = new ArrayList<>();
        List<String> missing = new ArrayList<>();

        // The order of checks matters. An unreadable folder and a folder with no markers are FAIL,
        // and everything after that is at most WARN, so a recognised folder always allows start.
        if (!readable) {
            missing.add("acesso de leitura à pasta");
            return new Result(Level.FAIL, "Não foi possível ler a pasta escolhida. "
                    + "Conceda o acesso novamente.", found, missing);
        }

        List<String> names = lowerCase(rootNames);
        for (String marker : ROOT_MARKERS) {
            // found keeps the marker's own spelling, not the on-disk one.
            if (names.contains(marker.toLowerCase(Locale.ROOT))) {
                found.add(marker);
            }
        }

        if (found.isEmpty()) {
            missing.add("zone/");
            missing.add(T6GameData.DIR_MAIN + "/");
            missing.add(T6GameData.DIR_PLAYERS + "/");
            return new Result(Level.FAIL, "A pasta não parece conter dados do Black Ops II: "
                    + "não encontrei zone/, main/, players/, mods/ nem os executáveis "
                    + "t6mp.exe/t6zm.exe.", found, missing);
        }
        // DIR_ZONE is already lowercase, so this matches the lowercased root names.
        if (!names.contains(T6GameData.DIR_ZONE)) {
            missing.add("zone/ (fastfiles)");
            return new Result(Level.WARN, "Reconheci dados do BO2 (" + String.join(", ", found)
                    + "), mas não há a pasta zone/ com os fastfiles do cliente selecionado.",
                    found, missing);
        }

        String prefix = T6GameData.fastfilePrefixFor(mode);
        List<String> zones = new ArrayList<>();
        for (String name : lowerCase(zoneFastfiles)) {
            // Only .ff names count, so directory names such as all are dropped here.
            if (name.endsWith(".ff")) {
                zones.add(name);
            }
        }
        if (zones.isEmpty()) {
            missing.add("zone/*.ff");
            return new Result(Level.WARN, "A pasta zone/ existe mas não vi nenhum fastfile "
                    + "(.ff). O cliente pode falhar ao carregar o nível.", found, missing);
        }
        if (prefix.isEmpty()) {
            return new Result(Level.WARN, "Dados reconhecidos e " + zones.size()
                    + " fastfiles visíveis, mas nenhum modo foi escolhido para conferi-los.",
                    found, missing);
        }

        // Example: mode "zm" with zone names zm_a.ff, MP_B.FF and zm_c.ff gives 3 zones and 2
        // matching, so the result is OK with "2 fastfiles zm_*.ff".
        int matching = 0;
        for (String name : zones) {
            if (name.startsWith(prefix)) {
                matching++;
            }
        }
        if (matching == 0) {
            missing.add("zone/" + prefix + "*.ff");
            return new Result(Level.WARN, "Encontrei " + zones.size() + " fastfiles, mas nenhum com "
                    + "o prefixo " + prefix + " do cliente " + T6Config.modeLabel(mode)
                    + " selecionado.", found, missing);
        }
        return new Result(Level.OK, "Dados do BO2 encontrados: " + String.join(", ", found)
                + " e " + matching + " fastfiles " + prefix + "*.ff do cliente "
                + T6Config.modeLabel(mode) + ".",
                found, missing);
    }

    /** Descreve o que o cliente esperaria ver, sem comparar uma pasta. */
    public static String describeRequirement(String mode) {
        String prefix = T6GameData.fastfilePrefixFor(mode);
        if (prefix.isEmpty()) {
            return "escolha MULTIPLAYER ou ZOMBIES";
        }
        return "zone/" + prefix + "*.ff";
    }

    private static List<String> lowerCase(Collection<String> names) {
        List<String> out = new ArrayList<>();
        // Null collections and null names are skipped rather than failing.
        if (names == null) {
            return out;
        }
        for (String name : names) {
            if (name != null) {
                out.add(name.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }
}
