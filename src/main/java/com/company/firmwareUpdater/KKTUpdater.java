/*
 * Flashes firmware to a device on a serial port by running KSL.exe from the working directory,
 * then deletes the firmware file. The agent and ComProxy are first stopped through ClientUpdater.
 * The loader gets up to two retries. The outcome is a three-element array of status, numeric code
 * and message, and errors are reported there rather than thrown.
 */
package com.company.firmwareUpdater;

import com.company.softwareUpdater.ClientUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KKTUpdater {

    private static final Logger LOG = LoggerFactory.getLogger(KKTUpdater.class);
    private static final String KSL_NAME = "KSL.exe";
    public static String def_filename = "update_kkt";

    /**
     * The firmware file is deleted whatever result comes back, including when stopping the
     * services failed.
     */
    public static String[] update(String firmwareName, String portName, String agentServicePID) throws Exception {
        String [] result = updateFirmwareKKT(firmwareName, portName, agentServicePID);
        deleteFirmwareFile(firmwareName);
        return result;
    }

    private static String[] updateFirmwareKKT(String firmwareName, String portName, String agentServicePID) throws Exception {
        String [] resultData = new String[3];
        String currentDir = new File("").getAbsoluteFile().getAbsolutePath();
        String kslPath = currentDir + File.separator + KSL_NAME;
        try {
            // A non-null status means stopping failed, so that array (code 1) is returned and KSL
            // never runs.
            resultData = ClientUpdater.stopComProxyAndAgent(agentServicePID);
            if (resultData[0] != null)
                return resultData;
            // Waits COMPROXY_STOP_TIME_OUT, 15 seconds, after the stop commands before launching
            // the loader.
            Thread.sleep(ClientUpdater.COMPROXY_STOP_TIME_OUT);
            int exitStatus = loadFirmware(kslPath, firmwareName, portName);
            // Only exit code 1 earns another run, 5 seconds later, for at most three runs in all;
            // any other non-zero code fails at once.
            if (exitStatus==1) {
                Thread.sleep(5000);
                LOG.info("Second attempt");
                exitStatus = loadFirmware(kslPath, firmwareName, portName);
            }

            if (exitStatus==1) {
                Thread.sleep(5000);
                LOG.info("Last attempt");
                exitStatus = loadFirmware(kslPath, firmwareName, portName);
            }

            LOG.info("Firmware update end! Exit code: {}", exitStatus);

            if (exitStatus==0)
            {
                resultData[0] = "SUCCESS";
                resultData[1] = "";
                resultData[2] = "";

            } else {
                // Any non-zero final code, e.g. 1 after three runs or 2 on the first, is reported
                // as code 2.
                resultData[0] = "ERROR";
                resultData[1] = "2";
                resultData[2] = " ERROR_ON_FW_LOADING";
            }
        } catch (Exception e) {
            // Reached when KSL cannot be launched, a sleep is interrupted, or the port name is
            // shorter than three characters.
            LOG.error("Error on start KSL {} " + e);
            resultData[0] = "ERROR";
            resultData[1] = "2";
            resultData[2] = " ERROR_ON_FW_START_KSL";
        }
        return resultData;
    }

    /**
     * Drops the first three characters, so COM12 gives 12; a shorter name throws
     * StringIndexOutOfBoundsException.
     */
    private static String getPortNumFromName(String portName){
        // COM6 return 6
        return portName.substring(3);
    }

    private static int loadFirmware(String kslPath, String firmwareName, String portName) throws IOException, InterruptedException {
        LOG.info("KSL start... for {} {}", firmwareName, portName);
        ProcessBuilder builder = new ProcessBuilder(kslPath, firmwareName, "-b3", "-c" + getPortNumFromName(portName));
        Process p = builder.start();

        // Standard output is logged line by line until the process closes it, and only then is the
        // exit code read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line = "";
        while ((line = reader.readLine()) != null) {
            LOG.info(line);
        }
        p.waitFor();
        return p.exitValue();
    }

    private static void deleteFirmwareFile(String firmwareName){
        LOG.info("Try delete firmware file");
        // The name is resolved against the working directory; a missing file or failed delete is
        // only logged.
        File file = new File(new File("").getAbsolutePath()+File.separator+firmwareName);
        if (file.exists()) {
            LOG.info( "Firmware file exist" );
            if(file.delete())
                LOG.info( "Firmware file deleted" );
            else
                LOG.info( "Can not delete firmware file" );
        }
    }
}
