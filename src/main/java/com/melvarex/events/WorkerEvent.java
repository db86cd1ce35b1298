package com.melvarex.events;

/**
 * Reports a background task by its id, such as "refresh_library_task".
 */
public class WorkerEvent {

	private final String taskId;

	public WorkerEvent(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskId() {
		return taskId;
	}
}
