/*
 * Callbacks through which the download service hears of a task's start, progress, completion and
 * failure.
 */
package com.renteno.bigrats.services;

public interface DownloadTaskListener {

	void preDownload(DownloadTask task);

	void updateProcess(DownloadTask task);

	void finishDownload(DownloadTask task);

	void errorDownload(DownloadTask task, Throwable error);
}
