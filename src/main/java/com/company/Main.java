/*
 * Runs one update job chosen by command-line flags. After setting up logging and making UTF-8 the
 * default charset, it parses the flags into five slots and runs the agent update, the device
 * firmware update, or both. Each outcome is recorded through a fresh TaskResultWriter under the
 * prefix upd_agent_task or upd_kkt_task, and each branch that completes ends by calling
 * ClientUpdater.startComProxyAndAgent. Any exception is printed and logged, so main returns
 * normally.
 */
package com.company;

import com.company.firmwareUpdater.KKTUpdater;
import com.company.softwareUpdater.ClientUpdater;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private final static Logger LOG = LoggerFactory.getLogger(Main.class);
    private final static String PID_KEY = "-PID";
    private final static String UPDATE_TYPE_KEY = "-Type";
    private final static String SOFTWARE_FILE_NAME_KEY = "-Client";
    private final static String FIRMWARE_FILE_NAME_KEY = "-Firmware";
    private final static String PORT_NAME_KEY = "-Port";

    public static void main(String[] args) throws Exception {
        // The log4j configuration path is relative to the working directory, the same base that
        // the task and unpack folders use.
        PropertyConfigurator.configure("src/log4j.properties");
        System.setProperty("file.encoding", "UTF-8");
        // reset the cached default charset so that file.encoding takes effect
        Field charset = Charset.class.getDeclaredField("defaultCharset");
        charset.setAccessible(true);
        charset.set(null,null);
         try {
           // Slots are 0 update type, 1 client archive, 2 firmware file, 3 port and 4 PID. A
           // missing flag leaves its slot null, and the type is matched exactly, so an unknown
           // type or a missing required slot runs no branch.
           String[] params = argsResolver(args);
           if ((params[0]) != null) {
                if (params[0].equals("sw") && (params[1] != null) && (params[4] != null)) {
                    LOG.info("Start update Agent");
                    String result[] = ClientUpdater.update(params[1], params[4]);
                    TaskResultWriter taskResultWriter = new TaskResultWriter();
                    // The updater's array is read as result, error code and message, in the same
                    // order as writeTaskResult's parameters.
                    taskResultWriter.writeTaskResult("upd_agent_task", result[0], result[1], result[2]);
                    ClientUpdater.startComProxyAndAgent();
                    LOG.info("End update Agent");
                }
                if (params[0].equals("fw") && (params[2] != null) && (params[3] != null) && (params[4] != null)) {
                    LOG.info("Start update KKT");
                    String result[] = KKTUpdater.update(params[2], params[3], params[4]);
                    TaskResultWriter taskResultWriter = new TaskResultWriter();
                    taskResultWriter.writeTaskResult("upd_kkt_task", result[0], result[1], result[2]);
                    ClientUpdater.startComProxyAndAgent();
                    LOG.info("End update KKT");
                }
                if (params[0].equals("fw_sw") && (params[1] != null) && (params[2] != null) && (params[3] != null) && (params[4] != null)) {
                    LOG.info("Start update KKT and Agent");
                    // Firmware runs first and its result is written before the agent update
                    // starts; if the agent update throws, the firmware result stays recorded but
                    // the restart is skipped.
                    String result[] = KKTUpdater.update(params[2], params[3], params[4]);
                    TaskResultWriter taskResultWriter = new TaskResultWriter();
                    taskResultWriter.writeTaskResult("upd_kkt_task", result[0], result[1], result[2]);
                    result = ClientUpdater.update(params[1], params[4]);
                    taskResultWriter = new TaskResultWriter();
                    taskResultWriter.writeTaskResult("upd_agent_task", result[0], result[1], result[2]);
                    ClientUpdater.startComProxyAndAgent();
                    LOG.info("End update KKT and Agent");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Error {}", e.getLocalizedMessage());
        }


    }

    /**
     * Each flag is matched with contains and tried in the fixed order Type, Client, Firmware,
     * Port, PID, so the first key found anywhere in the argument wins; a repeated flag overwrites
     * its earlier value.
     */
    private static String[] argsResolver(String[] args) {
        String[] result = new String[5];
        for (String arg : args) {
            if (arg.contains(UPDATE_TYPE_KEY)) {
                result[0] = getValue(arg);
                continue;
            }
            if (arg.contains(SOFTWARE_FILE_NAME_KEY)) {
                result[1] = getValue(arg);
                continue;
            }
            if (arg.contains(FIRMWARE_FILE_NAME_KEY)) {
                result[2] = getValue(arg);
                continue;
            }
            if (arg.contains(PORT_NAME_KEY)) {
                result[3] = getValue(arg);
                continue;
            }
            if (arg.contains(PID_KEY)) {
                result[4] = getValue(arg);
                continue;
            }
        }
        return result;
    }

    private static String getValue(String value) {
        // Returns everything after the first equals sign, so -Type=fw_sw gives fw_sw; without an
        // equals sign indexOf is -1, so the whole argument is returned.
        return value.substring(value.indexOf("=") + 1);
    }

}
