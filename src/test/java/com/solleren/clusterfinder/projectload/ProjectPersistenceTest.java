/*
 * Tests project persistence end to end, running each task synchronously on the calling thread and
 * checking its final TaskState. The first test saves a project through ProjectSaveTask and reopens
 * it, and the second migrates a legacy ResultObjects version folder into a snapshot. The third
 * expects a snapshot read to fail when its result blob is corrupt, and the fourth checks how load
 * tasks end when reading yields nothing or throws, and what a copied load task submits again. The
 * last round-trips a concurrent key set through both XStream configurations. Files and snapshot
 * folders all live under a per-test temporary directory.
 */
package com.solleren.clusterfinder.projectload;

import com.solleren.clusterfinder.testdata.ImmediateTaskController;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.ResultSaveObject;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.main.ProjectType;
import com.solleren.clusterfinder.persistence.io.FormatSwitchingSerializer;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.jackson.JacksonProjectSerializer;
import com.solleren.clusterfinder.persistence.io.jackson.JsonSnapshotStore;
import com.solleren.clusterfinder.persistence.io.jackson.LegacyProjectMigrator;
import com.solleren.clusterfinder.persistence.io.jackson.ProjectObjectMapperFactory;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotManifest;
import com.solleren.clusterfinder.persistence.io.jackson.SnapshotResultRef;
import com.solleren.clusterfinder.persistence.io.jackson.readers.ClusterFinderProjectReader;
import com.solleren.clusterfinder.persistence.io.xstream.XStreamFactory;
import com.solleren.clusterfinder.persistence.io.xstream.XStreamZipSerializer;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.Range;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectPersistenceTest {

    /**
     * JUnit injects a fresh empty directory for each test, so the project file, Snapshots and
     * ResultObjects folders never leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * One mapper is handed to the serializer, save task, store and migrator, so snapshots are
     * written and read with the same JSON configuration.
     */
    private final ObjectMapper mapper = ProjectObjectMapperFactory.create();
    /**
     * The store needs a snapshots root on each call; the tests expect saves and migrations to use
     * a Snapshots folder inside the temp directory.
     */
    private final JsonSnapshotStore store = new JsonSnapshotStore(mapper);

    /** Runs every submitted task at once on the calling thread. */

    @Test
    void savedProjectOpensWithItsDesignFilesAndResults() throws Exception {
        AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
        ClusterFinderProject project = new ClusterFinderProject("study", "persistence test", ProjectType.BASIC_IROA);
        project.addAssayMethod(assay);
        DataFile file = new DataFile("run01.mzML", assay);
        file.setLocalPath("RawData/run01.mzML");
        project.addDataFile(file, assay);
        ExperimentalSample sample = new ExperimentalSample("S1", "Sample one");
        sample.addDataFile(file);
        project.getExperimentDesign().addSample(sample);
        // The results map is expected to already hold a list for the assay once addAssayMethod has
        // run; otherwise get returns null and add throws.
        project.getMlsLibraryResultsMap().get(assay).add(new LibraryMsFeature("caffeine", new MassSpectrum(), 3.2));

        File projectFile = dir.resolve("study.cfmp").toFile();
        // The same serializer instance writes and then reads the project file, so the round trip
        // goes through identical format handling.
        LegacySerializer serializer = new FormatSwitchingSerializer(new JacksonProjectSerializer(mapper),
                XStreamZipSerializer.createDefault());
        // The notes string given here is what the snapshot manifest reports as notes in the last
        // assertion.
        ProjectSaveTask save = new ProjectSaveTask(project, projectFile, true, "first save", serializer, mapper, store,
                new ImmediateTaskController());
        // run executes on this thread, so the state is final as soon as it returns.
        save.run();
        assertEquals(TaskState.FINISHED, save.getState());

        // orElseThrow turns an empty read into a test failure rather than a null project.
        ClusterFinderProject opened = serializer.deserializeFromZip(projectFile, ClusterFinderProject.class).orElseThrow();
        // Only one assay was added, so the first one is it; later lookups must use this
        // deserialized instance rather than the original assay object.
        AssayMethod openedAssay = opened.getAssays().iterator().next();
        assertEquals("HILIC pos", openedAssay.getMethodName());
        assertEquals(List.of("S1"), opened.getExperimentDesign().getSamples().stream()
                .map(ExperimentalSample::getSampleId).collect(Collectors.toList()));
        assertEquals(List.of("RawData/run01.mzML"), opened.getDataFilesForMethod(openedAssay).stream()
                .map(DataFile::getLocalPath).collect(Collectors.toList()));
        assertEquals(List.of("caffeine"), opened.getMlsLibraryResultsMap().get(openedAssay).stream()
                .map(LibraryMsFeature::getName).collect(Collectors.toList()));
        // A single save produces exactly one snapshot, so index 0 is the one this save created.
        assertEquals("first save", store.listSnapshots(dir.resolve("Snapshots")).get(0).notes());
    }

    @Test
    void legacyResultObjectsAreMigratedToASnapshot() throws Exception {
        Path resultObjects = dir.resolve("ResultObjects");
        // The migrator treats each subfolder of ResultObjects as one saved version; one folder
        // here should yield one manifest.
        Path version = resultObjects.resolve("20240305-101500");
        Files.createDirectories(version);
        AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
        List<LibraryMsFeature> results = new ArrayList<>(List.of(new LibraryMsFeature("caffeine", new MassSpectrum(), 3.2)));
        XStreamZipSerializer legacySerializer = XStreamZipSerializer.createDefault();
        // The result is written with the legacy XStream serializer so the migrator has to decode
        // it the old way.
        legacySerializer.serializeToZip(new ResultSaveObject(assay, SearchType.MLS_LIBRARY, ResultType.MLS_LIBRARY_ANALYSIS, results),
                "result", version.resolve("mls.robj").toFile());
        // The properties file supplies the assay name, search type and result type that the
        // migrated SnapshotResultRef is checked against.
        Files.writeString(version.resolve("mls.properties"),
                "ASSAY_NAME=HILIC pos\nSEARCH_TYPE=MLS_LIBRARY\nRESULT_TYPE=MLS_LIBRARY_ANALYSIS\n");
        // The notes text is expected to become the manifest notes.
        Files.writeString(version.resolve("notes.txt"), "legacy run");

        LegacyProjectMigrator migrator = new LegacyProjectMigrator(legacySerializer, store, mapper, XStreamFactory.getXStream());
        Path snapshots = dir.resolve("Snapshots");
        LegacySnapshotMigrationTask migration = new LegacySnapshotMigrationTask(migrator, resultObjects.toFile(), snapshots.toFile());
        migration.run();
        assertEquals(TaskState.FINISHED, migration.getState());

        List<SnapshotManifest> manifests = store.listSnapshots(snapshots);
        assertEquals(1, manifests.size());
        assertEquals("legacy run", manifests.get(0).notes());
        SnapshotResultRef ref = manifests.get(0).results().get(0);
        assertEquals("HILIC pos", ref.assayName());
        assertEquals(SearchType.MLS_LIBRARY, ref.searchType());
        // The blob is fetched by its digest and decoded by result type; for MLS library results
        // this gives a collection of features.
        Collection<?> migrated = (Collection<?>) ClusterFinderProjectReader.createDefault()
                .deserializeBlob(ref.resultType(), store.readBlob(snapshots, ref.blobDigest()));
        assertEquals(1, migrated.size());
        // The pattern variable is only bound when the element is a LibraryMsFeature, so a wrong
        // type fails the assertion instead of throwing.
        assertTrue(migrated.iterator().next() instanceof LibraryMsFeature feature && feature.getName().equals("caffeine"));
    }

    @Test
    void snapshotWhoseLoadableBlobsAllFailIsNotOpenedEmpty() throws Exception {
        AssayMethod assay = new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1);
        ClusterFinderProject project = new ClusterFinderProject("study", "persistence test", ProjectType.BASIC_IROA);
        project.addAssayMethod(assay);
        project.getMlsLibraryResultsMap().get(assay).add(new LibraryMsFeature("caffeine", new MassSpectrum(), 3.2));
        File projectFile = dir.resolve("study.cfmp").toFile();
        LegacySerializer serializer = new FormatSwitchingSerializer(new JacksonProjectSerializer(mapper),
                XStreamZipSerializer.createDefault());
        new ProjectSaveTask(project, projectFile, true, "first save", serializer, mapper, store,
                new ImmediateTaskController()).run();
        Path snapshots = dir.resolve("Snapshots");
        SnapshotResultRef ref = store.listSnapshots(snapshots).get(0).results().get(0);
        // Overwriting the stored blob with plain text makes its content undecodable while the
        // manifest still points at it.
        Files.writeString(snapshots.resolve("blobs").resolve(ref.blobDigest()), "truncated");
        // The added ref names an assay the saved project does not contain and reuses the broken
        // digest; the test expects this not to count as a successful load, and the notes argument
        // is null.
        SnapshotManifest manifest = SnapshotManifest.of(java.time.Instant.now(), List.of(ref,
                new SnapshotResultRef("removed assay", ref.searchType(), ref.resultType(), ref.blobDigest())), null);

        try (ZipFile zip = ZipFile.builder().setFile(projectFile).get()) {
            // The read must throw rather than open the project with all its results missing.
            assertThrows(IOException.class, () -> ClusterFinderProjectReader.createDefault()
                    .readFromFilesystemSnapshot(zip, projectFile, manifest, store, snapshots, null));
        }
    }

    @Test
    void loadTasksEndWhenAFileYieldsNothingOrFailsAndARetryLoadsTheResultsAgain() throws Exception {
        File unreadable = dir.resolve("unreadable.cfmp").toFile();
        // The archive has one empty entry and holds no readable project; reading is driven by the
        // stub serializer passed to each task.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unreadable))) {
            zip.putNextEntry(new ZipEntry("project"));
        }
        ClusterFinderProject project = new ClusterFinderProject("study", "persistence test", ProjectType.BASIC_IROA, dir.toFile());
        project.addAssayMethod(new AssayMethod("HILIC pos", "test assay", Polarity.Positive, 1));
        ImmediateTaskController controller = new ImmediateTaskController();

        // With a serializer that yields nothing, the load has no project to work on and must end
        // in ERROR rather than finishing silently.
        ProjectLoadTask2 nothingRead = new ProjectLoadTask2(unreadable, new ArrayList<>(), false, null,
                yielding(null), controller);
        nothingRead.run();
        assertEquals(TaskState.ERROR, nothingRead.getState());

        // The result file is never created; ResultsLoadTask is only expected to be queued for it
        // here, not to read it.
        File resultFile = dir.resolve("empty.robj").toFile();
        ProjectLoadTask2 load = new ProjectLoadTask2(unreadable, new ArrayList<>(List.of(resultFile)), false, null,
                yielding(project), controller);
        load.run();
        assertEquals(TaskState.FINISHED, load.getState());
        // Clearing the recorded tasks isolates what the copied task submits.
        controller.tasks.clear();
        // A copy of the finished load task must queue the results load again: one ResultsLoadTask
        // for the one listed result file.
        load.copy().run();
        assertEquals(1, controller.tasks.stream().filter(ResultsLoadTask.class::isInstance).count());

        // The same file is listed twice, so the selected-results task waits on two loads: one
        // below fails and one yields nothing.
        SelectedResultsLoadTask selected = new SelectedResultsLoadTask(project, List.of(resultFile, resultFile), yielding(null));
        // The real XStream serializer reading a missing file fails, putting this load in ERROR.
        ResultsLoadTask failed = new ResultsLoadTask(resultFile, XStreamZipSerializer.createDefault());
        failed.addListener(selected);
        failed.run();
        ResultsLoadTask empty = new ResultsLoadTask(resultFile, yielding(null));
        empty.addListener(selected);
        empty.run();
        assertEquals(TaskState.ERROR, failed.getState());
        // The selected task is expected to finish once both loads have ended, even though neither
        // produced results.
        assertEquals(TaskState.FINISHED, selected.getState());
    }

    @Test
    void concurrentKeySetKeepsItsElementsThroughXStream() {
        Set<Object> set = ConcurrentHashMap.newKeySet();
        set.add("caffeine");
        set.add(new Range(1.0, 2.0));
        // Both the current and the legacy XStream instance must restore the elements of a
        // concurrent key set.
        for (com.thoughtworks.xstream.XStream xstream : List.of(XStreamFactory.getXStream(), XStreamFactory.getLegacyXStream())) {
            Set<?> read = (Set<?>) xstream.fromXML(xstream.toXML(set));
            // Elements are compared through String.valueOf, with the Range rendered as "1.0 ~
            // 2.0", so the check does not depend on Range equality.
            assertEquals(Set.of("caffeine", "1.0 ~ 2.0"), read.stream().map(String::valueOf).collect(Collectors.toSet()));
        }
    }

    /** A serializer whose every read yields the given project, or nothing. */
    private static LegacySerializer yielding(ClusterFinderProject project) {
        // clazz.isInstance(null) is false, so a null project yields Optional.empty, and writes are
        // ignored.
        return new LegacySerializer() {
            @Override
            public void serializeToZip(Object object, String entityName, File outputFile) {
            }

            @Override
            public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> clazz) {
                return clazz.isInstance(project) ? Optional.of(clazz.cast(project)) : Optional.empty();
            }
        };
    }
}
