package com.solleren.clusterfinder.utils;

public class ProjectFileUtils {
}
