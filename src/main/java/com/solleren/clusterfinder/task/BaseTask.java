package com.solleren.clusterfinder.task;

public abstract class BaseTask implements Task {
}
