/*
 * Stores the player name in playername.txt inside a folder the user granted through the Storage
 * Access Framework. It finds the file among the direct children of the tree's root document and
 * creates it on first write. It opens streams for reading or writing that file. A successful
 * lookup is kept in lookedUp and cachedFile, so later calls reuse the first answer and do not see
 * files added or removed afterwards. ready() only checks that the URI is a tree with a root id and
 * does not list the folder.
 */
package org.rendabex.bo2android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * playername.txt dentro de uma árvore de documentos concedida pelo SAF.
 */
final class T6SafStore implements T6PlayerName.Store {
    private static final String TAG = "t6android";

    private final ContentResolver resolver;
    private final Uri tree;
    private final String description;

    /**
     * Needed beside cachedFile because a null cachedFile alone cannot tell "not searched yet" from
     * "searched and not found".
     */
    private boolean lookedUp;
    private Uri cachedFile;

    T6SafStore(Context context, Uri tree, String description) {
        this.resolver = context.getContentResolver();
        this.tree = tree;
        // A null or empty description falls back to the tree URI's text. That text is what
        // describe() returns and what the creation log shows.
        this.description = (description == null || description.isEmpty())
                ? String.valueOf(tree) : description;
    }

    /** Nulo se o URI da árvore não puder ser lido. */
    static T6SafStore forTree(Context context, String stored, String description) {
        // A stored string that cannot be parsed yields no store, so callers must check for null,
        // as syncInto does.
        Uri tree = T6TreeAccess.parse(stored);
        return tree == null ? null : new T6SafStore(context, tree, description);
    }

    @Override
    public boolean ready() {
        // A URI that is not a tree is rejected here without touching the provider.
        if (tree == null || !DocumentsContract.isTreeUri(tree)) {
            return false;
        }
        try {
            return directoryId() != null;
        } catch (SecurityException denied) {
            Log.i(TAG, "playername: no permission for the game folder: " + denied);
            return false;
        } catch (RuntimeException broken) {
            Log.i(TAG, "playername: the game folder did not respond: " + broken);
            return false;
        }
    }

    @Override
    public boolean exists() throws IOException {
        // The first call may list the folder and can throw IOException if the folder is unusable
        // or unreadable.
        return document() != null;
    }

    @Override
    public InputStream openRead() throws IOException {
        Uri file = document();
        if (file == null) {
            throw new FileNotFoundException("playername.txt");
        }
        InputStream in = resolver.openInputStream(file);
        if (in == null) {
            throw new IOException("o provedor não abriu playername.txt para leitura");
        }
        return in;
    }

    /** Cria playername.txt se ainda não existir. */
    @Override
    public OutputStream openWrite() throws IOException {
        // create() updates the cache, so a later exists() or openRead() finds the new file without
        // listing again.
        Uri file = document();
        if (file == null) {
            file = create();
        }
        OutputStream out = null;
        try {
            // "wt" trunca o conteúdo antigo; alguns provedores recusam esse modo.
            out = resolver.openOutputStream(file, "wt");
        } catch (IllegalArgumentException | SecurityException refused) {
            Log.i(TAG, "playername: o provedor recusou \"wt\", tentando \"w\": " + refused);
        }
        // out is still null here either when "wt" threw and was logged or when the provider
        // returned null. In both cases plain "w" is tried next.
        if (out == null) {
            out = resolver.openOutputStream(file, "w");
        }
        if (out == null) {
            throw new IOException("o provedor não abriu playername.txt para escrita");
        }
        return out;
    }

    @Override
    public String describe() {
        return description;
    }

    /** O documento raiz da própria árvore; nulo caso a árvore não tenha um diretório utilizável. */
    private String directoryId() {
        try {
            // getTreeDocumentId throws IllegalArgumentException for a URI that is not a tree. That
            // case is turned into null for ready(), document() and create().
            return DocumentsContract.getTreeDocumentId(tree);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** Procura playername.txt listando os filhos da pasta; o resultado fica em cache. */
    private Uri document() throws IOException {
        if (lookedUp) {
            return cachedFile;
        }
        String directoryId = directoryId();
        if (directoryId == null) {
            throw new IOException("a pasta do jogo não é um diretório utilizável");
        }
        // Only the direct children of the root document are listed, so a playername.txt in a
        // subfolder is never found.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, directoryId);
        String[] columns = {
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_DOCUMENT_ID
        };
        try (Cursor cursor =
                     resolver.query(children, columns, null, null, null)) {
            if (cursor == null) {
                throw new IOException("o provedor não listou a pasta do jogo");
            }
            while (cursor.moveToNext()) {
                // The name must match exactly, case included, and the first matching child wins.
                if (!"playername.txt".equals(cursor.getString(0))) {
                    continue;
                }
                cachedFile = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(1));
                lookedUp = true;
                return cachedFile;
            }
        } catch (SecurityException denied) {
            // The permission error becomes an IOException so callers handle one exception type.
            // lookedUp stays false, so the next call lists again.
            throw new IOException("sem permissão para ler a pasta do jogo: " + denied);
        }
        // A miss is cached too, so openWrite() right after exists() returns false goes straight to
        // create().
        lookedUp = true; // Nenhum filho com esse nome.
        cachedFile = null;
        return null;
    }

    /** Cria playername.txt vazio na pasta do jogo. */
    private Uri create() throws IOException {
        String directoryId = directoryId();
        if (directoryId == null) {
            throw new IOException("a pasta do jogo não é um diretório utilizável");
        }
        // The parent URI is built under the tree so the folder grant covers the createDocument
        // call.
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, directoryId);
        try {
            Uri created = DocumentsContract.createDocument(
                    resolver, parent, "text/plain", "playername.txt");
            if (created == null) {
                throw new IOException("o provedor não criou playername.txt");
            }
            Log.i(TAG, "playername: playername.txt criado em " + description);
            cachedFile = created;
            lookedUp = true;
            return created;
        } catch (SecurityException denied) {
            throw new IOException("sem permissão para criar playername.txt"
                    + " na pasta do jogo: " + denied);
        }
    }

    /**
     * Depois de mudar a pasta, grava o nome de jogador na nova. Nome nulo ou vazio não faz nada.
     */
    static void syncInto(Context context, String stored, String description, String playerName) {
        // A null or empty name returns before any store is built, so nothing is written to the new
        // folder.
        if (playerName == null || playerName.isEmpty()) {
            return;
        }
        T6SafStore store = T6SafStore.forTree(context, stored, description);
        if (store == null) {
            return;
        }
        // The outcome is only logged; a failed save is not reported to the caller.
        T6PlayerName.Result result = T6PlayerName.save(store, playerName);
        Log.i(TAG, "playername: synced into the new folder -> " + result.message);
    }
}
