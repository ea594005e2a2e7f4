/*
 * Lists a project's version folders through the repository, off the calling thread, and keeps the
 * list for later reading. doInBackground only delegates to computeInBackground, which stores the
 * repository's list in a field. getSummaries reads that field afterwards.
 */
package com.solleren.clusterfinder.gui.cf.mpproj;

import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.gui.dialogs.BackgroundTask;
import com.solleren.clusterfinder.main.ProjectRepository;
import com.solleren.clusterfinder.persistence.io.jackson.VersionFolderSummary;

import java.util.List;
import java.util.Objects;

/**
 * Handles background loading of version folders.
 */
public final class FolderLoadTask extends BackgroundTask {

    private final ProjectRepository projectFileService;
    private final ClusterFinderProject project;

    private List<VersionFolderSummary> summaries;

    public FolderLoadTask(ProjectRepository projectFileService, ClusterFinderProject project) {
        this.projectFileService = Objects.requireNonNull(projectFileService, "projectFileService");
        this.project = Objects.requireNonNull(project, "project");
    }

    @Override
    public Void computeInBackground() throws Exception {
        summaries = projectFileService.listVersionFolders(project);
        return null;
    }

    public List<VersionFolderSummary> getSummaries() {
        // Returns an immutable empty list while the background step has not run or has stored
        // null, so callers can iterate without a null check.
        return summaries != null ? summaries : java.util.List.of();
    }

    @Override
    public Object doInBackground() throws Exception {
        return computeInBackground();
    }
}
