/*
 * Builds the project persistence services once from the application paths and hands them out,
 * opening a new project repository per task. The constructor fails fast on null paths. It then
 * creates a composite serializer, one ObjectMapper, a snapshot store over that mapper, and a
 * legacy migrator. The mapper, snapshot store, serializer and migrator are shared by every session
 * that openSession creates.
 */
package com.solleren.clusterfinder.main;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.main.config.ApplicationPaths;
import com.solleren.clusterfinder.persistence.io.FormatSwitchingSerializer;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.jackson.JacksonProjectSerializer;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.LegacyProjectMigrator;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectObjectMapperFactory;
import com.solleren.clusterfinder.persistence.io.xstream.CachedXStreamProvider;
import com.solleren.clusterfinder.persistence.io.xstream.XStreamFactory;
import com.solleren.clusterfinder.persistence.io.xstream.XStreamZipSerializer;
import com.solleren.clusterfinder.persistence.io.xstream.ZipXStreamSerializer;
import com.solleren.clusterfinder.task.TaskController;

import java.util.Objects;

/**
 * Explicit application-scope dependency container (constructor-wired). Owns the
 * project serialization and migration services and opens per-task project sessions.
 */
public final class AppContext {


    private final ApplicationPaths paths;
    private final LegacySerializer persistence;
    private final ObjectMapper objectMapper;
    private final JsonSnapshotStore snapshotStore;
    private final LegacyProjectMigrator migrator;

    public AppContext(ApplicationPaths paths) {
        this.paths = Objects.requireNonNull(paths, "paths must not be null");
        this.persistence = createPersistence();
        // Must be assigned before the snapshot store and migrator are built, since both take this
        // same mapper instance.
        this.objectMapper = ProjectObjectMapperFactory.create();
        this.snapshotStore = new JsonSnapshotStore(objectMapper);
        // The migrator gets its own XStream zip serializer from createDefault, separate from the
        // one wrapped inside persistence.
        this.migrator = new LegacyProjectMigrator(
                XStreamZipSerializer.createDefault(),
                snapshotStore,
                objectMapper,
                XStreamFactory.getXStream()
        );
    }

    /** Application on-disk locations. */
    public ApplicationPaths getPaths() {
        return paths;
    }

    public LegacySerializer getPersistence() {
        return persistence;
    }

    public LegacyProjectMigrator getMigrator() {
        return migrator;
    }

    public ProjectRepository openSession(TaskController task) {
        // Each call returns a new repository bound to the given task, while the serializer,
        // migrator, mapper and snapshot store are the shared instances held here.
        return new ProjectRepositoryImpl(persistence, migrator, objectMapper, snapshotStore, task);
    }

    /** Composite serializer: Jackson JSON plus the XStream .zip serializer for legacy projects. */
    public static LegacySerializer createPersistence() {
        // Static, so every call builds a fresh provider and serializer chain; the constructor
        // calls it once per context.
        CachedXStreamProvider xStreamProvider = new CachedXStreamProvider();
        ZipXStreamSerializer legacyCodec = new ZipXStreamSerializer(xStreamProvider);
        return new FormatSwitchingSerializer(
                JacksonProjectSerializer.createDefault(),
                new XStreamZipSerializer(legacyCodec)
        );
    }
}
