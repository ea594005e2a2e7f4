package com.solleren.clusterfinder.gui.dialogs;

public class FileNames {
}
