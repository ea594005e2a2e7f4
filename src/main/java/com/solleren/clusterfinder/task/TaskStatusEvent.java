package com.solleren.clusterfinder.task;

import java.util.EventObject;

public class TaskStatusEvent extends EventObject {
}
