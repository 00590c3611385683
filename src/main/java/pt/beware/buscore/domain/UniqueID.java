/*
 * Gives one id per installation. The first call reads the id file in the app's files directory, or
 * writes a new random UUID there, and caches the result in the static instance. Later calls return
 * that instance.
 */
package pt.beware.buscore.domain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.misc.Config;

/**
 * The id of this installation: a random UUID made on first use and kept in a private file named
 * by the profile (R.string.flavor_id_filename), so it stays the same across runs.
 */
public class UniqueID {

    private static UniqueID instance;

    private String id;

    private UniqueID(String id) {
        this.id = id;
    }

    /**
     * Synchronized, so two threads making the first call can't each write a different id.
     */
    public static synchronized UniqueID getUniqueID() {
        if (instance == null) {
            File file = new File(BusCore.getInstance().getFilesDir(), Config.getProfile().getIDFilename());
            String id = null;
            try {
                if (file.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(file));
                    id = reader.readLine();
                    reader.close();
                }
                if (id == null || id.trim().isEmpty()) {
                    id = UUID.randomUUID().toString();
                    FileWriter writer = new FileWriter(file);
                    writer.write(id);
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (id == null) {
                    id = UUID.randomUUID().toString();
                }
            }
            // Stored ids are trimmed.
            instance = new UniqueID(id.trim());
        }
        return instance;
    }

    public String getId() {
        return id;
    }
}
