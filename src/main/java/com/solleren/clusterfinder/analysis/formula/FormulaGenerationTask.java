/*
 * Generates every molecular formula whose mass lies within a tolerance of one target mass, using
 * the CDK formula generator limited to the element count range taken from an ElementRule. The
 * generator is built in the constructor. run() collects all its formulas and, if requested, keeps
 * only those accepted by FormulaFilter. Callers read the result through getFormulas() once the
 * task is FINISHED.
 */
package com.solleren.clusterfinder.analysis.formula;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.utils.FormulaFilter;
import com.solleren.clusterfinder.utils.FormulaUtils2;

import org.openscience.cdk.formula.MolecularFormulaGenerator;
import org.openscience.cdk.formula.MolecularFormulaRange;
import org.openscience.cdk.formula.rules.ElementRule;
import org.openscience.cdk.formula.rules.ToleranceRangeRule;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.interfaces.IMolecularFormulaSet;
import org.openscience.cdk.silent.MolecularFormulaSet;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Task run as a part of formula generation module
 */
public class FormulaGenerationTask extends BaseTask {

    //Generator classes from CDK
    private ElementRule elementRule;
    private ToleranceRangeRule toleranceRule;
    private MolecularFormulaGenerator generator;
    private MolecularFormulaRange formulaRange;
    private double tolerance;

    private double mass;
    private IMolecularFormulaSet formulaSet;
    private IChemObjectBuilder builder;

    private boolean filterResults;

    public FormulaGenerationTask(ElementRule elementRule, ToleranceRangeRule toleranceRule,
            double mass, boolean filterResults) {

        taskDescription = "Generating formula";

        this.mass = mass;
        this.filterResults = filterResults;
        // Null marks "no result yet"; it stays null if the task is cancelled before running or
        // generation fails.
        this.formulaSet = null;

        this.builder = SilentChemObjectBuilder.getInstance();
        // The element rule's first parameter is taken as the allowed element range, and the
        // tolerance rule's second parameter as an absolute mass tolerance.
        this.formulaRange = (MolecularFormulaRange) elementRule.getParameters()[0];
        this.tolerance = (Double) toleranceRule.getParameters()[1];

        // The mass window is symmetric: mass 180.0634 with tolerance 0.005 searches 180.0584 to
        // 180.0684.
        generator = FormulaUtils2.createGenerator(this.builder, mass - tolerance, mass + tolerance, formulaRange);        
    }

    @Override
    public void run() {

        if (isCancelled()) {
            return;
        }

        setState(TaskState.PROCESSING);

        try {
            // Any exception from generation or filtering sets ERROR; a failure inside filtering
            // leaves the unfiltered set in formulaSet.
            this.formulaSet = this.generator.getAllFormulas();
            //filter the generated formulas according to provided rules
            if(this.filterResults) {
                this.filterFormulas();
            }
            setState(TaskState.FINISHED);

        } catch (Exception e) {
            setState(TaskState.ERROR);
            e.printStackTrace();
        }

    }

    /**
     * Filters results of the module according to provided rules
     */
    private void filterFormulas() {
        if (this.formulaSet == null)
            return;

        // A new set is filled rather than removing from the set being iterated, and passing
        // formulas keep their iteration order.
        IMolecularFormulaSet filteredSet = new MolecularFormulaSet();

        //Initialize formula filter
        FormulaFilter filter = new FormulaFilter();

        for (IMolecularFormula formula : this.formulaSet.molecularFormulas()) {
            if(!filter.isValidMolecularFormula(formula)) {
                continue;
            }
            filteredSet.addMolecularFormula(formula);
        }

        this.formulaSet = filteredSet;
    }

    @Override
    public String getTaskDescription() {
        return "Generating formulas ...";
    }

    @Override
    public double getProgress() {
        // Progress is a fixed half-way value throughout, since generation reports no intermediate
        // steps.
        return 0.5;
    }

    /**
     * Returns generated formulas
     */
    public IMolecularFormulaSet getFormulas() {
        return this.formulaSet;
    }

    /**
     * Returns a mass for which formulas are generated in this task
     */
    public double getMass() {
        return mass;
    }

    @Override
    public Task copy() {
        return null;
    }
}
