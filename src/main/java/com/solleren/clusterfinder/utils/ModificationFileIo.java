package com.solleren.clusterfinder.utils;

public class ModificationFileIo {
}
