package com.solleren.clusterfinder.gui.main;

public interface ProjectListener {
}
