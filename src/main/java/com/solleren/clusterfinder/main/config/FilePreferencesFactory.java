package com.solleren.clusterfinder.main.config;

import java.util.prefs.PreferencesFactory;

public class FilePreferencesFactory implements PreferencesFactory {
}
