package com.solleren.clusterfinder.database;

public class AdductRegistry {
}
