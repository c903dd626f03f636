package org.rendabex.bo2android;

/**
 * Decisao pura sobre qual versao do codigo-fonte esta em uso e se uma versao
 * remota deve ser oferecida.
 */
final class T6SourceState {
    private T6SourceState() {
    }

    /**
     * A atualizacao baixada so vale quando existe, teve os arquivos
     * verificados e e mais nova do que a versao embutida.
     */
    static boolean useUpdate(int updateCode, boolean filesVerify, int embeddedCode) {
        // A code of 0 or less means no update. Example: update 12 (verified) over embedded 10 is
        // used; update 12 over embedded 12 is not.
        return updateCode > 0 && filesVerify && updateCode > embeddedCode;
    }

    /** Codigo da versao em uso: a atualizacao quando valida, a embutida caso contrario. */
    static int installedCode(int updateCode, boolean filesVerify, int embeddedCode) {
        return useUpdate(updateCode, filesVerify, embeddedCode) ? updateCode : embeddedCode;
    }

    /** Oferece a versao remota quando e mais nova e compativel com o APK instalado. */
    static boolean offerRemote(int remoteCode, int remoteMinApkCode, int installedApkCode, int installedSourceCode) {
        // Example: remote 15 needing APK 3 while APK 2 is installed is not offered.
        return remoteCode > installedSourceCode && remoteMinApkCode <= installedApkCode;
    }
}
