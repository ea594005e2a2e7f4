package com.solleren.clusterfinder.data.project;

public class MSMSinterpretationProject {
}
