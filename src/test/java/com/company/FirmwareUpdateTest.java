/*
 * Runs Main.main end to end for firmware ("fw") and combined firmware and software ("fw_sw")
 * updates in a freshly laid install folder. Each test lays the folder, writes the task data and
 * input files, and then calls main with the pid of a separate agent process. It then checks the
 * task result files, the firmware file and the commands logged to host.log. hostLog polls up to 50
 * times at 100 ms until a line naming agentService.exe appears, so the assertions read the whole
 * log.
 */
package com.company;

import static com.company.InstallFolder.DIR;
import static com.company.InstallFolder.read;
import static com.company.InstallFolder.readJson;
import static com.company.InstallFolder.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class FirmwareUpdateTest {
    /**
     * The tests expect result files named after task_id, as upd_kkt_task_result-42.tsk, and not
     * after the -1 in the data file's name.
     */
    private static final String TASK_DATA = "{\"task_id\":\"42\",\"result\":\"\"}";

    @Test
    void firmwareIsLoadedOnTheGivenPort() throws Exception {
        InstallFolder.lay();
        write("tasks/upd_kkt_task_data-1.tsk", TASK_DATA);
        write("firmware.bin", "firmware");

        // The -Port value COM6 is expected to appear as -c6 in the KSL.exe command line asserted
        // below.
        Main.main(new String[]{"-Type=fw", "-Firmware=firmware.bin", "-Port=COM6", "-PID=" + InstallFolder.agent().pid()});

        assertEquals("SUCCESS", readJson("tasks/upd_kkt_task_result-42.tsk").get("result").getAsString());
        // After a successful load the firmware file is expected to be gone from the folder.
        assertFalse(Files.exists(DIR.resolve("firmware.bin")));
        assertTrue(InstallFolder.hostLog("agentService.exe").contains("KSL.exe firmware.bin -b3 -c6"));
    }

    @Test
    void missingFirmwareIsTriedThreeTimesThenReportedAsError() throws Exception {
        InstallFolder.lay();
        write("tasks/upd_kkt_task_data-1.tsk", TASK_DATA);

        // missing.bin is never written, so loading cannot succeed.
        Main.main(new String[]{"-Type=fw", "-Firmware=missing.bin", "-Port=COM6", "-PID=" + InstallFolder.agent().pid()});

        List<String> hosts = InstallFolder.hostLog("agentService.exe");
        // Counts only the lines starting with KSL.exe, and three attempts are expected; the whole
        // log is passed as the message so a failure shows it.
        assertEquals(3, hosts.stream().filter(line -> line.startsWith("KSL.exe")).count(), hosts.toString());
        assertEquals("ERROR", read("tasks/upd_kkt_task_gui.tsk"));
        JsonObject result = readJson("tasks/upd_kkt_task_result-42.tsk");
        assertEquals("ERROR", result.get("result").getAsString());
        assertEquals("2", result.get("error_code").getAsString());
        // The message is compared exactly, including its leading space.
        assertEquals(" ERROR_ON_FW_LOADING", result.get("message").getAsString());
    }

    @Test
    void firmwareAndSoftwareUpdateWritesBothResultsAndStartsHostsAgain() throws Exception {
        InstallFolder.lay();
        write("tasks/upd_kkt_task_data-1.tsk", TASK_DATA);
        write("tasks/upd_agent_task_data-1.tsk", TASK_DATA);
        write("firmware.bin", "firmware");
        write("ComProxy.jar", "old proxy");
        write("agent/libs/old.jar", "old lib");
        // The archive holds the single entry ComProxy.jar with content "new proxy".
        InstallFolder.zip("client.zip", "ComProxy.jar", "new proxy");

        Main.main(new String[]{"-Type=fw_sw", "-Client=client.zip", "-Firmware=firmware.bin", "-Port=COM6",
                "-PID=" + InstallFolder.agent().pid()});

        assertEquals("SUCCESS", readJson("tasks/upd_kkt_task_result-42.tsk").get("result").getAsString());
        assertEquals("SUCCESS", readJson("tasks/upd_agent_task_result-42.tsk").get("result").getAsString());
        assertEquals("new proxy", read("ComProxy.jar"));
        List<String> hosts = InstallFolder.hostLog("agentService.exe");
        // indexOf compares whole lines, so each string must equal a logged line exactly, here the
        // stop before the start of ComProxy.
        assertTrue(hosts.indexOf("net stop ComProxy") < hosts.indexOf("net start ComProxy"), hosts.toString());
        assertTrue(hosts.indexOf("net start ComProxy") < hosts.indexOf("agentService.exe "), hosts.toString());
    }
}
