package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.task.BaseTask;

public class DataFileCopyTask extends BaseTask {
}
