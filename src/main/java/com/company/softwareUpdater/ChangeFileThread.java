/*
 * Swaps one file for another on a background thread, retrying until the old file can be deleted
 * and the new one copied to its path. ClientUpdater starts it and interrupts it when its time
 * limit passes, and each pass checks for that interrupt.
 */
package com.company.softwareUpdater;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeFileThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(ChangeFileThread.class);
    private File srcFileNew;
    private File srcFileOld;

    ChangeFileThread(File srcFileNew, File srcFileOld) {
        this.srcFileNew = srcFileNew;
        this.srcFileOld = srcFileOld;
    }

    @Override
    public void run() {

        LOG.info(" + ChangeFileThread start");
        LOG.info(" Try replace old {} on new {}", srcFileOld.getAbsoluteFile(), srcFileNew.getAbsoluteFile());
        printFilesForFolder();
        // Thread.interrupted clears the flag as it reads it; a failed delete goes straight to the
        // next pass.
        while (!Thread.interrupted()) {
            try {
                if (srcFileOld.delete()) {
                    LOG.info("Delete successful! path new file is {}", srcFileNew.getAbsoluteFile());
                    printFilesForFolder();
                    // A failed copy can leave an empty file at the old path, which the next pass
                    // deletes before retrying.
                    boolean result = ClientUpdater.copyFile(srcFileNew, srcFileOld);
                    printFilesForFolder();
                    if (result) {
                        LOG.info("result change file is {}", result);
                        break;
                    }
                }

            } catch (Exception e) {
                LOG.error("Error in ChangeFileThread {}", e.getMessage());
            }
        }
        printFilesForFolder();
        LOG.info(" - ChangeFileThread end");
    }

    /**
     * Logs names of regular files in the working directory; a null listing or other error is
     * caught and logged.
     */
    public void printFilesForFolder() {
        LOG.info("--- Print folder state ---");
        try {
            final File folder = new File(new File("").getAbsolutePath());
            final File[] listOfFiles = folder.listFiles();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {
                    LOG.info("File " + listOfFiles[i].getName());
                }
            }
        } catch (Exception e) {
            LOG.error("PrintFilesForFolder Error {} ", e.getMessage());
        }
    }
}
