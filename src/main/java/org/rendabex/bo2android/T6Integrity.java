package org.rendabex.bo2android;

import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Verificação de integridade do próprio APK pela IDENTIDADE DO SIGNATÁRIO: o SHA-256 dos
 * certificados instalados é comparado com o certificado esperado, não o hash do arquivo.
 */
public final class T6Integrity {

    /** SHA-256 hexadecimal de {@code data}, em minúsculas. */
    public static String sha256Hex(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(d.length * 2);
            // Masking with 0xff keeps each byte in 0..255, so every byte becomes exactly two hex
            // digits. The 32 digest bytes give 64 characters.
            for (byte b : d) sb.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 é obrigatório em toda implementação Android/Java — impossível em prática.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Confere uma lista de signatários (hex). Esperado nulo ou vazio, passa tudo; lista de
     * signatários nula nunca passa.
     */
    public static boolean matches(String expectedHex, String[] actualSignatures) {
        if (expectedHex == null || expectedHex.isEmpty()) return true;
        if (actualSignatures == null) return false;
        for (String a : actualSignatures) {
            // The comparison ignores case, and a null entry never matches. One matching signer out
            // of the list is enough.
            if (expectedHex.equalsIgnoreCase(a)) return true;
        }
        return false;
    }

    private T6Integrity() {}

    /** Signatários deste APK em execução, no formato de {@link #sha256Hex}; null se indisponível. */
    public static String[] installedSigners(android.content.Context ctx) {
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            android.content.pm.Signature[] sigs;
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                android.content.pm.PackageInfo info = pm.getPackageInfo(
                        ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return null;
                // With several signers, only the current content signers are listed. With one, the
                // whole rotation history is listed, so the expected value may match an older
                // certificate in the lineage.
                sigs = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                //noinspection deprecation
                sigs = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            // Both this null and a missing package reach problem() as "none".
            if (sigs == null) return null;
            String[] out = new String[sigs.length];
            for (int i = 0; i < sigs.length; i++) out[i] = sha256Hex(sigs[i].toByteArray());
            return out;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A violação, ou null quando o APK está assinado pelo certificado esperado. */
    public static String problem(android.content.Context ctx) {
        String[] sigs = installedSigners(ctx);
        if (matches("a54b28d5675941c1d39d6937b4f8e4c69966dede417aca2785bd8dc840c8d1d8", sigs)) return null;
        String got = (sigs == null || sigs.length == 0) ? "none"
                : sigs[0].substring(0, 16) + "...";
        return "signed by " + got + ", expected "
                + "a54b28d5675941c1d39d6937b4f8e4c69966dede417aca2785bd8dc840c8d1d8".substring(0, 16) + "...";
    }
}
