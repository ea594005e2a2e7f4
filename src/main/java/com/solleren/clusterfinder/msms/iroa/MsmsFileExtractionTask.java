package com.solleren.clusterfinder.msms.iroa;

import com.solleren.clusterfinder.task.BaseTask;

public class MsmsFileExtractionTask extends BaseTask {
}
