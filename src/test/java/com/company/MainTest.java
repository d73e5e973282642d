/*
 * Runs Main.main for software ("sw") updates. Without -Client, nothing in the folder changes and
 * the agent keeps running. With a client zip, the jars are replaced, old copies are kept under
 * oldVersion, agent/libs is replaced, the agent exits, and the result files are written.
 */
package com.company;

import static com.company.InstallFolder.DIR;
import static com.company.InstallFolder.read;
import static com.company.InstallFolder.readJson;
import static com.company.InstallFolder.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void softwareUpdateWithoutClientChangesNothing() throws Exception {
        InstallFolder.lay();
        Process agent = InstallFolder.agent();
        Main.main(new String[]{"-Type=sw", "-PID=" + agent.pid()});
        // An empty tasks folder and no host.log show that no task file was written and no command
        // was run.
        assertEquals(0, DIR.resolve("tasks").toFile().list().length);
        assertFalse(Files.exists(DIR.resolve("host.log")));
        // The agent process sleeps 60 s, so it is destroyed here once its survival is checked.
        assertTrue(agent.isAlive());
        agent.destroy();
    }

    @Test
    void softwareUpdateReplacesJarsAndLibsAndWritesResult() throws Exception {
        InstallFolder.lay();
        write("ComProxy.jar", "old proxy");
        write("AgentService.jar", "old agent");
        write("agent/libs/old.jar", "old lib");
        // Two task data files, ids 3 and 12; only the result for 12 is asserted.
        write("tasks/upd_agent_task_data-3.tsk", "{\"task_id\":\"3\",\"result\":\"\"}");
        write("tasks/upd_agent_task_data-12.tsk", "{\"task_id\":\"12\",\"result\":\"\"}");
        // Arguments alternate entry name and content, giving three entries, one nested under
        // agent/libs.
        InstallFolder.zip("client.zip", "ComProxy.jar", "new proxy", "AgentService.jar", "new agent",
                "agent/libs/new.jar", "new lib");
        Process agent = InstallFolder.agent();

        Main.main(new String[]{"-Type=sw", "-Client=client.zip", "-PID=" + agent.pid()});

        assertEquals("new proxy", read("ComProxy.jar"));
        assertEquals("new agent", read("AgentService.jar"));
        // Replaced jars are kept with an old_ prefix under oldVersion.
        assertEquals("old proxy", read("oldVersion/old_ComProxy.jar"));
        assertEquals("old agent", read("oldVersion/old_AgentService.jar"));
        // old.jar is gone and only the archive's lib remains.
        assertArrayEquals(new String[]{"new.jar"}, DIR.resolve("agent/libs").toFile().list());
        // The unpack folder clientUpdateData is expected to be removed after the update.
        assertFalse(Files.exists(DIR.resolve("clientUpdateData")));
        // The agent is expected to exit within 5 s, well before its 60 s sleep ends.
        assertTrue(agent.waitFor(5, TimeUnit.SECONDS));
        List<String> hosts = InstallFolder.hostLog("agentService.exe");
        assertTrue(hosts.indexOf("net stop ComProxy") < hosts.indexOf("net start ComProxy"), hosts.toString());
        // The gui file holds plain text, not JSON.
        assertEquals("SUCCESS", read("tasks/upd_agent_task_gui.tsk"));
        assertEquals("12", readJson("tasks/upd_agent_task_result-12.tsk").get("task_id").getAsString());
        assertEquals("SUCCESS", readJson("tasks/upd_agent_task_result-12.tsk").get("result").getAsString());
    }
}
