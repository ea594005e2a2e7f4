package com.solleren.clusterfinder.task;

/**
 * The window that shows the open project and the progress of its tasks (MainWindow): it is told
 * when work starts or ends and how far it has got.
 */
public interface ProjectView {

	void setBusy(boolean busy);

	void onProgressUpdate(int progress);
}
