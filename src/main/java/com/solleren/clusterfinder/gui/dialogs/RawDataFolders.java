/*
 * Maps a project and an assay to a raw-data folder beside the project file, at <project
 * folder>/RawData/<method name>, creating it on demand. Returns null if creation fails.
 */
package com.solleren.clusterfinder.gui.dialogs;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RawDataFolders {

    public static File getRawDataFolder(ClusterFinderProject project, AssayMethod assay) {
        // The project must already have a file on disk, since the folder is derived from that
        // file's parent.
        File workFolderPath = project.getProjectFile().getParentFile();

        // Each run of whitespace becomes a single underscore; for example, "Gel  Scan A" becomes
        // "Gel_Scan_A".
        File methodRawDataPath = new File(workFolderPath.getAbsolutePath() + File.separator + "RawData" + File.separator + assay.getMethodName().replaceAll("\\s+", "_"));

        // Only existence is checked, so an ordinary file at this path is returned unchanged.
        if (!methodRawDataPath.exists()) {
            try {

               // createDirectories also creates RawData if it does not exist
               // yet; callers get null on any failure.
               methodRawDataPath = Files.createDirectories(Paths.get(methodRawDataPath.getAbsolutePath())).toFile();

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return methodRawDataPath;
    }
}
