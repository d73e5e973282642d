/*
 * Checks that deleteTaskToUpdate takes a task name without the .tsk suffix and removes
 * tasks/<name>.tsk.
 */
package com.company.softwareUpdater;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.InstallFolder;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ClientUpdaterTest {

    @Test
    void deleteTaskToUpdateRemovesTheTaskFile() throws Exception {
        InstallFolder.lay();
        // An empty file is enough because only its existence is checked.
        InstallFolder.write("tasks/update_agent.tsk", "");
        ClientUpdater.deleteTaskToUpdate("update_agent");
        assertFalse(Files.exists(InstallFolder.DIR.resolve("tasks/update_agent.tsk")));
    }
}
