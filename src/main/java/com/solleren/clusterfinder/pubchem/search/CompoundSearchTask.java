/*
 * Runs a compound database search as a task. The constructor stores the search criteria, `run()`
 * passes them to `CompoundDao.search` and gathers the matches into a new list, and `getResults()`
 * returns that list afterwards. If the search throws, the state becomes `ERROR` and a `TaskError`
 * wrapping the exception is stored in `error`. `copy()` builds a fresh, unrun task with the same
 * criteria.
 */
package com.solleren.clusterfinder.pubchem.search;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.database.CompoundDao;
import com.solleren.clusterfinder.gui.dialogs.TaskError;
import com.solleren.clusterfinder.utils.Range;

import java.util.ArrayList;
import java.util.Collection;

public class CompoundSearchTask extends BaseTask {
	private String name, formula, smiles, inchiKey;
	private Range massRange;
	private boolean exactMatch, carbonFilter;
	private Collection<CompoundIdentity> results;
	private int numCarbons;
	
	public CompoundSearchTask(String name, String formula, String smiles, String inchiKey, Range massRange,
			boolean exactMatch, boolean carbonFilter, int numCarbons) {
		title = "Searching compound database";
		
		this.name = name;
		this.formula = formula;
		this.smiles = smiles;
		this.inchiKey = inchiKey;
		
		this.massRange = massRange;
		this.exactMatch = exactMatch;
		this.carbonFilter = carbonFilter;
		this.numCarbons = numCarbons;
	}
	
	@Override
	public void run() {
		setState(TaskState.PROCESSING);
		
		progressMax = 100;
		progressMin = 30;
		
		// A new list is made on every run, so results from an earlier run are dropped; before the
		// first run `results` is null.
		results = new ArrayList<>();
		
		try {
			results.addAll(CompoundDao.search(name, exactMatch, carbonFilter, formula, smiles, inchiKey, massRange, numCarbons));
			
			setState(TaskState.FINISHED);
		} catch (Exception e) {
			setState(TaskState.ERROR);
			error = new TaskError("Database search failed!", e, null);
			// Returning here keeps the task in `ERROR`, so the final `FINISHED` below is reached
			// only after a successful search.
			return;
		}
		
		setState(TaskState.FINISHED);
	}
	
	@Override
	public Task copy() {
		return new CompoundSearchTask(name, formula, smiles, inchiKey, massRange, exactMatch, carbonFilter, numCarbons);
	}
	
	/**
	 * Returns null until `run()` has executed.
	 */
	public Collection<CompoundIdentity> getResults() {
		return results;
	}
}
