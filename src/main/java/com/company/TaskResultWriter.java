/*
 * Records a task's outcome in the tasks folder under the working directory. writeTaskResult first
 * writes the bare result text to <prefix>_gui.tsk. It then finds the highest-numbered
 * <prefix>_data-N.tsk, parses its JSON into a TaskResult, sets the new result and writes the JSON
 * to <prefix>_result-<task_id>.tsk. The name prefixes are instance fields that each call prepends
 * to, so one writer serves a single writeTaskResult call.
 */
package com.company;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskResultWriter {
    private final static Logger LOG = LoggerFactory.getLogger(TaskResultWriter.class);
    private final static String FILE_EXTENSION = ".tsk";
    private final static String TASK_DIRECTORY = "tasks";
    /**
     * writeTaskResult prepends the task prefix, giving for example upd_kkt_task_data-, which
     * getTaskFile then uses for both its filter and the rebuilt path.
     */
    private String TASK_DATA_NAME = "_data-";
    private String TASK_RESULT_NAME = "_result-";
    private String GUI_RESULT_NAME = "_gui";
    private String DATA_FILENAME = "";

    private BufferedReader br = null;
    private FileReader fr = null;
    private Gson gson = null;
    private TaskResult taskData = null;

    public TaskResultWriter() {
    }

    public void writeTaskResult(String fileNameStart, String result, String errorCode, String errorMsg) {
        LOG.info("Start write result task - result : " + result + " errorCode : " + errorCode + " errorMsg : " + errorMsg + " for " + fileNameStart);
        // The GUI file is written before the data file is looked up, so it exists even when no
        // task data is found.
        writeTaskResultForGUI(fileNameStart, result);
        TASK_DATA_NAME = fileNameStart + TASK_DATA_NAME;
        gson = new Gson();
        taskData = readData();
        if (taskData != null) {
            LOG.info("Read task : Task_id : {}  result : {} ", taskData.getTask_id(), taskData.getResult());
            taskData.setResult(result);
            // Only a non-empty error code switches to the subclass, which makes Gson add the
            // message and error_code keys; a null message becomes empty.
            if ((errorCode != null) && !(errorCode.equals(""))) {
                if (errorMsg == null) {
                    errorMsg = "";
                }
                taskData = new TaskResultWithErrorData(taskData.getTask_id(), taskData.getResult(), errorMsg, errorCode);
            }
            LOG.info("writeResult:");
            writeResult(taskData,fileNameStart);
        } else {
            LOG.info("Task data is empty.");
        }
    }

    private void writeTaskResultForGUI(String fileNameStart, String result) {
        LOG.info("Start create result for GUI : file name {}  result {}", fileNameStart, result);
        String fileName = fileNameStart + GUI_RESULT_NAME + FILE_EXTENSION;
        BufferedWriter output = null;
        try {
            // createNewFile leaves an existing file alone and FileWriter then truncates it, so
            // each run replaces the previous GUI result.
            File file = new File(new File("").getAbsolutePath() + File.separator + TASK_DIRECTORY + File.separator + fileName);
            file.createNewFile();
            output = new BufferedWriter(new FileWriter(file));
            output.write(result);
            // The exists check runs after writing; a failure here is only logged, like any
            // IOException in this method.
            if (!file.exists()) {
                throw new IOException("File is not created");
            }
            LOG.info("End create result for GUI, result : {}", result);
        } catch (IOException e) {
            LOG.error("Error create file " + e.getMessage());
        } finally {
            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {
                    LOG.error("Error close file {}", e.getMessage());
                }
        }
    }

    private File getTaskFile() {
        File result = null;
        File taskdir = new File(new File("").getAbsolutePath() + File.separator + TASK_DIRECTORY);
        if (taskdir.exists()) {
            File foundFiles[] = taskdir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(TASK_DATA_NAME);
                }
            });
            // pick the data file with the highest task number
            int number, taskNumber = 0;
            for (File file : foundFiles) {
                number = getTaskNumber(file);
                if (number > taskNumber) taskNumber = number;
            }
            if (taskNumber != 0) {
                // The path is rebuilt from the number, so upd_kkt_task_data-012.tsk yields 12 and
                // is then looked up as upd_kkt_task_data-12.tsk.
                result = new File(taskdir.getAbsolutePath() + File.separator + TASK_DATA_NAME + taskNumber + FILE_EXTENSION);
                if (!result.exists()) {
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Takes the text between the first hyphen and the first dot, so upd_kkt_task_data-12.tsk gives
     * 12. If substring throws, data stays 0; a non-numeric segment makes Integer.valueOf throw
     * NumberFormatException outside the try.
     */
    private int getTaskNumber(File file) {
        String fileName = file.getName();
        String data = "0";
        try {
            int i = fileName.indexOf("-") + 1;
            int j = fileName.indexOf(".");
            data = fileName.substring(i, j);
        } catch (Exception e) {
            LOG.error("Error read task number {} {}", e.getMessage());
        }
        return Integer.valueOf(data);
    }

    /**
     * Returns null when there is no data file or reading fails. The lines are concatenated without
     * newlines and parsed by Gson as one TaskResult, and DATA_FILENAME keeps the path that was
     * read.
     */
    private TaskResult readData() {
        LOG.info("Start read task data");
        TaskResult taskResult = null;
        File taskfile = getTaskFile();
        if (taskfile != null && taskfile.exists()) {
            DATA_FILENAME = taskfile.getAbsolutePath();
            try {
                br = new BufferedReader(new FileReader(DATA_FILENAME));
                String sCurrentLine;
                StringBuilder sb = new StringBuilder();
                while ((sCurrentLine = br.readLine()) != null) {
                    sb.append(sCurrentLine);
                }
                LOG.info("Read task data data : {}", sb.toString());
                taskResult = gson.fromJson(sb.toString(), TaskResult.class);
                LOG.info("End read task data");
                return taskResult;
            } catch (IOException e) {
                LOG.error("Read task data error {}", e);
            } finally {
                try {
                    if (br != null) br.close();
                    if (fr != null) fr.close();
                } catch (IOException ex) {
                    LOG.error("Close file error {}", ex);
                }
            }
        }
        LOG.info("Task don't have task file");
        return taskResult;
    }

    private void writeResult(TaskResult taskResult,String fileNameStart) {
        LOG.info("Start write task result ");
        File file;
        BufferedWriter output = null;
        // The result file name uses task_id from the parsed JSON, not the number in the data file
        // name, giving <prefix>_result-<task_id>.tsk; FileWriter overwrites any earlier file of
        // that name.
        TASK_RESULT_NAME = fileNameStart + TASK_RESULT_NAME;
        String jsonTaskResult = gson.toJson(taskResult);
        try {
            file = new File(new File("").getAbsolutePath() + File.separator + TASK_DIRECTORY + File.separator + TASK_RESULT_NAME + taskResult.getTask_id() + FILE_EXTENSION);
            output = new BufferedWriter(new FileWriter(file));
            output.write(jsonTaskResult);
            LOG.info("End write task result data");
        } catch (IOException e) {
            LOG.error("Error write file " + e.getMessage());
        } finally {
            if (output != null)
                try {
                    output.close();
                } catch (IOException e) {
                    LOG.error("Error close file {}", e.getMessage());
                }
        }
    }

}
