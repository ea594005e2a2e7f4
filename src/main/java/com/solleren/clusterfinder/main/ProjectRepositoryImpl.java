package com.solleren.clusterfinder.main;

public class ProjectRepositoryImpl implements ProjectRepository {
}
