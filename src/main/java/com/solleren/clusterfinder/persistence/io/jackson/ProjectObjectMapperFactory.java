package com.solleren.clusterfinder.persistence.io.jackson;

public class ProjectObjectMapperFactory {
}
