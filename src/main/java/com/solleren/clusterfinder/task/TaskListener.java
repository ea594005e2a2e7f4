package com.solleren.clusterfinder.task;

import java.util.EventListener;

public interface TaskListener extends EventListener {
}
