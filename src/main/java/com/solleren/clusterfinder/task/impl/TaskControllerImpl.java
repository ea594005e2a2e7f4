package com.solleren.clusterfinder.task.impl;

import com.solleren.clusterfinder.task.TaskController;

public class TaskControllerImpl implements TaskController {
}
