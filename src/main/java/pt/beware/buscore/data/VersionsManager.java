/*
 * Keeps the list of CICs as a Gson JSON array in a file named app_versions inside the app's
 * private versions directory. Each read loads the file again, so getCIC scans a fresh list on
 * every call. saveCICs clears each CIC's to-delete flag and then replaces the whole file, and
 * errors on either side are only printed.
 */
package pt.beware.buscore.data;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import pt.beware.buscore.BusCore;
import pt.beware.buscore.domain.CIC;

public class VersionsManager {
    public static List<CIC> getCICs() {
        return loadFromFile();
    }

    public static void saveCICs(List<CIC> cics) {
        Gson gson = new Gson();
        // Because the flag is cleared before serialising, every CIC read back from the file has
        // toDelete false.
        for (CIC cic : cics) {
            cic.setToDelete(false);
        }
        String jsonCICs = gson.toJson(cics);
        saveToFile(jsonCICs);
    }

    /**
     * Returns the first CIC with a matching id, or null. The loop is safe without a null check
     * because loadFromFile never returns null.
     */
    public static CIC getCIC(int cicId) {
        List<CIC> cics = getCICs();
        for (CIC currentCIC : cics) {
            if (currentCIC.getId() == cicId) {
                return currentCIC;
            }
        }
        return null;
    }

    private static void saveToFile(String versions) {
        File dir = BusCore.getInstance().getDir("versions", Context.MODE_PRIVATE);
        File file = new File(dir, "app_versions");
        try {
            // The old file is removed before the new JSON is written, so nothing of the previous
            // list remains.
            file.delete();
            file.createNewFile();
            FileOutputStream outstream = new FileOutputStream(file);
            outstream.write(versions.getBytes());
            outstream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when the file is missing, holds JSON null, or fails to parse, so
     * callers never receive null.
     */
    private static ArrayList<CIC> loadFromFile() {
        Gson gson = new Gson();
        File dir = BusCore.getInstance().getDir("versions", Context.MODE_PRIVATE);
        File file = new File(dir, "app_versions");
        FileInputStream stream;
        ArrayList<CIC> cics = new ArrayList<CIC>();
        try {
            if (!file.exists()) {
                return new ArrayList<CIC>();
            }
            stream = new FileInputStream(file);

            try {
                List<CIC> versions = gson.fromJson(new InputStreamReader(stream), new TypeToken<List<CIC>>() {
                }.getType());

                if (versions != null) {
                    cics = new ArrayList<CIC>(versions);
                }
            } finally {
                // Closing in finally releases the stream even when parsing throws; the outer catch
                // then returns cics, which is still empty.
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cics;
    }
}
