package com.telbenor.lomag.lomagweb.utils;

import java.io.File;

public class DeleteFiles {

    /**
     * Deletes the file or folder at the path with everything inside it.
     */
    public static void deleteRecursive(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }
}
