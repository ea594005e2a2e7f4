package com.solleren.clusterfinder.gui.main;

public class ProjectViewUpdater {
}
