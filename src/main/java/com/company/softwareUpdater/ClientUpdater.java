/*
 * Replaces the application's jars with versions unpacked from an update archive. Each jar is
 * backed up to oldVersion, and the agent and ComProxy are stopped before the first swap. A
 * ChangeFileThread then swaps the file under a 30-second limit, after which agent/libs is
 * refreshed. Results are three-element arrays of status, numeric code and message. A null status
 * from the stop step means success. Static fields carry the current jar's paths, read by
 * copyFile's log lines, and a flag that keeps the services from being stopped twice.
 */
package com.company.softwareUpdater;

import com.company.UnzipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(ClientUpdater.class);

    /**
     * Rewritten by updateJar for each jar and read by copyFile's log messages.
     */
    private static String oldJarPath = "";
    private static String newJarPath = "";
    private static String copyOldJarPath = "";
    private static String def_filename = "update_agent";
    private static String baseFileName = "tasks" + File.separator;
    private static String fileExtension = ".tsk";
    /**
     * Set by stopComProxyAndAgent and never cleared in this class, so after the first stop no
     * later jar stops the services again.
     */
    private static boolean comProxyIsStopped = false;
    /**
     * Milliseconds changeJar waits for the file swap.
     */
    private static final long timeOut = 30 * 1000;
    /**
     * Also used by KKTUpdater as the pause after stopping services.
     */
    public static final long COMPROXY_STOP_TIME_OUT = 1000*15;

    /**
     * Both names start with a separator so they append straight onto an absolute directory path.
     */
    private static final String AGENT_LIBS_FOLDER_NAME = File.separator + "agent" + File.separator + "libs";
    private static final String COMPROXY_LIBS_FOLDER_NAME = File.separator + "libs";

    private static boolean updateLibFolders = false;

    public static void main(String[] args) throws Exception {
        update("data.zip", "7777");
    }

    public static String[] update(String archiveName, String agentServicePID) throws Exception {
        return updateJars(UnzipUtil.subFolderUnZip(archiveName), agentServicePID);
    }

    /**
     * Returns at the first jar whose status is not SUCCESS. A jar missing from the update folder
     * gives an empty status and also ends the loop. An empty name list returns three nulls. The
     * unpacked folder is removed on every return.
     */
    private static String[] updateJars(String[] jarNames, String agentServicePID) {
        String [] resultData = new String[3];
        for (String jarName : jarNames) {
            resultData = updateJar(jarName, agentServicePID);
            if (resultData[0] != "SUCCESS") {
                deleteClientUpdateDataAndDir();
                return resultData;
            }
        }
        deleteClientUpdateDataAndDir();
        return resultData;
    }

    /**
     * Deletes the folder's contents recursively, then the folder; File.delete reports failure only
     * by returning false, so nothing here throws.
     */
    private static void deleteClientUpdateDataAndDir() {
        File dir = new File(new File("").getAbsolutePath() + UnzipUtil.JARS_FOR_UPDATE_FOLDER);
        if(dir.isDirectory()) {
            for (File c : dir.listFiles()) {
                delete(c);
            }
        }
        dir.delete();
    }

    /**
     * Runs after every successful jar swap. If the update holds agent/libs, the live agent/libs
     * files are removed and replaced by the update's copies; otherwise the live folder is
     * untouched.
     */
    private static void replaceFolders() throws IOException {
            File agentFolderForUpdate = new File(new File("").getAbsolutePath() + AGENT_LIBS_FOLDER_NAME);
            File agentFolderWithUpdate = new File(new File("").getAbsolutePath() + UnzipUtil.JARS_FOR_UPDATE_FOLDER + AGENT_LIBS_FOLDER_NAME);
        if (agentFolderWithUpdate.exists()) {
            deleteAgentFiles(agentFolderForUpdate);
            copyFolder(agentFolderWithUpdate, agentFolderForUpdate);
        }
            updateLibFolders = true;
    }

    /**
     * The parent is retried after each child, which succeeds once the last child is gone; a plain
     * file has a null listing and is deleted directly.
     */
    private static void delete(File file) {
        File[] fileList = file.listFiles();
        if(fileList != null) {
            for (File childFile : file.listFiles()) {

                if (childFile.isDirectory()) {
                    delete(childFile);
                } else {
                    childFile.delete();
                }
                file.delete();
            }
        } else {
            file.delete();
        }
    }

    /**
     * Removes only direct entries; a subdirectory that still holds files stays, since File.delete
     * cannot remove it.
     */
    private static void deleteAgentFiles(File file) {
        File[] fileList = file.listFiles();
        for (File f : fileList) {
            File currentFile = new File(file.getAbsolutePath(), f.getName());
            currentFile.delete();
        }
    }

    /**
     * Copies top-level files of src into an existing dest in 1 KB chunks; a directory entry makes
     * FileInputStream throw, ending the copy with an IOException.
     */
    public static void copyFolder(File src, File dest)
            throws IOException{
        String[] files = src.list();
        if(files != null)
        {
            for (String file : files)
            {
                InputStream in = new FileInputStream(src + File.separator + file);
                OutputStream out = new FileOutputStream(dest + File.separator + file);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) > 0){
                    out.write(buffer, 0, length);
                }
                in.close();
                out.close();
                LOG.info("Copy {}", dest.getAbsolutePath() );
            }
        }
    }
    private static String[] updateJar(String newJarName, String agentServicePID)  {
        String [] resultData = new String[3];
        try {
            LOG.info("Start update jar {}", newJarName);
            File jarFile = new File("");
            // The new jar is looked for under JARS_FOR_UPDATE_FOLDER and replaces the same-named
            // file in the working directory.
            File newJarFile = new File(jarFile.getAbsolutePath() + UnzipUtil.JARS_FOR_UPDATE_FOLDER + File.separator + newJarName);
            oldJarPath = jarFile.getAbsolutePath() + File.separator + newJarName;
            newJarPath = newJarFile.getAbsolutePath();
            if(!newJarFile.exists()) {
                LOG.info("No new jar file");
                // An empty status, unlike null or SUCCESS, marks a jar absent from the update;
                // updateJars stops on it.
                resultData[0] = "";
                resultData[1] = "";
                resultData[2] = "";
                return resultData;
            }
            LOG.info("Old Jar Path : " + oldJarPath);
            LOG.info("New Jar Path : " + newJarPath);
            File oldVersionDir = new File(jarFile.getAbsolutePath()+File.separator + "oldVersion");
            // mkdir returning false for an existing folder is ignored; the backup of app.jar goes
            // to oldVersion/old_app.jar, overwriting any earlier one.
            oldVersionDir.mkdir();
            copyOldJarPath = oldVersionDir.getAbsolutePath() + File.separator + "old_" + newJarName;
            LOG.info("Copy old jar path : " + copyOldJarPath);
            File oldJarFile = new File(oldJarPath);
            File copyOldJarFile = new File(copyOldJarPath);
            try {
                // Only an IOException from copyFile, raised while creating or closing a file,
                // gives ERROR COPY OLD FILE; a false return lets the update go on.
                copyFile(oldJarFile, copyOldJarFile);
            } catch (IOException e) {
                LOG.error(e.getMessage());
                resultData[0] = "ERROR";
                resultData[1] = "1";
                resultData[2] = "ERROR COPY OLD FILE";
                return resultData;
            }
            if (!comProxyIsStopped) {

                resultData = waitStopServices(agentServicePID);
                if (resultData[0] != null)
                    return resultData;
            }
            resultData = changeJar(new File(newJarPath), new File(oldJarPath));
        } catch (Throwable tw) {
            LOG.error(tw.getMessage() + " " + tw.getLocalizedMessage());
        }
        return resultData;
    }

    /**
     * A null status means both stop commands ran; the 15-second pause follows before any file is
     * touched.
     */
    private static String[] waitStopServices(String agentServicePID)
            throws InterruptedException {
        String [] resultData = stopComProxyAndAgent(agentServicePID);
        if (resultData[0] != null)
            return resultData;
        Thread.sleep(COMPROXY_STOP_TIME_OUT);
        return resultData;
    }

    private static String[] changeJar(File newJarFile, File oldJarFile){
        String [] resultData = new String[3];
        ChangeFileThread changeFileThread = new ChangeFileThread(newJarFile, oldJarFile);
        changeFileThread.start();

        long timePoint = System.currentTimeMillis();
        // Polls isAlive until the thread ends or 30 seconds pass; on timeout it interrupts the
        // thread and returns without waiting for it.
        while (changeFileThread.isAlive()) {
            if (timePoint + timeOut < System.currentTimeMillis()) {
                changeFileThread.interrupt();
                LOG.error("Time out error delete file");
                resultData[0] = "ERROR";
                resultData[1] = "1";
                resultData[2] = "ERROR CHANGE FILE : "+newJarFile.getName();
                return resultData;
            }
        }
        LOG.info("updateJars successful");
        try {
            replaceFolders();
        } catch (IOException e) {
            LOG.error("Can not update agent folder");
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ERROR CHANGE AGENT LIBS FILE : "+newJarFile.getName();
            return resultData;
        }
        // On success only the status is set; code and message stay null.
        resultData[0] = "SUCCESS";
        return resultData;
    }

    /**
     * Creates dest if missing; FileOutputStream then truncates it and transferFrom copies
     * source.size() bytes from position 0. Opening or transfer errors are logged and return false.
     * IOException from createNewFile or from closing propagates. Log lines name the current jar's
     * backup pair, whatever files were passed.
     */
    public static boolean copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
            LOG.info("Copy " + oldJarPath + " to " + copyOldJarPath + " successful");
        } catch (Exception e) {
            LOG.error("Error copy " + oldJarPath + " to " + copyOldJarPath + " " + e.getMessage());
            return false;
        }
        finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        return true;
    }

    public static void deleteTaskToUpdate() {
        deleteTaskToUpdate(def_filename);
    }

    public static void deleteTaskToUpdate(String filename) {
        // baseFileName already ends in a separator and File collapses the doubled one, so the
        // default resolves to tasks/update_agent.tsk under the working directory.
        String pathTofile = new File("").getAbsolutePath() + File.separator+baseFileName+File.separator + filename + fileExtension;
        LOG.info("Delete task file {} ", pathTofile);
        File file = new File(pathTofile);
        if (file.exists()) {
            if (file.delete())
                LOG.info("Delete successful {} ", file.getAbsoluteFile());
            else
                LOG.info("Can not delete {} ", file.getAbsoluteFile());
        } else
            LOG.info("Task file not exist {} ", file.getAbsoluteFile());
    }

    /**
     * The agent is killed before ComProxy is stopped; failing to launch either command, or an
     * interrupt, gives ERROR with code 1, and success leaves the status null.
     */
    public static String[] stopComProxyAndAgent(String agentServicePID) {
        String [] resultData = new String[3];
        try {
            LOG.info("Stopping ComProxy and Agent");
            stopAgent(agentServicePID);
            Process process = Runtime.getRuntime().exec("net stop ComProxy");
            process.waitFor();
            comProxyIsStopped = true;
            LOG.info("Stop ComProxy successful");
        } catch (IOException e) {
            LOG.error("Error stop ComProxy " + e.getMessage());
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ERROR STOP COMPROXY";

        } catch (InterruptedException e1) {
            LOG.error("Error interrupt stop ComProxy " + e1.getMessage());
            LOG.error("Error stop ComProxy " + e1.getMessage());
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ERROR INTERRUPT STOP COMPROXY";
        }
        return resultData;
    }

    private static void stopAgent(String PID) throws IOException {
        // PID is passed as a single argument so it cannot add further options to taskkill
        String[] cmd = {"taskkill", "/F", "/PID", PID};
        try {
            // The taskkill process is not waited for; only a launch failure is reported, rethrown
            // with a fixed message.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            throw new IOException("Error Stop Agent");
        }
    }

    /**
     * Waits for net start to finish, then launches agentService.exe without waiting; failures are
     * only logged.
     */
    public static void startComProxyAndAgent() {
        try {
            LOG.info("Starting ComProxy and Agent");
            Process process = Runtime.getRuntime().exec("net start ComProxy");
            process.waitFor();

            ProcessBuilder pb = new ProcessBuilder("agentService.exe");
            pb.start();
            LOG.info("Start ComProxy and Agent successful");
        } catch (IOException e) {
            LOG.error("Error start ComProxy and Agent " + e.getMessage());
        } catch (InterruptedException e1) {
            LOG.error("Error interrupt start ComProxy and Agent " + e1.getMessage());
        }
    }
}
