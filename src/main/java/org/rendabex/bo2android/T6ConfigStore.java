package org.rendabex.bo2android;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Read and update t6_config.ini.
 *
 * Updating a field always goes through load + modify + save, never through a
 * fresh file built from scratch, so fields the caller does not touch keep
 * their stored values.
 */
final class T6ConfigStore
{
    /**
     * The config file; every load and update goes through this path.
     */
    private final File file;

    T6ConfigStore(File file)
    {
        this.file = file;
    }

    File file()
    {
        return file;
    }

    /** Read the current state. A missing or unreadable file is an empty config,
     *  never an exception. */
    T6Config load()
    {
        return T6Config.load(file);
    }

    /**
     * Apply {@code change} to the current contents and write the result.
     * Exactly one save per call.
     */
    T6Config update(Consumer<T6Config> change) throws IOException
    {
        // If change throws, nothing is saved and the file keeps its previous contents.
        T6Config config = T6Config.load(file);
        change.accept(config);
        config.save(file);
        // The returned object already carries the updatedAt stamped by save.
        return config;
    }
}
