/*
 * Unpacks update archives into the clientUpdateData folder in the working directory. unZip reads
 * entries through ZipFile, writes each one directly by its name and returns every name written, or
 * an empty array on any failure. subFolderUnZip streams the entries, creates directories, returns
 * only top-level entries named ComProxy.jar, AgentService.jar or AgentService.exe, and throws on
 * IOException. Both skip entries that resolve outside the folder.
 */
package com.company;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnzipUtil {
    private final static Logger LOG = LoggerFactory.getLogger(UnzipUtil.class);
    /**
     * Starts with a separator because it is appended directly to the working directory path.
     */
    public static String JARS_FOR_UPDATE_FOLDER = File.separator + "clientUpdateData";
    public static String AGENT_JAR_NAME = "AgentService.jar";
    public static String AGENT_EXE_NAME = "AgentService.exe";
    public static String COMPROXY_JAR_NAME = "ComProxy.jar";

    @SuppressWarnings("unused")
    public static String[] unZip(String archiveName) {

        File file = new File(archiveName);
        File dir = null;
        ArrayList<String> fileNames = new ArrayList<String>();
        if (!file.exists() || !file.canRead()) {
            LOG.error("File {} cannot be read", archiveName);
            return new String[0];
        }
        try {
            ZipFile zip = new ZipFile(archiveName);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            dir = new File(new File("").getAbsolutePath() + JARS_FOR_UPDATE_FOLDER);
            // mkdir creates only this one folder, and unZip creates no subfolders for entries.
            dir.mkdir();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                LOG.info(entry.getName());
                File target = new File(dir.getAbsolutePath(), entry.getName());
                // skip entries that would be written outside the target folder
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    LOG.error("Skip entry outside target folder {}", entry.getName());
                    continue;
                }
                // write closes both streams, so each entry gets its own input and output stream.
                write(zip.getInputStream(entry),
                        new BufferedOutputStream(new FileOutputStream(target)));
                fileNames.add(entry.getName());
            }

            zip.close();
            return fileNames.toArray(new String[fileNames.size()]);

        } catch (IOException e) {
            LOG.error("Error unZip {}", e);
            return new String[0];
        }

    }


    public static String[] subFolderUnZip(String archiveName) throws IOException {
        // This method does not create out itself; parent.mkdirs creates it when the first file
        // entry is written.
        File out = new File(new File("").getAbsolutePath() + JARS_FOR_UPDATE_FOLDER);

        File source = new File(archiveName);

        ZipInputStream zis = new ZipInputStream(new FileInputStream(source));

        ZipEntry entry = zis.getNextEntry();
        ArrayList<String> fileNames = new ArrayList<String>();

        while (entry != null) {
            File file = new File(out.getAbsolutePath(), entry.getName());
            // skip entries that would be written outside the target folder
            if (!file.getCanonicalPath().startsWith(out.getCanonicalPath() + File.separator)) {
                LOG.error("Skip entry outside target folder {}", entry.getName());
            } else if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                File parent = file.getParentFile();

                if (!parent.exists()) {
                    parent.mkdirs();
                }

                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

                // Each read copies up to 400 KB of the current entry, and ZipInputStream returns
                // -1 at the end of that entry, not at the end of the archive.
                byte[] buffer = new byte[1024 * 400];
                int location;
                while ((location = zis.read(buffer)) != -1) {
                    bos.write(buffer, 0, location);
                }

                bos.flush();
                bos.close();
                // Names are compared in full, so sub/AgentService.jar is extracted but not
                // returned.
                if (entry.getName().equals(COMPROXY_JAR_NAME)
                        | entry.getName().equals(AGENT_JAR_NAME)
                        | entry.getName().equals(AGENT_EXE_NAME)
                        ) {
                    fileNames.add(entry.getName());
                }

            }
            entry = zis.getNextEntry();
        }

        return fileNames.toArray(new String[fileNames.size()]);


    }

    /**
     * Copies until read returns -1 and then closes both streams, so callers must not reuse them.
     */
    private static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        out.close();
        in.close();
    }


}
