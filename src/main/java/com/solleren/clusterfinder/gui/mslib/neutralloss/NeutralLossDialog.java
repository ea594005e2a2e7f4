/*
 * Displays one tandem mass spectrum as an upper-triangular matrix of pairwise m/z differences
 * between height-filtered peaks, with the first peak treated as the precursor and a top row of
 * residual formulas. showSpectrum resets state, then recomputeDifferences matches differences
 * against enabled cached modifications, and refreshResidualsAsync assigns peak and loss formulas
 * on a SwingWorker. Worker results are applied on the event thread only if analysisGeneration is
 * unchanged since launch. The model, renderer and tree painter share currentPeaks,
 * currentDifferences and maps keyed by from*10000+to. Two toolbar actions turn parent-consistent
 * formulas into loss and fragment-adduct modifications.
 */
package com.solleren.clusterfinder.gui.mslib.neutralloss;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.NeutralLossDifference;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.DatabaseEvent;
import com.solleren.clusterfinder.data.enums.ModificationType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.database.AdductRegistry;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.modules.CompoundIdentificationParameterSet;
import com.solleren.clusterfinder.main.config.parameters.BooleanParameter;
import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;
import com.solleren.clusterfinder.utils.AdductLabels;
import com.solleren.clusterfinder.utils.FormulaUtils2;
import com.solleren.clusterfinder.utils.FormulaUtils;
import com.solleren.clusterfinder.utils.NeutralLossFinder;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.openscience.cdk.formula.MolecularFormulaRange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reused modeless window: closing only hides it, and each showSpectrum call replaces the
 * displayed spectrum and makes any background formula work still running for the previous one drop
 * its result.
 */
public class NeutralLossDialog extends JDialog
{
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(NeutralLossDialog.class);

    /**
     * Bounds and step for the ppm spinner; the same value drives modification matching in the
     * matrix, formula generation in both workers and the ppm lookups against the cached
     * modifications.
     */
    private static final double PPM_MIN = 1.0;
    private static final double PPM_MAX = 1000.0;
    private static final double PPM_STEP = 5.0;
    /**
     * Bounds for the height-cutoff spinner, in percent; recomputeDifferences divides the value by
     * 100 before passing it to the peak filter, so 5 becomes 0.05.
     */
    private static final double HEIGHT_MIN = 0.0;
    private static final double HEIGHT_MAX = 100.0;
    private static final double HEIGHT_STEP = 1.0;

    /**
     * Fixed sizes, needed because the table runs with auto-resize off; adjustColumns reapplies the
     * widths after every structure change.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int FIRST_COLUMN_WIDTH = 125;
    private static final int COLUMN_WIDTH = 100;

    /**
     * Cell backgrounds: empty for below-diagonal and residual-less cells, matched as the fallback
     * when lossColorFor gives null, derived and derived-precursor for generated formulas from
     * fragment pairs or from the precursor residual, residual ok and mismatch for row 0, and
     * precursor-row for the precursor label.
     */
    private static final Color EMPTY_CELL_COLOR     = new Color(0xd3d7cf);
    private static final Color DEFAULT_CELL_COLOR   = new Color(0xeeeeec);
    private static final Color HIGHLIGHT_COLOR      = new Color(255, 255, 185);
    private static final Color MATCHED_COLOR        = new Color(0xa8ddd8);
    private static final Color DERIVED_COLOR        = new Color(0xd0e8ff);
    private static final Color DERIVED_PRECURSOR_COLOR = new Color(0xd8f0d8);
    private static final Color RESIDUAL_OK_COLOR       = new Color(0xffe8b0);
    private static final Color RESIDUAL_MISMATCH_COLOR = new Color(0xffcc80);
    private static final Color PRECURSOR_ROW_COLOR     = new Color(0xffcccc);

    /**
     * Ten colours handed to distinct matched loss names in first-seen order by updateLossColors;
     * the index wraps modulo the array length, so an eleventh name reuses the first colour.
     */
    private static final Color[] LOSS_PALETTE = {
            new Color(0xa8d8a8), new Color(0xa8c8e8), new Color(0xf4a8a8),
            new Color(0xffd8a8), new Color(0xd8a8e8), new Color(0xa8e8e8),
            new Color(0xe8d8a8), new Color(0xe8a8d8), new Color(0xc8e8a8),
            new Color(0xa8b8e8) };

    /**
     * Absolute tolerances for the mass-conservation test in rebuildFragmentationTree: an edge
     * whose mass difference is below FRAGMENT_MASS_THRESHOLD uses FRAGMENT_TOLERANCE_LOW, any
     * other edge FRAGMENT_TOLERANCE_HIGH.
     */
    private static final double FRAGMENT_TOLERANCE_HIGH  = 0.02;
    private static final double FRAGMENT_MASS_THRESHOLD  = 20.0;
    private static final double FRAGMENT_TOLERANCE_LOW   = 0.05;
    /**
     * Colour of the circles, lines and arrowheads drawn over the table for fragmentation-tree
     * links.
     */
    private static final Color CROSSHAIR_LINK_COLOR = new Color(210, 0, 0); // red

    /**
     * Spectrum shown now; null means nothing is loaded, and most actions and triggers return early
     * on it.
     */
    private TandemMassSpectrum activeSpectrum;
    private Polarity activePolarity = Polarity.Negative;
    /**
     * Trimmed formula and name from showSpectrum, never null; an empty parentFormula skips the
     * parent-consistency check in addNeutralLossModifications, stops addFragmentModifications with
     * a message, and suppresses refreshGeneratedFormulas and the precursor check.
     */
    private String parentFormula = "";
    private String compoundName = "";

    /**
     * Filtered peaks, with index 0 treated as the precursor, and the differences found between
     * them; recomputeDifferences replaces both lists, and positions in currentPeaks are the
     * indices used by every map key and table coordinate.
     */
    private List<NeutralLossDifference> currentDifferences = new ArrayList<>();
    private List<MsPoint> currentPeaks = new ArrayList<>();
    /**
     * Matched-loss name to palette colour; insertion order follows the order in which differences
     * first name each loss.
     */
    private Map<String, Color> lossColorMap = new LinkedHashMap<>();

    /**
     * Generated loss formulas keyed by fromIndex*10000+toIndex over currentPeaks; peaks 2 and 7
     * give key 20007, decoded as 20007/10000 = 2 and 20007%10000 = 7, which only round-trips while
     * indices stay below 10000.
     */
    private Map<Long, String> generatedMFMap = new HashMap<>();
    /**
     * Residual formula per peak index, shown in table row 0 in the column of the same index.
     */
    private Map<Integer, String> residualFormulaMap = new HashMap<>();

    /**
     * Keys in generatedMFMap that refreshGeneratedFormulas derived from a peak's residual rather
     * than from a fragment-pair difference; the renderer gives these the derived-precursor colour.
     */
    private Set<Long> derivedPrecursorKeys = new HashSet<>();

    /**
     * Tri-state precursor check: null while unknown or not computable, true when the formula found
     * at the adjusted precursor mass equals the parent formula, false otherwise; false withholds
     * fragment adducts in addNeutralLossModifications and adds a warning to the info label.
     */
    private Boolean precursorQcPassed = null;

    /**
     * Peak indices whose residual formula was flagged by the composition check; worker results
     * replace the whole set rather than adding to it.
     */
    private Set<Integer> residualMismatchSet = new HashSet<>();

    /**
     * Tree links encoded as parent*n+child, n being the peak count when built; with n = 5 a link
     * from peak 1 to peak 3 is 8, decoded as 8/5 = 1 and 8%5 = 3. The multiplier differs from
     * generatedMFMap's 10000, so the two key sets must not be mixed.
     */
    private Set<Long> fragmentationTreeLinks = new HashSet<>();

    /**
     * True while a residual worker is running; the renderer then labels row 0 "Residual..." and
     * blanks its cells.
     */
    private boolean residualComputationPending = false;

    /**
     * Incremented by showSpectrum and by every refreshResidualsAsync call; each worker captures it
     * at launch, and done() drops the result when the value has moved on.
     */
    private int analysisGeneration = 0;

    /**
     * Receiver for fragment adducts; when unset, addFragmentModifications returns at once and
     * addNeutralLossModifications skips the hand-off.
     */
    private Consumer<ChemicalModification> newAdductListener;

    /**
     * Table row and column of the last click; -1 means none, and the column is also -1 when the
     * label column was clicked.
     */
    private int crossHairRow = -1;
    private int crossHairCol = -1;

    private JLabel infoLabel;
    private JSpinner ppmSpinner;
    private JSpinner heightSpinner;
    private JButton analyzeButton;
    private JTable matrixTable;
    private MatrixModel matrixModel;
    private JPopupMenu popupMenu;

    /**
     * Builds the header with the info line and controls, then the matrix table with its tooltip
     * and link overlay; both spinners start from the stored Compound Identification defaults.
     */
    public NeutralLossDialog()
    {
        // Non-modal and owned by the main window, so the rest of the application stays usable
        // while the dialog is open.
        super(ClusterFinderCore.getMainWindow(), "Neutral Loss Analysis", false);
        // Hiding instead of disposing keeps this instance and its registered listener for later
        // showSpectrum calls.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        JPanel mainPanel = new JPanel(new BorderLayout(4, 4));

        // --- Toolbar / header panel ---
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

        // Info line
        JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        infoLabel = new JLabel("No spectrum loaded");
        infoPanel.add(infoLabel);
        headerPanel.add(infoPanel, BorderLayout.NORTH);

        // Controls line
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));

        controlPanel.add(new JLabel("ppm:"));
        ppmSpinner = new JSpinner(new SpinnerNumberModel(
                defaultPpmTolerance(), PPM_MIN, PPM_MAX, PPM_STEP));
        ppmSpinner.setPreferredSize(new Dimension(70, 24));
        ppmSpinner.setToolTipText("Fragment m/z match tolerance for the matrix, in ppm");
        // Any ppm change re-filters peaks, recomputes differences and restarts the residual
        // worker, dropping formulas computed at the previous setting.
        ppmSpinner.addChangeListener(e -> onToleranceChanged());
        controlPanel.add(ppmSpinner);

        controlPanel.add(new JLabel("height %:"));
        heightSpinner = new JSpinner(new SpinnerNumberModel(
                defaultHeightCutoff(), HEIGHT_MIN, HEIGHT_MAX, HEIGHT_STEP));
        heightSpinner.setPreferredSize(new Dimension(70, 24));
        heightSpinner.setToolTipText("Drop fragment peaks below this percent of the base (tallest fragment) peak, to exclude low-abundance noise");
        // Same handler as the ppm spinner, because the cutoff changes which peaks exist and every
        // index-keyed map depends on that list.
        heightSpinner.addChangeListener(e -> onToleranceChanged());
        controlPanel.add(heightSpinner);

        // The initializer of this anonymous subclass gives the vertical separator a height, since
        // FlowLayout sizes it by its preferred size.
        controlPanel.add(new JSeparator(SwingConstants.VERTICAL) {
            { setPreferredSize(new Dimension(2, 24)); }
        });

        analyzeButton = new JButton("Rerun analysis",
                SwingComponents.loadSizedIcon("generateFormula", 24));
        analyzeButton.setToolTipText(
                "Re-run formula generation at the current ppm tolerance and add any "
                        + "newly discovered modifications to the database (the matrix is "
                        + "already populated automatically on load)");
        analyzeButton.addActionListener(e -> rerunAnalysis());
        controlPanel.add(analyzeButton);

        JButton addModsButton = new JButton("Check all in MS1",
                SwingComponents.loadSizedIcon("chemModList", 24));
        addModsButton.setToolTipText(
                "Add every parent-consistent fragment ion (residual + loss = parent) to this "
                        + "compound's MS1 modifications as M+H/M-H -<lost formula>, "
                        + "creating the modification if missing; existing entries are reused, not replaced");
        addModsButton.addActionListener(e -> addFragmentModifications());
        controlPanel.add(addModsButton);

        JButton saveDefaultsButton = new JButton("Update defaults");
        saveDefaultsButton.setToolTipText(
                "Save the current ppm tolerance and height cutoff as the Compound Identification "
                        + "defaults, so automated Neutral Loss analysis uses these values");
        saveDefaultsButton.addActionListener(e -> saveDefaults());
        controlPanel.add(saveDefaultsButton);
        headerPanel.add(controlPanel, BorderLayout.CENTER);

        mainPanel.add(headerPanel, BorderLayout.NORTH);

        // --- Matrix table ---
        matrixModel = new MatrixModel();
        // Table subclass overriding tooltips and painting, so the tree overlay is drawn on top of
        // the rendered cells.
        matrixTable = new JTable(matrixModel) {
            private static final long serialVersionUID = 1L;

            @Override
            public String getToolTipText(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int col = columnAtPoint(e.getPoint());

                // Points outside any row and the label column give no tooltip.
                if (row < 0 || col <= 0) {
                    return null;
                }

                Object value = matrixModel.getValueAt(row, col);
                // Row 0 yields residual strings and below-diagonal cells yield null, so only
                // difference cells get past this check.
                if (!(value instanceof NeutralLossDifference)) {
                    return null;
                }

                NeutralLossDifference difference = (NeutralLossDifference) value;
                // The tooltip shows the matched modification's name plus its description when
                // present, so unmatched differences have nothing to show.
                if (!difference.isMatched()) {
                    return null;
                }

                ChemicalModification mod = difference.getMatchedLoss();
                String desc = mod.getDescription();
                return (desc != null && !desc.isEmpty()) ? mod.getName() + " - " + desc : mod.getName();
            }

            @Override
            public void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                // Nothing to draw without links; rebuildFragmentationTree creates none for fewer
                // than two peaks, and the size check mirrors that.
                if (fragmentationTreeLinks.isEmpty()) return;
                int n = currentPeaks.size();
                if (n < 2) return;
                // Painting uses a copy of the Graphics so antialiasing, colour and stroke do not
                // leak into later painting; the copy is disposed at the end.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(CROSSHAIR_LINK_COLOR);
                g2.setStroke(new BasicStroke(2.0f));
                for (long key : fragmentationTreeLinks)
                {
                    // Decoding uses currentPeaks.size() as n, the same multiplier
                    // rebuildFragmentationTree used, since recomputeDifferences rebuilds the links
                    // whenever it replaces currentPeaks.
                    int parent = (int) (key / n);
                    int child  = (int) (key % n);

                    // Circle the cell holding the loss from the parent peak to the child peak
                    int tableRow = parent + 1;
                    // The table row is the parent's peak index plus one because row 0 is the
                    // residual row, and the column equals the child's peak index, so this circles
                    // the matrix cell of the parent-to-child difference.
                    Rectangle parentCellRect = getCellRect(tableRow, child, false);
                    int inset = 2;
                    g2.drawOval(parentCellRect.x + inset, parentCellRect.y + inset,
                            parentCellRect.width - 2 * inset, parentCellRect.height - 2 * inset);

                    // Get the diagonal cell of the child's own row
                    Rectangle childCellRect = getCellRect(child + 1, child, false);
                    // Row child+1 is the child's own row and column child is its empty diagonal
                    // cell, so the vertical line runs from the bottom of the circled cell down to
                    // mid-height of the child's row.
                    int fromX = parentCellRect.x + parentCellRect.width  / 2;
                    int fromY = parentCellRect.y + parentCellRect.height;
                    int toX   = fromX;
                    int toY   = childCellRect.y + childCellRect.height / 2;

                    // Nearest link that starts at the child peak, if any
                    int namedChild = -1;
                    // Picks the lowest-index child among links starting at this child, which is
                    // the leftmost such cell in the child's row; namedChild stays -1 when the
                    // child has no outgoing link.
                    for (var k2 : fragmentationTreeLinks) {
                        int p2 = (int) (k2 / n);
                        int c2 = (int) (k2 % n);
                        if (p2 == child && (namedChild < 0 || c2 < namedChild))
                            namedChild = c2;
                    }
                    // Vertical link down to the child's row
                    g2.drawLine(fromX, fromY, toX, toY);

                    // Continue horizontally to the child's own nearest link; otherwise end the vertical link with an arrow
                    if (namedChild >= 0) {
                        // The horizontal segment stops at the left edge of the cell that the
                        // child's own link circles, so chained links read as one path with the
                        // arrowhead pointing into that cell.
                        int hLineEnd = getCellRect(child+1, namedChild, false).x;
                        g2.drawLine(toX, toY, hLineEnd, toY);
                        drawArrowHead(g2, toX, toY, hLineEnd, toY);
                    } else {
                        // A child with no outgoing link gets the arrowhead at the bottom of the
                        // vertical line instead.
                        drawArrowHead(g2, fromX, fromY, toX, toY);
                    }
                }
                g2.dispose();
            }

        };
        // With auto-resize off, columns keep fixed widths and large peak counts scroll
        // horizontally; selection and focus are disabled because the cross-hair takes over
        // highlighting.
        matrixTable.setRowHeight(ROW_HEIGHT);
        matrixTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // One renderer serves every column because getColumnClass reports Object for all of them.
        matrixTable.setDefaultRenderer(Object.class, new CellRenderer());
        matrixTable.getTableHeader().setReorderingAllowed(false);
        matrixTable.setRowSelectionAllowed(false);
        matrixTable.setColumnSelectionAllowed(false);
        matrixTable.setFocusable(false);

        // Cross-hair: any click sets it, right-click also opens the context menu
        matrixTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Any press updates the cross-hair, and a press outside the rows (row -1) clears
                // it; the right button also opens the context menu, after the cross-hair is set so
                // the menu actions work on the pressed cell.
                int row = matrixTable.rowAtPoint(e.getPoint());
                int col = matrixTable.columnAtPoint(e.getPoint());
                if (SwingUtilities.isRightMouseButton(e)) {
                    setCrossHair(row, col);
                    popupMenu.show(matrixTable, e.getX(), e.getY());
                } else {
                    setCrossHair(row, col);
                }
            }
        });

        // Custom header renderer - highlights cross-hair column
        matrixTable.getTableHeader().setDefaultRenderer(
                new HeaderRenderer(matrixTable.getTableHeader().getDefaultRenderer()));

        createPopupMenu();

        JScrollPane tableScroll = new JScrollPane(matrixTable);
        tableScroll.setBorder(BorderFactory.createTitledBorder("Pairwise mass differences"));

        mainPanel.add(tableScroll, BorderLayout.CENTER);

        add(mainPanel);
        setMinimumSize(new Dimension(500, 350));
        pack();
        setLocationRelativeTo(ClusterFinderCore.getMainWindow());
    }

    /** Set cross-hair to the given cell and repaint. Pass row=-1 to clear. */
    private void setCrossHair(int row, int col)
    {
        // Clearing resets both fields together; otherwise a label-column click keeps only the row
        // highlight.
        if (row < 0)
        {
            crossHairRow = -1;
            crossHairCol = -1;
        }
        else
        {
            crossHairRow = row;
            // Column 0 is the label column, treat as no column highlight
            crossHairCol = (col > 0) ? col : -1;
        }
        matrixTable.repaint();
        // The header is a separate component, so it must be repainted too for the column highlight
        // to follow.
        matrixTable.getTableHeader().repaint();
    }

    private void createPopupMenu()
    {
        popupMenu = new JPopupMenu();

        JMenuItem copyValueItem = new JMenuItem("Copy cell value");
        // Needs a cell in a data column; row 0 copies the residual string, and below-diagonal
        // cells copy an empty string through formatCellValue.
        copyValueItem.addActionListener(e -> {
            if (crossHairRow >= 0 && crossHairCol > 0)
            {
                Object value = matrixModel.getValueAt(crossHairRow, crossHairCol);
                String text = formatCellValue(value);
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(text), null);
            }
        });
        popupMenu.add(copyValueItem);

        JMenuItem copyRowMzItem = new JMenuItem("Copy row m/z");
        copyRowMzItem.addActionListener(e -> {
            // Table row minus one is the peak index, so the residual row (0) maps to -1 and copies
            // nothing.
            int row = crossHairRow - 1;
            if (row >= 0 && row < currentPeaks.size())
            {
                String text = ClusterFinderConfiguration.getMzFormat().format(
                        currentPeaks.get(row).getMz());
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(text), null);
            }
        });
        popupMenu.add(copyRowMzItem);

        popupMenu.add(new JSeparator());

        JMenuItem clearItem = new JMenuItem("Clear selection");
        // clearSelection checks the coordinates itself, so a cleared or invalid cross-hair does
        // nothing.
        clearItem.addActionListener(e -> clearSelection(crossHairRow, crossHairCol));
        popupMenu.add(clearItem);
    }

    /**
     * Clipboard text: matched differences give "name (mass)", unmatched ones only the mass in the
     * configured m/z format, and other values their toString.
     */
    private String formatCellValue(Object value)
    {
        if (value == null) return "";

        if (value instanceof NeutralLossDifference)
        {
            NeutralLossDifference difference = (NeutralLossDifference) value;
            NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();

            if (difference.isMatched())
            {
                return difference.getMatchedLoss().getName()
                        + " (" + mzFormat.format(difference.getMassDifference()) + ")";
            }

            return mzFormat.format(difference.getMassDifference());
        }

        return value.toString();
    }

    // --- Public API ---

    public void showSpectrum(TandemMassSpectrum spectrum, Polarity polarity,
                             String formula, String compoundName)
    {
        // Loads a spectrum; a null polarity falls back to negative and a null formula or name to
        // empty. All derived state is reset before the new analysis, so no formula or key from the
        // previous spectrum, whose indices point at other peaks, survives.
        this.activeSpectrum = spectrum;
        this.activePolarity = polarity != null ? polarity : Polarity.Negative;
        this.parentFormula  = formula != null ? formula.trim() : "";
        this.compoundName   = compoundName != null ? compoundName.trim() : "";

        setTitle(this.compoundName.isEmpty()
                ? "Neutral Loss Analysis"
                : "Neutral Loss Analysis - " + this.compoundName);

        crossHairRow = -1;
        crossHairCol = -1;

        generatedMFMap.clear();
        residualFormulaMap.clear();
        derivedPrecursorKeys.clear();
        precursorQcPassed = null;
        residualMismatchSet = new HashSet<>();
        residualComputationPending = false;
        // Bumping the generation makes any worker still running for the previous spectrum discard
        // its result in done().
        analysisGeneration++;

        // With no spectrum the lists are emptied and the model rebuilt, giving zero rows and
        // columns, and no residual worker starts.
        if (spectrum == null)
        {
            updateInfoLabel();
            currentDifferences.clear();
            currentPeaks.clear();
            lossColorMap.clear();
            fragmentationTreeLinks.clear();
            matrixModel.rebuildMatrix();
            return;
        }

        // Label first (no QC yet), then the synchronous matrix, then the asynchronous residual
        // pass, which bumps the generation again and updates the label when it finishes.
        updateInfoLabel();
        recomputeDifferences();
        refreshResidualsAsync();
    }

    /**
     * Builds "Precursor: ... | formula [qc] | count" from the current fields;
     * refreshResidualsAsync calls it again when done so the QC marker appears once known.
     */
    private void updateInfoLabel()
    {
        if (activeSpectrum == null)
        {
            infoLabel.setText("No spectrum loaded");
            return;
        }

        NumberFormat mzFormat = ClusterFinderConfiguration.getMzFormat();
        MsPoint parent = activeSpectrum.getParent();
        // The count is the length of the spectrum's mass-sorted array, not the size of the
        // filtered currentPeaks list shown in the matrix.
        int peakCount = activeSpectrum.getMassSortedSpectrum() == null
                ? 0 : activeSpectrum.getMassSortedSpectrum().length;

        // The precursor m/z shown here comes from the spectrum's own parent point, while the
        // matrix precursor row can show the formula-derived ion mass set in recomputeDifferences.
        String precText = parent != null ? mzFormat.format(parent.getMz()) : "?";

        ChemicalModification parentAdduct = activeSpectrum.getParentAdduct();
        if (parentAdduct != null)
        {
            precText += " (" + parentAdduct.getName() + ")";
        }

        String formulaText = parentFormula.isEmpty() ? "no formula" : parentFormula;

        String qcText = "";
        // No QC text while the result is null, whether the check is pending or could not run.
        if (precursorQcPassed != null)
        {
            qcText = precursorQcPassed
                    ? "  [ok]"
                    : "  [!] precursor formula mismatch - check adduct type";
        }

        infoLabel.setText("Precursor: " + precText
                + "  |  " + formulaText + qcText
                + "  |  " + peakCount + " fragment peak(s)");
    }

    /**
     * Greedy tree: for each child, candidates are scanned from the nearest lower index down, and
     * an edge qualifies only if matched or backed by a generated formula. A root candidate is
     * taken at once; otherwise it is taken when a grandparent edge is missing or when
     * grandparent-to-candidate plus candidate-to-child matches grandparent-to-child within
     * tolerance.
     */
    private void rebuildFragmentationTree()
    {
        fragmentationTreeLinks.clear();
        int n = currentPeaks.size();
        if (n < 2) return;

        // Dense upper-triangle lookup filled by position in currentPeaks; it holds n*n entries, so
        // memory grows with the square of the peak count.
        NeutralLossDifference[][] lookup = new NeutralLossDifference[n][n];
        for (NeutralLossDifference d : currentDifferences)
        {
            int from = currentPeaks.indexOf(d.getFromPeak());
            int to   = currentPeaks.indexOf(d.getToPeak());
            if (from >= 0 && to >= 0 && from < to)
                lookup[from][to] = d;
        }
        // Greedy: each peak takes the nearest preceding peak with an assigned loss as its
        // parent, verified by mass conservation against that peak's own parent.
        int[] parentOf = new int[n];
        Arrays.fill(parentOf, -1);
        // Peak 0 is never a child and so stays a root; a child whose scan finds no accepted
        // candidate stays a root as well.
        for (int child = 1; child < n; child++)
        {
            for (int candidate = child - 1; candidate >= 0; candidate--)
            {
                NeutralLossDifference edge = lookup[candidate][child];
                // generatedMFMap is probed with its own *10000 key here, not with the *n link
                // encoding.
                if (edge == null || (!edge.isMatched()
                        && !generatedMFMap.containsKey(candidate * 10000L + child)))
                    continue;
                // A parentless candidate has no grandparent to check against, so the link is taken
                // without a mass test.
                if (parentOf[candidate] < 0) // candidate is a root
                {
                    parentOf[child] = candidate;
                    break;
                }
                int gp = parentOf[candidate];
                NeutralLossDifference aGp = lookup[gp][candidate];
                NeutralLossDifference bGp = lookup[gp][child];
                // A missing grandparent edge also skips the test and accepts the candidate.
                if (aGp == null || bGp == null) { parentOf[child] = candidate; break; }
                // Example: grandparent-to-candidate 44.00 plus candidate-to-child 12.00 gives
                // 56.00; 12.00 is below FRAGMENT_MASS_THRESHOLD, so the tolerance is
                // FRAGMENT_TOLERANCE_LOW, and a grandparent-to-child of 56.03 passes (0.03 < 0.05)
                // while 56.06 fails and the scan moves to the next lower candidate.
                double sum = aGp.getMassDifference() + edge.getMassDifference();
                double tol = edge.getMassDifference() < FRAGMENT_MASS_THRESHOLD
                        ? FRAGMENT_TOLERANCE_LOW : FRAGMENT_TOLERANCE_HIGH;
                if (Math.abs(sum - bGp.getMassDifference()) < tol)
                {
                    parentOf[child] = candidate;
                    break;
                }
            }
            // Stored with the peak count as multiplier, as paintComponent decodes it.
            if (parentOf[child] >= 0)
                fragmentationTreeLinks.add((long) parentOf[child] * n + child);
        }
    }

    /**
     * Fills a triangle with its tip at (x2, y2) and two corners 7 pixels back along the line,
     * turned PI/6 to either side. For a rightward line ending at (100, 50) the angle is 0, and
     * truncation gives corners (93, 53) and (93, 46), so the head points right.
     */
    private static void drawArrowHead(Graphics2D g2, int x1, int y1, int x2, int y2) {
        int arrowSize = 7;
        double dx = x2 - x1, dy = y2 - y1;
        double angle = Math.atan2(dy, dx);

        int ax = (int)(x2 - arrowSize * Math.cos(angle - Math.PI/6));
        int ay = (int)(y2 - arrowSize * Math.sin(angle - Math.PI/6));
        int bx = (int)(x2 - arrowSize * Math.cos(angle + Math.PI/6));
        int by = (int)(y2 - arrowSize * Math.sin(angle + Math.PI/6));

        g2.fillPolygon(new int[]{x2, ax, bx}, new int[]{y2, ay, by}, 3);
    }

    /**
     * Rebuilds the matrix synchronously on the event thread: read spinners, pick modifications,
     * filter peaks, find differences, then refresh colours, model, tree and column widths.
     * generatedMFMap and residualFormulaMap are left untouched, so their entries stay attached to
     * the same peak indices.
     */
    private void recomputeDifferences()
    {
        if (activeSpectrum == null)
        {
            return;
        }

        double ppmTolerance  = ((Number) ppmSpinner.getValue()).doubleValue();
        double heightPercent = ((Number) heightSpinner.getValue()).doubleValue() / 100.0;

        // Enabled chemical modifications whose formula elements are a subset of the
        // parent formula's element set.
        Set<String> allowedElements = FormulaUtils2.getElementSymbols(parentFormula);
        // Only enabled modifications whose elements all occur in the parent formula are offered to
        // the loss finder; matchesFormulaSet lets everything through when the parent's element set
        // is empty.
        Collection<ChemicalModification> modifications =
                ChemicalModificationCache.getModifications().stream()
                .filter(ChemicalModification::isEnabled)
                .filter(cm -> matchesFormulaSet(cm, allowedElements))
                .collect(Collectors.toList());

        // The parent ion mass caps the peak filter; a non-positive value lifts the cap entirely.
        double parentMass = FormulaUtils.formulaIonMass(parentFormula, activePolarity);
        double maxMz      = parentMass > 0 ? parentMass : Double.MAX_VALUE;

        currentPeaks = NeutralLossFinder.filterPeaks(activeSpectrum, maxMz, heightPercent);

        // The first filtered peak is replaced by the computed ion mass, keeping its intensity, so
        // differences from the precursor row are measured against the formula mass rather than the
        // observed m/z.
        if (!currentPeaks.isEmpty() && parentMass > 0)
        {
            currentPeaks.set(0, new MsPoint(parentMass, currentPeaks.get(0).getIntensity()));
        }

        // After the replacement, the first peak is the parent passed to the loss finder; with no
        // peaks the parent is null.
        MsPoint parent = currentPeaks.isEmpty() ? null : currentPeaks.get(0);
        currentDifferences = NeutralLossFinder.findNeutralLosses(currentPeaks, parent, modifications, ppmTolerance);

        // Colours must be ready before the model fires its structure change and the renderer
        // paints; adjustColumns runs last because a structure change recreates the table's columns
        // at default widths.
        updateLossColors();
        matrixModel.rebuildMatrix();
        rebuildFragmentationTree();
        adjustColumns();
    }

    /** True if every element in the modification's removedGroup/addedGroup
     *  formulas appears in the parent formula's element set. */
    private static boolean matchesFormulaSet(ChemicalModification cm,
                                             Set<String> allowedElements)
    {
        // An empty allowed set means no filtering. Example: parent elements {C, H, O} accept a
        // modification removing H2O but reject one whose added group contains N.
        if (allowedElements.isEmpty()) return true;
        Set<String> needed = new HashSet<>(FormulaUtils2.getElementSymbols(cm.getRemovedGroup()));
        needed.addAll(FormulaUtils2.getElementSymbols(cm.getAddedGroup()));
        return allowedElements.containsAll(needed);
    }

    /**
     * Reassigns colours from scratch in the order matched differences appear, so one name keeps
     * one colour within a rebuild, but its colour can change when a rebuild changes that order.
     */
    private void updateLossColors()
    {
        lossColorMap.clear();
        int colorIndex = 0;
        for (NeutralLossDifference d : currentDifferences)
        {
            if (d.isMatched())
            {
                String key = d.getMatchedLoss().getName();
                if (!lossColorMap.containsKey(key))
                {
                    lossColorMap.put(key, LOSS_PALETTE[colorIndex++ % LOSS_PALETTE.length]);
                }
            }
        }
    }

    /**
     * Each call builds a fresh parameter set and casts the named parameter to DoubleParameter;
     * saveDefaults writes the same key, so the two must stay in step.
     */
    private double defaultPpmTolerance()
    {
        return ((DoubleParameter) new CompoundIdentificationParameterSet()
                .getParameter("MSMS precursor M/Z tolerance, ppm")).getDoubleValue();
    }

    private double defaultHeightCutoff()
    {
        return ((DoubleParameter) new CompoundIdentificationParameterSet()
                .getParameter("MS/MS peak height cutoff, % of base peak")).getDoubleValue();
    }

    // --- Analysis triggers ---

    private void onToleranceChanged()
    {
        if (activeSpectrum == null)
        {
            return;
        }
        // Peak indices may shift with the new settings, so all index-keyed formula data is dropped
        // before recomputing; precursorQcPassed is kept until the new residual worker replaces it.
        generatedMFMap.clear();
        residualFormulaMap.clear();
        derivedPrecursorKeys.clear();
        residualMismatchSet = new HashSet<>();
        recomputeDifferences();
        refreshResidualsAsync();
    }

    /**
     * Writes both spinner values into a new parameter set and persists it; the ppm value goes to
     * the precursor tolerance parameter that defaultPpmTolerance reads back.
     */
    private void saveDefaults()
    {
        double ppm     = ((Number) ppmSpinner.getValue()).doubleValue();
        double heightP = ((Number) heightSpinner.getValue()).doubleValue();

        CompoundIdentificationParameterSet params = new CompoundIdentificationParameterSet();
        params.getParameter("MSMS precursor M/Z tolerance, ppm").setValue(ppm);
        params.getParameter("MS/MS peak height cutoff, % of base peak").setValue(heightP);
        params.savePreferences();

        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(matrixTable),
                "Saved as Compound Identification defaults:\n"
                        + "    MSMS precursor tolerance: " + ppm + " ppm\n"
                        + "    Height cutoff: " + heightP + " % of base peak",
                "Update defaults", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * row is a table row and col a column, which equals the target peak index; clicking table row
     * 3, column 5 looks for the difference from peak 2 to peak 5. Residual-row, label-column and
     * out-of-range clicks return unchanged.
     */
    private void clearSelection(int row, int col)
    {
        int matrixRow = row - 1;
        if (matrixRow < 0 || col <= 0 || matrixRow >= currentPeaks.size() || col >= currentPeaks.size())
            return;

        // Find the difference entry in the list
        int diffIndex = -1;
        // Linear search by position in currentPeaks, the same placement rebuildMatrix uses.
        for (int i = 0; i < currentDifferences.size(); i++)
        {
            NeutralLossDifference diff = currentDifferences.get(i);
            if (currentPeaks.indexOf(diff.getFromPeak()) == matrixRow
                    && currentPeaks.indexOf(diff.getToPeak()) == col)
            {
                diffIndex = i;
                break;
            }
        }
        if (diffIndex < 0) return;

        // A difference that is neither matched nor backed by a generated formula (same *10000 key
        // as the renderer) has nothing to clear.
        NeutralLossDifference diff = currentDifferences.get(diffIndex);

        // Check if something is there to clear
        long genKey = (long) matrixRow * 10000 + col;
        if (!diff.isMatched() && generatedMFMap.get(genKey) == null)
            return; // nothing to clear

        // Replace with a clean unmatched difference
        currentDifferences.set(diffIndex, new NeutralLossDifference(
                diff.getFromPeak(), diff.getToPeak(),
                diff.getMassDifference(), null, 0, diff.isFromPrecursor()));

        // Clear generated MF
        generatedMFMap.remove(genKey);

        // The replacement keeps peaks, mass and precursor flag but drops the matched loss, so
        // colours, model and tree are rebuilt. The change lives only in currentDifferences, so the
        // next recomputeDifferences restores the finder's own match.
        updateLossColors();
        matrixModel.rebuildMatrix();
        rebuildFragmentationTree();
    }

    /** Register a listener to receive newly created fragment-ionization adducts. */
    public void setNewAdductListener(Consumer<ChemicalModification> listener)
    {
        // Only one listener is held; a later call replaces the earlier one.
        this.newAdductListener = listener;
    }

    /** Add every parent-consistent fragment ion (residual + loss = parent) of the
     *  current Neutral Loss Matrix to this compound's MS1 modifications, without
     *  prompting. A matching fragment adduct is reused when present, otherwise it is
     *  created and added to the database. */
    private void addFragmentModifications()
    {
        // Silent return without a spectrum or listener; a missing formula or fewer than two peaks
        // gets a message instead, since no loss can be derived from a parent alone.
        if (activeSpectrum == null || newAdductListener == null)
        {
            return;
        }
        if (parentFormula.isEmpty() || currentPeaks.size() < 2)
        {
            JOptionPane.showMessageDialog(
                    SwingUtilities.getWindowAncestor(matrixTable),
                    "A parent formula and at least one fragment peak are required.",
                    "Check all in MS1", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        final double ppmTolerance = ((Number) ppmSpinner.getValue()).doubleValue();
        // Sign of the proton mass for the active polarity
        final int signH = activePolarity == Polarity.Negative ? -1 : 1;

        Map<String, ChemicalModification> added = new LinkedHashMap<>();
        List<ChemicalModification> modificationsAdded = new ArrayList<>();
        // Index 0 is the precursor and is skipped; signH is -1 in negative mode and +1 for any
        // other polarity, giving the sign of the proton mass in the fragment adduct mass.
        for (int i = 1; i < currentPeaks.size(); i++)
        {
            // residualFormulaMap is filled by the residual worker; until it finishes the map is
            // empty and no peak qualifies.
            String residual = residualFormulaMap.get(i);
            if (residual == null || residual.isBlank() || isResidualMismatch(i))
            {
                continue; // only fully elemental-composition-consistent assignments
            }
            String lostFormula = FormulaUtils2.subtractFormulaString(parentFormula, residual);
            if (lostFormula == null || lostFormula.isBlank())
            {
                continue;
            }
            // Peaks sharing one lost formula map to one adduct name, so only the first of them is
            // processed.
            String key = toAdductKey(lostFormula);
            if (added.containsKey(key))
            {
                continue;
            }
            // A negative mass from the isotope-mass lookup is treated as unusable.
            double lossMass = FormulaUtils2.getMajorIsotopeMass(lostFormula);
            if (lossMass < 0)
            {
                continue;
            }
            // Example in positive mode with a loss mass of 44.0: fragmentMass = PROTON_MASS -
            // 44.0, a negative mass correction; in negative mode it is -PROTON_MASS - 44.0.
            double fragmentMass = signH * SpectrumUtils.PROTON_MASS - lossMass;

            // An existing charged adduct within the ppm tolerance of this mass is reused instead
            // of creating one.
            ChemicalModification cm = findAdductModification(fragmentMass, ppmTolerance);
            if (cm == null)
            {
                // The new loss modification is handed to the factory, and only the adduct the
                // factory returns is inserted here.
                ChemicalModification newLossMod = new ChemicalModification(
                        "-" + lostFormula, "Loss of " + lostFormula, 0, 1, lossMass, ModificationType.LOSS);
                newLossMod.setRemovedGroup(lostFormula);
                cm = new FragmentIonFactory(key, newLossMod, fragmentMass).create(activePolarity);
                try
                {
                    AdductRegistry.insertModification(cm);
                    modificationsAdded.add(cm);
                }
                catch (Exception ex)
                {
                    // A failed insert skips this ion, so it is neither collected nor sent to the
                    // listener.
                    LOGGER.error("Failed to add fragment modification '{}': {}", cm.getName(), ex.getMessage(), ex);
                    continue;
                }
            }
            added.put(key, cm);
        }

        if (added.isEmpty())
        {
            JOptionPane.showMessageDialog(
                    SwingUtilities.getWindowAncestor(matrixTable),
                    "No parent-consistent fragment ions found (residual + loss = parent).",
                    "Check all in MS1", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The cache reload and event are needed only when something new went into the database;
        // reused adducts require neither.
        if (!modificationsAdded.isEmpty())
        {
            try
            {
                ChemicalModificationCache.populateDataLists();
                ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
            }
            catch (Exception reloadEx)
            {
                LOGGER.error("Failed to reload modifications after adding fragment formulas", reloadEx);
            }
        }
        // Hand every collected modification to the listener.
        for (ChemicalModification cm : added.values())
        {
            // Reused and newly inserted adducts alike reach the listener, in first-seen order.
            newAdductListener.accept(cm);
        }
    }

    /** Name of the fragment adduct for the given lost formula in the active polarity. */
    private String toAdductKey(String lostFormula)
    {
        // Name built from polarity and lost formula; it serves as the de-duplication key and as
        // the name handed to FragmentIonFactory.
        return AdductLabels.buildAdductName(activePolarity, null, lostFormula);
    }

    // --- Actions ---

    private static final class FormulaResult {
        /**
         * Holder passing the rerun worker's output from the background thread to done() on the
         * event thread.
         */
        final Map<Long, String> generatedMap;
        final Map<Integer, String> residualMap;
        final Set<Integer> mismatchSet;

        FormulaResult(Map<Long, String> generatedMap, Map<Integer, String> residualMap,
                      Set<Integer> mismatchSet)
        {
            this.generatedMap = generatedMap;
            this.residualMap = residualMap;
            this.mismatchSet = mismatchSet;
        }
    }

    /**
     * Holder for the automatic residual worker, adding the precursor check result, which stays
     * null when it could not be computed.
     */
    private static final class ResidualResult {
        final Map<Integer, String> residualMap;
        final Set<Integer> mismatchSet;
        final Boolean precursorQcPassed;
        final Map<Long, String> generatedMap;

        ResidualResult(Map<Integer, String> residualMap, Set<Integer> mismatchSet,
                       Boolean precursorPassed, Map<Long, String> generatedMap)
        {
            this.residualMap = residualMap;
            this.mismatchSet = mismatchSet;
            this.precursorQcPassed = precursorPassed;
            this.generatedMap = generatedMap;
        }
    }

    /**
     * Manual rerun: clears the formula maps, rebuilds the matrix synchronously, then computes loss
     * and peak formulas on a worker from snapshots. On success the maps are installed and
     * addNeutralLossModifications can prompt to add new database entries.
     */
    private void rerunAnalysis()
    {
        if (activeSpectrum == null)
        {
            return;
        }

        // Clear old results
        generatedMFMap.clear();
        residualFormulaMap.clear();

        // Recompute differences with current settings (visual feedback)
        recomputeDifferences();

        // Snapshot state for background use
        double ppmTolerance = ((Number) ppmSpinner.getValue()).doubleValue();
        boolean filterImpl  = ((BooleanParameter)
                new CompoundIdentificationParameterSet()
                        .getParameter("Remove unplausible formulas")).getBooleanValue();
        // The lists are copied on the event thread so the worker never reads lists the event
        // thread replaces or changes meanwhile.
        ArrayList<MsPoint> peaksSnapshot = new ArrayList<>(currentPeaks);
        ArrayList<NeutralLossDifference> diffsSnapshot = new ArrayList<>(currentDifferences);
        String parentFormulaSnapshot = parentFormula;
        Polarity polaritySnapshot = activePolarity;
        // This method does not bump the generation, so a refreshResidualsAsync started later, for
        // example by a spinner change, makes this result stale.
        final int generation = analysisGeneration;

        analyzeButton.setEnabled(false);
        analyzeButton.setText("Rerunning...");

        SwingWorker<FormulaResult, Void> worker = new SwingWorker<>()
        {
            @Override
            protected FormulaResult doInBackground() throws Exception
            {
                MolecularFormulaRange range =
                        FormulaUtils.toFormulaRange(parentFormulaSnapshot);
                // Without a formula range there is nothing to assign, so empty results come back.
                if (range == null)
                {
                    return new FormulaResult(new HashMap<>(), new HashMap<>(), new HashSet<>());
                }

                // Diff-based loss formulas
                Map<Long, String> lossMap = FormulaUtils.assignLossFormulas(
                        diffsSnapshot, peaksSnapshot, ppmTolerance, range, filterImpl);

                // Composition residuals + elemental composition QC
                FormulaUtils.FormulaAssignment assignment = FormulaUtils.assignPeakFormulas(
                        peaksSnapshot, diffsSnapshot, parentFormulaSnapshot,
                        polaritySnapshot, ppmTolerance, range, filterImpl);

                return new FormulaResult(lossMap, assignment.formulas, assignment.flagged);
            }

            @Override
            protected void done()
            {
                // The button is restored before the stale check, so it is re-enabled even when the
                // result is dropped.
                analyzeButton.setEnabled(true);
                analyzeButton.setText("Rerun analysis");
                if (generation != analysisGeneration)
                {
                    return;
                }

                try
                {
                    FormulaResult result = get();
                    // The worker's maps become the live maps; refreshGeneratedFormulas then adds
                    // precursor-derived entries into this same map object, so the map handed to
                    // addNeutralLossModifications includes them.
                    generatedMFMap = result.generatedMap;
                    residualFormulaMap = result.residualMap;
                    residualMismatchSet = result.mismatchSet;

                    refreshGeneratedFormulas();
                    matrixModel.fireTableDataChanged();

                    addNeutralLossModifications(result.generatedMap, peaksSnapshot, ppmTolerance);
                }
                catch (InterruptedException | ExecutionException e)
                {
                    // On failure the maps keep the cleared state set at the start of the rerun,
                    // and the error is logged and shown.
                    LOGGER.error("MF generation failed", e);
                    JOptionPane.showMessageDialog(NeutralLossDialog.this,
                            "MF generation failed: " + e.getMessage(),
                            "MF Generation", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        worker.execute();
    }

    /**
     * Automatic pass after each load or setting change: bumps the generation, shows the pending
     * state, then on a worker assigns residual formulas, loss formulas and the precursor check.
     * With fewer than two peaks nothing can be compared, so no worker starts.
     */
    private void refreshResidualsAsync()
    {
        analysisGeneration++;
        if (activeSpectrum == null || currentPeaks.size() <= 1)
        {
            residualComputationPending = false;
            return;
        }
        final int generation = analysisGeneration;

        double ppmTolerance = ((Number) ppmSpinner.getValue()).doubleValue();
        boolean filterImplausible = ((BooleanParameter)
                new CompoundIdentificationParameterSet()
                        .getParameter("Remove unplausible formulas")).getBooleanValue();
        ArrayList<MsPoint> peaksSnapshot = new ArrayList<>(currentPeaks);
        ArrayList<NeutralLossDifference> diffsSnapshot = new ArrayList<>(currentDifferences);
        String parentFormulaSnapshot = parentFormula;
        Polarity polaritySnapshot = activePolarity;
        // The parent adduct is read here on the event thread along with the other snapshots.
        ChemicalModification parentAdduct = activeSpectrum.getParentAdduct();

        residualComputationPending = true;
        // Fired at once so row 0 repaints as "Residual..." with blank cells while the worker runs.
        matrixModel.fireTableDataChanged();

        SwingWorker<ResidualResult, Void> worker = new SwingWorker<>()
        {
            @Override
            protected ResidualResult doInBackground() throws Exception
            {
                MolecularFormulaRange range =
                        FormulaUtils.toFormulaRange(parentFormulaSnapshot);
                if (range == null)
                {
                    return new ResidualResult(new HashMap<>(), new HashSet<>(), null, new HashMap<>());
                }

                FormulaUtils.FormulaAssignment assignment = FormulaUtils.assignPeakFormulas(
                        peaksSnapshot, diffsSnapshot, parentFormulaSnapshot, polaritySnapshot,
                        ppmTolerance, range, filterImplausible);

                Map<Long, String> lossFormulas = FormulaUtils.assignLossFormulas(
                        diffsSnapshot, peaksSnapshot, ppmTolerance, range, filterImplausible);

                // Precursor check: the first peak's m/z is adjusted for polarity and the
                // spectrum's parent adduct, a formula is searched at that mass, and passing means
                // it equals the parent formula; a non-positive adjusted mass leaves the result
                // null.
                Boolean precursorPassed = null;
                if (!parentFormulaSnapshot.isEmpty() && !peaksSnapshot.isEmpty())
                {
                    double adjustedMass = FormulaUtils.adjustForModification(
                            peaksSnapshot.get(0).getMz(), polaritySnapshot, parentAdduct);
                    if (adjustedMass > 0)
                    {
                        String derivedFormula = FormulaUtils.findFormula(
                                adjustedMass, ppmTolerance, range, filterImplausible);
                        precursorPassed = FormulaUtils2.isSameFormula(
                                derivedFormula, parentFormulaSnapshot);
                    }
                }

                return new ResidualResult(assignment.formulas, assignment.flagged,
                        precursorPassed, lossFormulas);
            }

            @Override
            protected void done()
            {
                // A stale worker returns before clearing the pending flag, since the newer worker
                // now owns that flag.
                if (generation != analysisGeneration)
                {
                    return;
                }
                residualComputationPending = false;
                try
                {
                    ResidualResult result = get();
                    residualFormulaMap = result.residualMap;
                    residualMismatchSet = result.mismatchSet;
                    precursorQcPassed = result.precursorQcPassed;
                    generatedMFMap = result.generatedMap;
                    refreshGeneratedFormulas();
                }
                catch (InterruptedException | ExecutionException e)
                {
                    // On failure the fields keep their earlier values, but the label and table are
                    // still refreshed so the pending marker goes away.
                    LOGGER.warn("Auto-residual MF generation failed: {}", e.getMessage());
                }
                updateInfoLabel();
                matrixModel.fireTableDataChanged();
            }
        };
        worker.execute();
    }

    /**
     * Turns worker loss formulas into candidate neutral-loss and fragment-adduct modifications,
     * asks for confirmation, inserts the confirmed ones and refreshes. Every exit path ends with
     * recomputeDifferences, refreshGeneratedFormulas and a data-change event.
     */
    private void addNeutralLossModifications(Map<Long, String> generatedFormulas,
                                               List<MsPoint> peaks,
                                               double tolerance)
    {
        // No spectrum, no parent point or nothing generated: refresh only.
        if (activeSpectrum == null || activeSpectrum.getParent() == null || generatedFormulas.isEmpty())
        {
            recomputeDifferences();
            refreshGeneratedFormulas();
            matrixModel.fireTableDataChanged();
            return;
        }

        // The observed precursor m/z is used here, not the formula-derived mass that may sit at
        // currentPeaks[0].
        double precursorMz = activeSpectrum.getParent().getMz();
        // Precursor m/z corrected for the active ion mode
        double parentMass = FormulaUtils.adjustForIonMode(precursorMz, activePolarity);

        // --- 1. Collect neutral loss candidates (parent-consistent pairs only) ---
        Map<String, ChemicalModification> toAddLoss = new LinkedHashMap<>();

        // --- 2. Collect fragment adduct candidates (parent = fragment + adduct) ---
        List<ChemicalModification> toAddAdduct = new ArrayList<>();
        Set<String> addAdductNames = new HashSet<>();

        for (Map.Entry<Long, String> entry : generatedFormulas.entrySet()) {
            long key = entry.getKey();
            // Decodes the *10000 key; indices outside the given peak list are skipped.
            int from = (int) (key / 10000);
            int to   = (int) (key % 10000);
            if (from < 0 || to < 0 || from >= peaks.size() || to >= peaks.size()) continue;
            MsPoint pFrom = peaks.get(from);
            MsPoint pTo   = peaks.get(to);
            // Only positive differences, with the from-peak above the to-peak in m/z, are used.
            double lossMass = pFrom.getMz() - pTo.getMz();
            if (lossMass <= 0) continue;

            // The formula is the loss; when it cannot be subtracted from the parent formula the
            // pair is not parent-consistent and is dropped, and with no parent formula this check
            // is skipped.
            String formula = entry.getValue();

            // Verify: parent = fragment + loss
            // formula is the loss (peakTo → peakFrom), so parent - loss = fragment
            if (!parentFormula.isEmpty()
                    && FormulaUtils2.subtractFormulaString(parentFormula, formula) == null)
                continue;

            // --- Neutral loss modification (reuse an existing one, else create it once per formula) ---
            ChemicalModification loss = findLossModification(lossMass, tolerance);
            // Any cached modification within tolerance is reused; otherwise one new loss per
            // formula is created and shared by later pairs with the same formula.
            if (loss == null && !toAddLoss.containsKey(formula))
            {
                loss = new ChemicalModification("-" + formula,
                        "Loss of " + formula, 0, 1, lossMass, ModificationType.LOSS);
                loss.setRemovedGroup(formula);
                toAddLoss.put(formula, loss);
            }
            else if (loss == null)
            {
                loss = toAddLoss.get(formula);
            }
            if (loss == null)
            {
                continue;
            }

            // --- Fragment adduct ---
            int fromCharge = NeutralLossFinder.matchIsotopeShift(pFrom.getMz(), precursorMz, tolerance);
            // A negative shift result skips the adduct for this pair; otherwise its value
            // multiplies the C13 mass difference subtracted below.
            if (fromCharge < 0) continue;
            // Adducts are also withheld when the to-peak's residual is flagged or the precursor
            // check explicitly failed; an unknown (null) check does not block.
            if (isResidualMismatch(to) || Boolean.FALSE.equals(precursorQcPassed))
                continue;
            // Example: to-peak m/z 300.0, shift value 0 and parentMass 350.0 give fragmentMass
            // -50.0.
            double fragmentMass = pTo.getMz() - fromCharge * SpectrumUtils.C13_MASS_DIFFERENCE - parentMass;
            String factoryKey = toAdductKey(formula);
            // Names already queued and masses already covered by an existing charged adduct are
            // skipped.
            if (addAdductNames.contains(factoryKey)) continue;
            if (findAdductModification(fragmentMass, tolerance) != null) continue;
            toAddAdduct.add(new FragmentIonFactory(factoryKey, loss, fragmentMass).create(activePolarity));
            addAdductNames.add(factoryKey);
        }

        // Nothing new to offer, so the matrix is refreshed without a dialog.
        if (toAddLoss.isEmpty() && toAddAdduct.isEmpty())
        {
            recomputeDifferences();
            refreshGeneratedFormulas();
            matrixModel.fireTableDataChanged();
            return;
        }

        // --- 3. Show user a list of all new modifications for review ---
        List<String> reviewItems = new ArrayList<>();
        // The listed mass is the absolute value of the loss's mass correction.
        for (ChemicalModification l : toAddLoss.values())
            reviewItems.add("Neutral loss: " + l.getName()
                    + "  (" + ClusterFinderConfiguration.getMzFormat().format(Math.abs(l.getMassCorrection())) + " Da)");
        for (ChemicalModification a : toAddAdduct)
            reviewItems.add("Fragment adduct: " + a.getName());

        JList<String> reviewList = new JList<>(reviewItems.toArray(new String[0]));
        reviewList.setEnabled(false); // read-only info
        JScrollPane reviewScroll = new JScrollPane(reviewList);
        reviewScroll.setPreferredSize(new Dimension(460, 140));

        // The whole list is accepted or rejected together; individual entries cannot be picked.
        Object[] message = { "Add the following modifications to the database?", reviewScroll };
        int confirm = JOptionPane.showConfirmDialog(
                SwingUtilities.getWindowAncestor(matrixTable), message,
                "Review New Modifications", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION)
        {
            recomputeDifferences();
            refreshGeneratedFormulas();
            matrixModel.fireTableDataChanged();
            return;
        }

        // --- 4. Save to database ---
        int lossesAdded = 0;
        int adductsAdded = 0;
        List<ChemicalModification> adductsAddedList = new ArrayList<>();

        // Losses are inserted before adducts, and each insert stands alone: a failure is logged
        // and only successes are counted.
        for (ChemicalModification l : toAddLoss.values())
        {
            try
            {
                AdductRegistry.insertModification(l);
                lossesAdded++;
            }
            catch (Exception ex)
            {
                LOGGER.error("Failed to add loss '{}': {}", l.getName(), ex.getMessage(), ex);
            }
        }

        for (ChemicalModification a : toAddAdduct)
        {
            try
            {
                AdductRegistry.insertModification(a);
                adductsAddedList.add(a);
                adductsAdded++;
            }
            catch (Exception ex)
            {
                LOGGER.error("Failed to add fragment adduct '{}': {}", a.getName(), ex.getMessage(), ex);
            }
        }

        // Reload and event only when at least one insert succeeded; the listener receives the
        // inserted adducts but not the losses.
        if (lossesAdded > 0 || adductsAdded > 0)
        {
            try
            {
                ChemicalModificationCache.populateDataLists();
                ClusterFinderCore.fireDatabaseEvent(DatabaseEvent.ADDUCT_LIST_CHANGED);
            }
            catch (Exception ex)
            {
                LOGGER.error("Failed to reload modifications after adding new formulas", ex);
            }

            if (newAdductListener != null)
            {
                for (ChemicalModification a : adductsAddedList)
                {
                    newAdductListener.accept(a);
                }
            }
        }

        // --- 5. Refresh matrix ---
        recomputeDifferences();
        // Runs after the cache reload and recompute, so newly stored losses can be picked up by
        // the matching step before derived formulas are re-added.
        refreshGeneratedFormulas();
        matrixModel.fireTableDataChanged();

        if (lossesAdded > 0 || adductsAdded > 0)
        {
            JOptionPane.showMessageDialog(
                    SwingUtilities.getWindowAncestor(matrixTable),
                    lossesAdded + " neutral loss(es) and " + adductsAdded + " fragment adduct(s) added.",
                    "MF Generation", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * True only when the peak has a residual formula and its index is flagged; peaks without a
     * residual never count as mismatched.
     */
    private boolean isResidualMismatch(int peakIndex)
    {
        return residualFormulaMap.containsKey(peakIndex) && residualMismatchSet.contains(peakIndex);
    }

    /**
     * For each non-precursor peak with a residual and no matched precursor-to-peak difference,
     * stores parent minus residual at key 0*10000+i, which is i, and marks it precursor-derived;
     * peak 4 lands at key 4. The tree is rebuilt afterwards because these entries make edges
     * qualify.
     */
    private void refreshGeneratedFormulas()
    {
        // Derive the precursor-to-peak loss from each peak's residual formula where no matched loss exists.
        int parentIdx = (activeSpectrum != null && !currentPeaks.isEmpty()) ? 0 : -1;
        MsPoint parentPeak = parentIdx >= 0 ? currentPeaks.get(parentIdx) : null;
        if (!parentFormula.isEmpty() && currentPeaks.size() >= 2 && parentIdx >= 0)
        {
            for (int i = 1; i < currentPeaks.size(); i++)
            {
                if (i == parentIdx) continue;
                String residual = residualFormulaMap.get(i);
                if (residual == null || residual.isBlank()) continue;
                MsPoint peak = currentPeaks.get(i);
                // Peaks are compared by reference against the objects held in currentPeaks.
                boolean hasEdge = currentDifferences.stream()
                        .anyMatch(d -> d.getFromPeak() == parentPeak && d.getToPeak() == peak && d.isMatched());
                if (hasEdge) continue;
                String lostFormula = FormulaUtils2.subtractFormulaString(parentFormula, residual);
                if (lostFormula == null || lostFormula.isEmpty()) continue;
                long key = (long) parentIdx * 10000 + (long) i;
                generatedMFMap.put(key, lostFormula);
                derivedPrecursorKeys.add(key);
            }
        }
        rebuildFragmentationTree();
    }

    /**
     * Returns the first cached modification whose absolute mass correction lies within
     * ppmTolerance of lossMass; any type qualifies and zero corrections are skipped. Example:
     * lossMass 100.0 against correction 100.001 gives 0.001/100*1e6 = 10 ppm, a match at a 10 ppm
     * setting.
     */
    private ChemicalModification findLossModification(double lossMass, double ppmTolerance)
    {
        for (ChemicalModification cm : ChemicalModificationCache.getModifications())
        {
            double massCorr = Math.abs(cm.getMassCorrection());
            if (massCorr > 0)
            {
                double ppmDiff = Math.abs(massCorr - lossMass) / lossMass * 1e6;
                if (ppmDiff <= ppmTolerance)
                {
                    return cm;
                }
            }
        }
        return null;
    }

    /**
     * Searches only adducts with non-zero charge; the error is relative to |fragmentMass| so
     * negative fragment masses still give a positive ppm. Example: -50.0 against -50.0005 gives 10
     * ppm.
     */
    private ChemicalModification findAdductModification(double fragmentMass, double ppmTolerance)
    {
        for (ChemicalModification cm : ChemicalModificationCache.getAdducts())
        {
            if (cm.getCharge() != 0)
            {
                double ppmDiff = Math.abs(cm.getMassCorrection() - fragmentMass)
                        / Math.abs(fragmentMass) * 1e6;
                if (ppmDiff <= ppmTolerance)
                {
                    return cm;
                }
            }
        }
        return null;
    }

    // --- Layout helpers ---

    private void adjustColumns()
    {
        // Needed after every structure change because recreated columns come back at default
        // widths; an empty model has no columns to size.
        TableColumnModel cm = matrixTable.getColumnModel();
        if (cm.getColumnCount() == 0) return;
        cm.getColumn(0).setPreferredWidth(FIRST_COLUMN_WIDTH);
        for (int i = 1; i < cm.getColumnCount(); i++)
        {
            cm.getColumn(i).setPreferredWidth(COLUMN_WIDTH);
        }
    }

    /**
     * Null for a null loss; a name missing from lossColorMap gets the default cell colour.
     */
    private Color lossColorFor(ChemicalModification loss)
    {
        if (loss == null)
        {
            return null;
        }
        return lossColorMap.getOrDefault(loss.getName(), DEFAULT_CELL_COLOR);
    }

    /**
     * Label for a formula-resolved neutral loss as "-{formula}", where the formula is
     * the modification's net elemental change (removedGroup - addedGroup). Falls back
     * to the modification name when no formula data is available.
     */
    private String formatLossLabel(ChemicalModification mod)
    {
        String removed = mod.getRemovedGroup();
        if (removed == null || removed.isBlank())
        {
            return mod.getName(); // no formula data: the name is all we have
        }

        String formula;
        String added = mod.getAddedGroup();
        // Example: removed group CO2 with no added group gives the label -CO2.
        if (added == null || added.isBlank())
        {
            formula = removed; // pure loss: the formula is the removed group
        }
        else
        {
            formula = FormulaUtils2.subtractFormulaString(removed, added); // net elemental change
        }

        if (formula == null || formula.isBlank())
        {
            return mod.getName(); // guard: subtraction failed, fall back to the name
        }

        // Losses are displayed with a "-" sign, added only if not already present.
        return formula.startsWith("-") ? formula : "-" + formula;
    }

    /**
     * Channel-wise integer average: (200,100,50) with (100,200,51) gives (150,150,50), the odd sum
     * truncated.
     */
    private Color blendColors(Color base, Color overlay)
    {
        return new Color(
                (base.getRed()   + overlay.getRed())   / 2,
                (base.getGreen() + overlay.getGreen()) / 2,
                (base.getBlue()  + overlay.getBlue())  / 2);
    }

    // --- Inner classes ---

    private class MatrixModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Dense upper-triangular copy of currentDifferences; table row r>0 is peak r-1, column c>0
         * is peak c, and row 0 is the residual row.
         */
        private NeutralLossDifference[][] matrix = new NeutralLossDifference[0][0];
        private int peakCount = 0;

        /**
         * Called whenever currentPeaks or currentDifferences change; differences on or below the
         * diagonal, or whose peaks are not in currentPeaks, are left out.
         */
        void rebuildMatrix()
        {
            peakCount = currentPeaks.size();
            matrix = new NeutralLossDifference[peakCount][peakCount];

            for (NeutralLossDifference d : currentDifferences)
            {
                int from = currentPeaks.indexOf(d.getFromPeak());
                int to   = currentPeaks.indexOf(d.getToPeak());
                if (from >= 0 && to >= 0 && from < to)
                {
                    matrix[from][to] = d;
                }
            }
            // Structure changed - table must call getColumnCount/Name
            fireTableStructureChanged();
        }

        @Override
        public int getRowCount()
        {
            // One extra row for residuals, but no rows at all without peaks, so the empty state
            // shows a blank table.
            return peakCount > 0 ? peakCount + 1 : 0;
        }

        @Override
        public int getColumnCount()
        {
            // One column per peak index; column 0 (the precursor, which is never a
            // "to" peak) holds the row labels instead, so each other column maps
            // 1:1 to the peak index.
            return peakCount;
        }

        @Override
        public String getColumnName(int col)
        {
            if (col == 0)
            {
                return "From \\ To";
            }
            // The column index is the peak index; column 0 is handled above and never reaches this
            // line.
            MsPoint peak = currentPeaks.get(col);
            return ClusterFinderConfiguration.getMzFormat().format(peak.getMz());
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            // Row 0 = residual MFs (row-label cell at col 0, one cell per peak)
            if (row == 0)
            {
                if (col == 0)
                {
                    return "Residual";
                }
                // Residual for peak index col, or null when none is assigned yet.
                return residualFormulaMap.get(col);
            }

            int fromIdx = row - 1;

            // Column 0: peak m/z label
            if (col == 0)
            {
                MsPoint peak = currentPeaks.get(fromIdx);
                String mzStr = ClusterFinderConfiguration.getMzFormat().format(peak.getMz());
                // Peak 0, in table row 1, is labelled as the precursor; CellRenderer keys its
                // precursor styling on this "Precursor" prefix.
                if (fromIdx == 0) {
                    return "Precursor (" + mzStr + ")";
                }
                return mzStr;
            }

            int toIdx = col; // column = peak index
            if (toIdx <= fromIdx)
            {
                return null; // Below diagonal - empty
            }
            return matrix[fromIdx][toIdx];
        }

        @Override
        public Class<?> getColumnClass(int col)
        {
            return Object.class;
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            return false;
        }
    }

    /**
     * One label renders every cell, so each branch sets text, background, font and alignment
     * explicitly.
     */
    private class CellRenderer implements TableCellRenderer
    {
        /**
         * Each call first passes an empty value through this delegate, which resets its font and
         * colours from the table, so bold or italic from the previous cell does not carry over.
         */
        private final DefaultTableCellRenderer delegate = new DefaultTableCellRenderer();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Start with a clean slate to avoid stale state from cell reuse
            delegate.getTableCellRendererComponent(table, "", false, false, row, column);

            // Cells on the cross-hair row or column are tinted by blending their colour with
            // HIGHLIGHT_COLOR.
            boolean isRowHighlight = (crossHairRow >= 0 && row == crossHairRow);
            boolean isColHighlight = (crossHairCol >= 0 && column == crossHairCol);
            boolean isCrossHair = isRowHighlight || isColHighlight;

            // Residual row (row 0)
            if (row == 0)
            {
                if (column == 0)
                {
                    // Row-label cell: "Residual", bold, right-aligned
                    String label = residualComputationPending ? "Residual..." : "Residual";
                    delegate.setText(label);
                    delegate.setBackground(isRowHighlight ? HIGHLIGHT_COLOR : Color.WHITE);
                    delegate.setFont(delegate.getFont().deriveFont(Font.BOLD));
                    delegate.setHorizontalAlignment(SwingConstants.RIGHT);
                    return delegate;
                }

                // While the worker runs, residual cells are blanked so old residuals are not shown
                // next to new matrix values.
                if (residualComputationPending)
                {
                    delegate.setText("");
                    delegate.setBackground(isCrossHair
                            ? blendColors(DEFAULT_CELL_COLOR, HIGHLIGHT_COLOR) : DEFAULT_CELL_COLOR);
                    delegate.setFont(delegate.getFont().deriveFont(Font.ITALIC));
                    delegate.setHorizontalAlignment(SwingConstants.CENTER);
                    return delegate;
                }

                delegate.setFont(delegate.getFont().deriveFont(Font.ITALIC));
                delegate.setHorizontalAlignment(SwingConstants.CENTER);
                String mf = value instanceof String ? (String) value : null;
                delegate.setText(mf != null ? mf : "");
                Color rc;
                if (mf != null)
                {
                    // A flagged residual gets the mismatch colour; a peak without a residual gets
                    // the empty colour.
                    rc = residualMismatchSet.contains(column)
                            ? RESIDUAL_MISMATCH_COLOR : RESIDUAL_OK_COLOR;
                }
                else
                {
                    rc = EMPTY_CELL_COLOR;
                }
                delegate.setBackground(isCrossHair
                        ? blendColors(rc, HIGHLIGHT_COLOR) : rc);
                return delegate;
            }

            // Peak label column - plain style
            if (column == 0)
            {
                String val = value == null ? "" : value.toString();
                delegate.setText(val);
                // Precursor styling is chosen by the label text, matching the "Precursor (" prefix
                // set by the model.
                boolean isPrecursorRow = val.startsWith("Precursor");
                Color bg = (isPrecursorRow ? PRECURSOR_ROW_COLOR : Color.WHITE);
                delegate.setBackground(isCrossHair ? blendColors(bg, HIGHLIGHT_COLOR) : isRowHighlight
                        ? blendColors(bg, HIGHLIGHT_COLOR) :
                            bg);
                delegate.setFont(delegate.getFont().deriveFont(
                        (isRowHighlight || isPrecursorRow) ? Font.BOLD : Font.PLAIN));
                delegate.setHorizontalAlignment(SwingConstants.RIGHT);
                return delegate;
            }

            // Matrix cell
            delegate.setFont(delegate.getFont().deriveFont(Font.PLAIN));
            delegate.setHorizontalAlignment(SwingConstants.CENTER);

            // Null means a below-diagonal cell or a pair without a difference.
            if (value == null)
            {
                delegate.setText("");
                delegate.setBackground(isCrossHair
                        ? blendColors(EMPTY_CELL_COLOR, HIGHLIGHT_COLOR) : EMPTY_CELL_COLOR);
            }
            else
            {
                NeutralLossDifference diff = (NeutralLossDifference) value;
                String text;
                Color bg;
                boolean hasFormula;

                // Matched loss gives the palette colour; unmatched with a generated formula gives
                // italic text, derived-precursor colour for residual-derived keys and derived
                // colour otherwise; anything else shows the raw mass difference.
                if (diff.isMatched())
                {
                    // Matched loss -> display its net elemental change as "-{formula}"
                    text = formatLossLabel(diff.getMatchedLoss());
                    Color lossColor = lossColorFor(diff.getMatchedLoss());
                    bg = (lossColor != null ? lossColor : MATCHED_COLOR);
                    hasFormula = true;
                }
                else
                {
                    // Unmatched - check for a generated formula
                    int fromMatrixIdx = currentPeaks.indexOf(diff.getFromPeak());
                    int toMatrixIdx = currentPeaks.indexOf(diff.getToPeak());
                    // The key is rebuilt from positions in currentPeaks with the same *10000
                    // encoding as generatedMFMap; a peak not found gives -1 and no formula.
                    long genKey = fromMatrixIdx >= 0 && toMatrixIdx >= 0
                            ? fromMatrixIdx * 10000L + toMatrixIdx : -1;
                    String genMF = genKey >= 0
                            ? generatedMFMap.get(genKey) : null;

                    if (genMF != null)
                    {
                        // Generated MF - shown as "-{formula}"
                        text = genMF.startsWith("-") ? genMF : "-" + genMF;
                        // Green if derived from the precursor's residual, blue for fragment pairs.
                        bg = derivedPrecursorKeys.contains(genKey)
                                ? DERIVED_PRECURSOR_COLOR : DERIVED_COLOR;
                        delegate.setFont(delegate.getFont().deriveFont(Font.ITALIC));
                        hasFormula = true;
                    }
                    else
                    {
                        text = ClusterFinderConfiguration.getMzFormat().format(diff.getMassDifference());
                        bg = DEFAULT_CELL_COLOR;
                        hasFormula = false;
                    }
                }
                // Precursor row: every assigned formula is shown in the precursor color
                if (row == 1 && hasFormula)
                {
                    // Table row 1 is peak 0, the precursor, so its formula cells take the
                    // precursor colour, overriding palette and derived colours.
                    bg = DERIVED_PRECURSOR_COLOR;
                }

                delegate.setText(text);
                delegate.setBackground(isCrossHair ? blendColors(bg, HIGHLIGHT_COLOR) : bg);
            }

            return delegate;
        }
    }

    /**
     * Wraps the default header renderer; background and font are set on every call because the
     * same component is reused for all header cells.
     */
    private class HeaderRenderer implements TableCellRenderer
    {
        private final TableCellRenderer delegate;

        HeaderRenderer(TableCellRenderer delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component c = delegate.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);

            // Column 0 is the label column and is never highlighted.
            if (column > 0 && column == crossHairCol)
            {
                c.setBackground(HIGHLIGHT_COLOR);
                c.setFont(c.getFont().deriveFont(Font.BOLD));
            }
            else
            {
                c.setBackground(UIManager.getColor("TableHeader.background"));
                c.setFont(c.getFont().deriveFont(Font.PLAIN));
            }

            return c;
        }
    }
}
