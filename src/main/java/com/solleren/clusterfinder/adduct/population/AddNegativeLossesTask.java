/*
 * Inserts a fixed set of neutral and negative-mode loss modifications into the adduct registry,
 * skipping any whose name is already stored. The task then reloads the shared modification cache
 * and announces the changed list, ending in FINISHED or, on any exception, ERROR.
 */
package com.solleren.clusterfinder.adduct.population;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.DatabaseEvent;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.AdductRegistry;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background populator for neutral losses. Idempotent: skips losses that
 * already exist (matched by name).
 */
public class AddNegativeLossesTask extends BaseTask {
    private static final Logger logger =
            LoggerFactory.getLogger(AddNegativeLossesTask.class);

    public AddNegativeLossesTask() {
        description = "Adding default negative-mode neutral losses";
    }

    @Override
    public void run() {
        setState(TaskState.PROCESSING);

        // Cache reload and event run only after every insert succeeds; an exception from any step
        // jumps to the catch, so listeners are not told of a change when the task fails.
        try {
            addLosses();
            ChemicalModificationCache.populateDataLists();
            // The event fires after the cache reload so that listeners reading the cache see the
            // new losses.
            ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
            setState(TaskState.FINISHED);
        } catch (Exception e) {
            logger.error("Failed to add negative-mode neutral losses", e);
            errorMessage = e.getMessage();
            setState(TaskState.ERROR);
        }
    }

    /**
     * The set of existing names is built once, before any insert; matching uses the generated name
     * (for example "-HCN"), not the formula.
     */
    private void addLosses() throws Exception {
        // Build a quick lookup set of names already present.
        Set<String> existingNames = AdductRegistry.loadModifications().stream()
                .map(ChemicalModification::getName)
                .collect(Collectors.toSet());

        List<ChemicalModification> additions = createLossList();
        int added = 0;

        for (ChemicalModification m : additions) {
            if (!existingNames.contains(m.getName())) {
                AdductRegistry.insertModification(m);
                logger.info("Added neutral loss: {}", m.getName());
                added++;
            } else {
                logger.debug("Skipping already-present loss: {}", m.getName());
            }
        }

        // For example, if 3 of the 15 listed losses already exist, this prints "added 12 new
        // losses (3 already present)".
        System.out.println("AddNegativeLossesTask: added " + added + " new losses ("
                + (additions.size() - added) + " already present).");
    }

    private List<ChemicalModification> createLossList() {
        // Eight losses are marked Neutral and seven Negative; the order only affects insert and
        // log order.
        List<ChemicalModification> losses = new ArrayList<>();

        // Neutral losses
        losses.add(createLoss("CH2", "", Polarity.Neutral));
        losses.add(createLoss("CH2O", "", Polarity.Neutral));
        losses.add(createLoss("HCN", "", Polarity.Neutral));
        losses.add(createLoss("CH2O2", "", Polarity.Neutral));
        losses.add(createLoss("C2H4O2", "", Polarity.Neutral));
        losses.add(createLoss("C5H8O4", "", Polarity.Neutral));
        losses.add(createLoss("C6H10O4", "", Polarity.Neutral));
        losses.add(createLoss("C6H10O5", "", Polarity.Neutral));

        // Negative losses
        losses.add(createLoss("O2S", "", Polarity.Negative));
        losses.add(createLoss("O3S", "", Polarity.Negative));
        losses.add(createLoss("HO3P", "", Polarity.Negative));
        losses.add(createLoss("H3O4P", "", Polarity.Negative));
        losses.add(createLoss("C2H4NO2", "", Polarity.Negative));
        losses.add(createLoss("C2H6NO3S", "", Polarity.Negative));
        losses.add(createLoss("C6H8O6", "", Polarity.Negative));

        return losses;
    }

    /**
     * Builds a LOSS-type modification named "-" plus the group, such as "-HCN" with description
     * "Loss of HCN".
     */
    private ChemicalModification createLoss(String removedGroup, String addedGroup, Polarity polarity) {
        ChemicalModification mod = new ChemicalModification(
                "-" + removedGroup,
                "Loss of " + removedGroup,
                0, 1, 0.0,
                ModificationType.LOSS);
        mod.setAddedGroup(addedGroup);
        mod.setRemovedGroup(removedGroup);
        // getNominalMassCorrection is called only after the groups are set and
        // finalizeModification runs, so the copied mass correction comes from that finished state.
        mod.finalizeModification();
        mod.setMassCorrection(mod.getNominalMassCorrection());
        mod.setPolarity(polarity);
        mod.setEnabled(true);
        return mod;
    }

    // Task interface helpers -------------------------------------------------

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Task copy() {
        // The new task carries only the default description, since this class keeps no other
        // per-instance data.
        return new AddNegativeLossesTask();
    }
}
