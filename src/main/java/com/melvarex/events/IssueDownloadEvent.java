package com.melvarex.events;

/**
 * A change in the download of one issue. The issue and the state are fixed at construction; the
 * progress, in percent, stays zero until setProgress is called.
 */
public class IssueDownloadEvent {

	private final String issueContentId;
	private final DownloadState downloadState;
	private int progress;

	public enum DownloadState {
		PENDING,
		STARTED,
		RUNNING,
		PAUSED,
		SUCCESSFUL,
		FAILED,
		DOWNLOAD_CANCELLED,
		PENDING_CANCELLED,
	}

	public IssueDownloadEvent(String issueContentId, DownloadState downloadState) {
		this.issueContentId = issueContentId;
		this.downloadState = downloadState;
	}

	public String getIssueContentId() {
		return issueContentId;
	}

	public DownloadState getDownloadState() {
		return downloadState;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}
}
