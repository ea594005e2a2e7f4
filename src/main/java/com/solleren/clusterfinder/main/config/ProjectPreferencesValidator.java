package com.solleren.clusterfinder.main.config;

public class ProjectPreferencesValidator {
}
