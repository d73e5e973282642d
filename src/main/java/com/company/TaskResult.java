/*
 * Holds a task's id and result string, which Gson maps to the JSON keys task_id and result when
 * the writer reads and rewrites task files.
 */
package com.company;

import com.google.gson.annotations.SerializedName;

public class TaskResult {

    @SerializedName("task_id")
    protected String task_id = "";
    @SerializedName("result")
    protected String result = "";

    public TaskResult(String task_id, String result) {
        this.task_id = task_id;
        this.result = result;
    }

    public String getTask_id() {
        return task_id;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
