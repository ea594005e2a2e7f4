package com.solleren.clusterfinder.main;

public interface ProjectRepository {
}
