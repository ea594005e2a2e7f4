package com.solleren.clusterfinder.task.search;

import com.solleren.clusterfinder.task.BaseTask;

public abstract class AbstractSearchTask extends BaseTask {
}
