package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.enums.Polarity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assigns adduct- and fragment-relations between nodes using accurate masses and molecular
 * formulas. Each node ends up as a root, as a fragment of another node, or as an adduct of
 * another node, together with the root of the tree it belongs to.
 *
 * <p>Nodes are described by {@link MassNode} records and can carry an arbitrary payload.
 */
public final class AdductAssigner {

    /**
     * Role assigned to a node within the computed tree.
     */
    public enum NodeRole {
        /** Node not explained by any other node, root of its tree. */
        ROOT,
        /** Fragment of another node. */
        FRAGMENT,
        /** Adduct of another node. */
        ADDUCT
    }

    /**
     * A candidate node for assignment.
     */
    public static final class MassNode {

        private final Object payload;
        private final double mass;
        private final String formula;

        /**
         * Creates a mass node.
         *
         * @param payload opaque payload object (may be {@code null})
         * @param mass    accurate mass (m/z value)
         * @param formula molecular formula, or {@code null} if unknown
         */
        public MassNode(Object payload, double mass, String formula) {
            this.payload = payload;
            this.mass = mass;
            // Blank formulas are normalised to null so every later check only needs a null test.
            this.formula = (formula == null || formula.isBlank()) ? null : formula;
        }

        public Object getPayload() {
            return payload;
        }

        public double getMass() {
            return mass;
        }

        /**
         * @return molecular formula or {@code null}
         */
        public String getFormula() {
            return formula;
        }
    }

    /**
     * Assignment result for a single node.
     */
    public static final class NodeAssignment {

        private final MassNode node;
        private NodeRole role = NodeRole.ROOT;
        private MassNode parent;
        private MassNode root;
        private String formulaDifference;
        private ChemicalModification adduct;

        NodeAssignment(MassNode node) {
            this.node = node;
            // Every node starts as its own root; fragment and adduct linking may overwrite this.
            this.root = node;
        }

        public MassNode getNode() {
            return node;
        }

        public NodeRole getRole() {
            return role;
        }

        /**
         * @return parent node (adduct-of for adducts, fragment-of for fragments), or {@code null} for roots
         */
        public MassNode getParent() {
            return parent;
        }

        /**
         * @return the root of the tree this node belongs to
         */
        public MassNode getRoot() {
            return root;
        }

        /**
         * @return subtracted molecular formula for fragments, or {@code null}
         */
        public String getFormulaDifference() {
            return formulaDifference;
        }

        /**
         * @return the adduct that explains the node relative to its parent, or {@code null}
         */
        public ChemicalModification getAdduct() {
            return adduct;
        }
    }

    private AdductAssigner() {
    }

    /**
     * Assigns adduct- and fragment-relations between the provided nodes.
     *
     * @param nodes         candidate nodes (must not be {@code null})
     * @param polarity      ionisation polarity
     * @param adducts       candidate adducts tried for unexplained nodes
     * @param massToleranceDiff mass tolerance (ppm) for explaining a node via an adduct
     * @return assignment per node (never {@code null}, same order as {@code nodes})
     */
    public static List<NodeAssignment> assignNodes(Collection<MassNode> nodes, Polarity polarity,
            Collection<ChemicalModification> adducts, double massToleranceDiff) {

        // MassNode does not override equals or hashCode, so the maps are keyed by instance
        // identity; a node passed twice shares one assignment.
        List<MassNode> sources = new ArrayList<>(nodes);
        Map<MassNode, NodeAssignment> assignments = new HashMap<>();
        Map<MassNode, Double> neutralMasses = new HashMap<>();
        for (MassNode node : sources) {
            assignments.put(node, new NodeAssignment(node));
            neutralMasses.put(node, estimateMass(node, polarity));
        }

        // Fragments must be linked first: adduct linking only considers nodes still marked ROOT,
        // so a fragment is never re-labelled as an adduct.
        linkFragments(sources, assignments, neutralMasses);
        linkAdducts(sources, assignments, neutralMasses, adducts, massToleranceDiff);

        List<NodeAssignment> result = new ArrayList<>(sources.size());
        // Iterating the input again keeps the result in the same order as nodes.
        for (MassNode source : nodes) {
            result.add(assignments.get(source));
        }
        return result;
    }

    /**
     * Links nodes whose formula is a subtraction of another node's formula (fragments of the parent).
     */
    private static void linkFragments(List<MassNode> sources, Map<MassNode, NodeAssignment> assignments,
            Map<MassNode, Double> neutralMasses) {
        for (MassNode child : sources) {
            if (child.getFormula() == null) {
                continue;
            }
            MassNode bestParent = null;
            double bestMass = -1;
            for (MassNode candidateParent : sources) {
                if (candidateParent == child || candidateParent.getFormula() == null) {
                    continue;
                }
                // Only a non-null, non-blank difference counts as a fragment relation.
                String difference = FormulaUtils2.subtractFormulaString(candidateParent.getFormula(),
                        child.getFormula());
                if (difference == null || difference.isBlank()) {
                    continue;
                }
                double parentMass = neutralMasses.get(candidateParent);
                // Among valid parents the one with the largest neutral mass wins; on equal mass
                // the earlier candidate is kept.
                if (parentMass > bestMass) {
                    bestMass = parentMass;
                    bestParent = candidateParent;
                }
            }
            if (bestParent != null) {
                NodeAssignment assignment = assignments.get(child);
                assignment.role = NodeRole.FRAGMENT;
                assignment.parent = bestParent;
                // Root is the direct parent, not followed further up, so a fragment's root may
                // itself be a fragment.
                assignment.root = bestParent;
                // Recomputed for the chosen parent because the loop keeps only the best parent,
                // not its difference.
                assignment.formulaDifference = FormulaUtils2.subtractFormulaString(bestParent.getFormula(),
                        child.getFormula());
            }
        }
    }

    /**
     * Links root nodes whose mass is explained by another node's neutral mass plus an adduct.
     */
    private static void linkAdducts(List<MassNode> sources, Map<MassNode, NodeAssignment> assignments,
            Map<MassNode, Double> neutralMasses, Collection<ChemicalModification> adducts,
            double massToleranceDiff) {

        if (adducts == null || adducts.isEmpty()) {
            return;
        }
        for (MassNode child : sources) {
            NodeAssignment childAssignment = assignments.get(child);
            // Nodes without a formula are never explained as adducts, and fragments keep their
            // role.
            if (childAssignment.role != NodeRole.ROOT || child.getFormula() == null) {
                continue;
            }
            MassNode bestParent = null;
            ChemicalModification bestAdduct = null;
            double bestError = Double.MAX_VALUE;
            for (MassNode candidateParent : sources) {
                if (candidateParent == child || candidateParent.getFormula() == null) {
                    continue;
                }
                // Parent mass is the neutral estimate: formula mass if positive, otherwise the
                // ion-mode-adjusted m/z.
                double parentMass = neutralMasses.get(candidateParent);
                for (ChemicalModification adduct : adducts) {
                    double mz = SpectrumUtils.toMz(parentMass, adduct);
                    // Error is relative to the child's observed mass, e.g. 0.001 off at 200.0 is 5
                    // ppm.
                    double error = Math.abs(mz - child.getMass()) / child.getMass() * 1e6;
                    if (error <= massToleranceDiff && error < bestError) {
                        bestError = error;
                        bestParent = candidateParent;
                        bestAdduct = adduct;
                    }
                }
            }
            if (bestParent != null) {
                childAssignment.role = NodeRole.ADDUCT;
                childAssignment.parent = bestParent;
                NodeAssignment parentAssignment = assignments.get(bestParent);
                // Root is copied from the parent's assignment at this moment; if the parent is
                // turned into an adduct later in the loop, this node's root is not updated, so
                // source order affects roots.
                childAssignment.root = parentAssignment.root;
                childAssignment.adduct = bestAdduct;
            }
        }
    }

    /**
     * Estimates a neutral mass. If a formula with a positive mass is available, its mass is
     * used; otherwise the node's mass adjusted for the ion mode.
     */
    private static double estimateMass(MassNode node, Polarity polarity) {
        if (node.getFormula() != null) {
            double formulaMass = FormulaUtils2.getMajorIsotopeMass(node.getFormula());
            // A non-positive formula mass falls back to the ion-mode adjustment of the observed
            // mass.
            if (formulaMass > 0) {
                return formulaMass;
            }
        }
        return FormulaUtils.adjustForIonMode(node.getMass(), polarity);
    }
}
