package com.solleren.clusterfinder.gui.cf.binner;

import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.NeutralLossDifference;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Studies one co-eluting S1 scan at a time: every sibling peak becomes a row
 * and a column, with the pairwise neutral-loss/mass differences in the cells.
 */
public class RelationshipMatrixDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Color EMPTY_CELL_COLOR = new Color(0xD3D7CF);
	private static final Color MASS_DIFF_CELL_COLOR = new Color(0xEEEEEC);
	private static final Color CROSS_HAIR_COLOR = new Color(0xFF, 0xFF, 0xB9);
	private static final Color MATCHED_LOSS_COLOR = new Color(0xA8DDD8);
	private static final Color ADDUCT_CELL_COLOR = new Color(0xFFD8A8);
	private static final Color GENERATED_FORMULA_COLOR = new Color(0xD0E8FF);
	private static final Color FRAGMENTATION_TREE_COLOR = new Color(0xD2, 0x00, 0x00);
	private static final int BOLD_FONT_STYLE = Font.BOLD;
	private static final int ROW_HEIGHT = 22;
	private static final double MASS_DIFF_THRESHOLD = 20.0d;
	private static final double SMALL_MASS_TOLERANCE = 0.05d;
	private static final double LARGE_MASS_TOLERANCE = 0.02d;
	private static final Color RESIDUAL_BACKGROUND_COLOR = new Color(0xE8E0F0);
	private static final Color GENERATED_RESIDUAL_COLOR = new Color(0xD8E8D0);
	private static final Color SUM_CONFIRMED_COLOR = new Color(0xFF4FA3);
	private static final String RESIDUAL_COLUMN_LABEL = "Residual (MF)";
	private static final int MAX_LISTED_HITS = 6;

	private List<MsPoint> peaks = new ArrayList<MsPoint>();
	private Map<MsPoint, IROAFeatureBin> binByPeak = new HashMap<MsPoint, IROAFeatureBin>();
	private NeutralLossDifference[][] matrix = new NeutralLossDifference[0][0];
	/**
	 * Generated molecular formulas per cell, keyed by fromPeak * 10000 + toPeak.
	 */
	private Map<Long, String> generatedMFMap = new HashMap<Long, String>();
	private Map<MsPoint, String> residualFormulas = new HashMap<MsPoint, String>();
	private Set<MsPoint> generatedResiduals = new HashSet<MsPoint>();
	private Map<Long, String> adductCells = new HashMap<Long, String>();
	private Set<Long> sumConfirmedCells = new HashSet<Long>();
	private Map<MsPoint, String> residualAdducts = new HashMap<MsPoint, String>();
	private Map<MsPoint, List<String>> dictionaryHits = new HashMap<MsPoint, List<String>>();
	/**
	 * Reconstructed lineage inside the scan, one encoded pair
	 * (parent * peaks.size() + child, full index space) per edge. Drawn as
	 * red ellipses in the cells plus red arrows between them.
	 */
	private Set<Long> fragmentationTreeLinks = new HashSet<Long>();
	private boolean showFragmentationTree = true;
	private boolean hideUnnamedPeaks = false;
	/**
	 * Full peak indices currently shown after the view filter - axis position
	 * i of the table is full peak index shownPeaks[i]. Every matrix accessor
	 * goes through this vector, so the underlying layout never changes.
	 */
	private int[] shownPeaks = new int[0];
	/** crosshair position in table coordinates, -1 when none */
	private int crossHairRow = -1;
	private int crossHairCol = -1;

	private final JLabel infoLabel;
	private final JTable matrixTable;
	private final MatrixModel matrixModel;

	public RelationshipMatrixDialog() {
		super(ClusterFinderCore.getMainWindow(), "S1 Relationship Matrix", false);
		this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

		final JPanel contentPanel = new JPanel(new BorderLayout(4, 4));
		final JPanel toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
		this.infoLabel = new JLabel("No S1 scan loaded");
		toolbarPanel.add(infoLabel);
		contentPanel.add(toolbarPanel, BorderLayout.NORTH);

		this.matrixModel = new MatrixModel();
		this.matrixTable = new JTable(matrixModel) {

			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent event) {
				// The table rows are one ahead of the peak rows, because row 0 holds the
				// residuals. A negative viewRow therefore means the residual row, or a point
				// outside the table.
				final int viewRow = this.rowAtPoint(event.getPoint()) - 1; // row 0 is the residual row
				final int col = this.columnAtPoint(event.getPoint());
				if (col <= 0 || col >= shownPeaks.length)
					return null;
				if (viewRow < 0)
					return residualTooltip(peaks.get(shownPeaks[col]));
				// The lower triangle and the diagonal hold no difference, so they have no tooltip.
				if (col <= viewRow)
					return null;

				final NeutralLossDifference diff = matrix[shownPeaks[viewRow]][shownPeaks[col]];
				if (diff != null && diff.isMatched()) {
					final ChemicalModification loss = diff.getMatchedLoss();
					final String description = loss.getDescription();
					return (description != null && !description.isEmpty())
							? loss.getName() + " - " + description
							: loss.getName();
				}
				return null;
			}

			/**
			 * Draws the fragmentation tree over the finished grid: each link's
			 * cell gets a red ellipse and a red arrow runs down to the child's
			 * row, then across to the child's own leftmost link when it has one.
			 */
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (!showFragmentationTree || fragmentationTreeLinks.isEmpty())
					return;

				final int nPeaks = peaks.size();
				if (nPeaks < 2 || shownPeaks.length < 2)
					return;

				// Drawing happens on a copy, so the stroke, colour and hints do not leak into the
				// graphics used by the rest of the component.
				final Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setColor(FRAGMENTATION_TREE_COLOR);
				g2.setStroke(new BasicStroke(2.0f));
				for (final Long link : fragmentationTreeLinks) {
					// Links are packed as parent * nPeaks + child, unlike the 10000-based cell
					// keys. With 5 peaks, link 14 decodes to parent 2 and child 4. Decoding only
					// works while nPeaks is the same size that buildFragmentationTree used.
					final int fullParent = (int) (link / nPeaks);
					final int fullChild = (int) (link % nPeaks);
					// Links whose end is hidden by the filter are skipped. Full indices have to be
					// mapped to shown positions before getCellRect is called.
					final int parent = shownIndexOf(fullParent);
					final int child = shownIndexOf(fullChild);
					if (parent < 0 || child < 0)
						continue; // lineage hidden by the unnamed-peak filter
					// The + 1 skips the residual row. The ellipse sits in the parent's row and the
					// child's column.
					final Rectangle cell = this.getCellRect(parent + 1, child, false);
					final int pad = 2;
					g2.drawOval(cell.x + pad, cell.y + pad, cell.width - 2 * pad, cell.height - 2 * pad);
					// vertical shaft down to the child's row; if the child has links
					// of its own, the arrow continues across to the leftmost of them
					final Rectangle childCell = this.getCellRect(child + 1, child, false);
					final int fromX = cell.x + cell.width / 2;
					final int fromY = cell.y + cell.height;
					final int toX = fromX;
					final int toY = childCell.y + childCell.height / 2;
					int leftmostChildViewCol = -1;
					// This scans every link for each link, which is quadratic in the number of
					// links. It finds the leftmost visible column among the child's own children.
					for (final Long otherLink : fragmentationTreeLinks) {
						if ((int) (otherLink / nPeaks) != fullChild)
							continue;
						final int otherChildViewCol = shownIndexOf((int) (otherLink % nPeaks));
						if (otherChildViewCol >= 0
								&& (leftmostChildViewCol < 0 || otherChildViewCol < leftmostChildViewCol))
							leftmostChildViewCol = otherChildViewCol;
					}
					g2.drawLine(fromX, fromY, toX, toY);
					// If the child has visible children of its own, the arrow bends across to the
					// left edge of the leftmost one. Otherwise the head is placed at the end of
					// the vertical shaft.
					if (leftmostChildViewCol >= 0) {
						final int kinkX = getCellRect(child + 1, leftmostChildViewCol, false).x;
						g2.drawLine(toX, toY, kinkX, toY);
						drawArrowHead(g2, toX, toY, kinkX, toY);
					} else
						drawArrowHead(g2, fromX, fromY, toX, toY);
				}
				g2.dispose();
			}
		};
		matrixTable.setRowHeight(ROW_HEIGHT);
		matrixTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		matrixTable.setDefaultRenderer(Object.class, new CellRenderer());
		matrixTable.getTableHeader().setReorderingAllowed(false);
		matrixTable.setRowSelectionAllowed(false);
		matrixTable.setColumnSelectionAllowed(false);
		matrixTable.setFocusable(false);
		matrixTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(matrixTable.getTableHeader().getDefaultRenderer()));
		// clicking a cell moves the crosshair there
		matrixTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				setCrossHair(matrixTable.rowAtPoint(event.getPoint()), matrixTable.columnAtPoint(event.getPoint()));
			}
		});

		final JToggleButton fragmentationButton = new JToggleButton("Fragmentation tree", showFragmentationTree);
		fragmentationButton.setToolTipText("Show or hide the red fragmentation-tree ellipses and arrows");
		fragmentationButton.addActionListener(event -> {
			showFragmentationTree = fragmentationButton.isSelected();
			matrixTable.repaint();
		});
		toolbarPanel.add(fragmentationButton, 0);
		final JToggleButton unnamedButton = new JToggleButton(unnamedToggleText(hideUnnamedPeaks), hideUnnamedPeaks);
		unnamedButton.setToolTipText("Hide the rows and columns of bins that have no compound identity, "
				+ "to leave only the named peaks - a view filter only, toggle again to bring them back");
		unnamedButton.addActionListener(event -> {
			hideUnnamedPeaks = unnamedButton.isSelected();
			unnamedButton.setText(unnamedToggleText(hideUnnamedPeaks));
			refreshMatrix();
		});
		toolbarPanel.add(unnamedButton, 1);

		final JScrollPane scrollPane = new JScrollPane(matrixTable);
		scrollPane.setBorder(BorderFactory.createTitledBorder("Pairwise S1 mass differences"));
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		this.add(contentPanel);
		this.setMinimumSize(new Dimension(500, 450));
		this.pack();
		this.setLocationRelativeTo(ClusterFinderCore.getMainWindow());
	}

	/**
	 * Shows the relationship matrix of one scan.
	 *
	 * @param scanLabel		label of the scan, used in the title
	 * @param peaks			its S1 peaks, in display order (the axes)
	 * @param binByPeak		peak -> bin, for labels
	 * @param differences	pairwise differences (from < to)
	 * @param generatedFormulas  generated molecular formulas, keyed by fromPeak * 10000 + toPeak
	 * @param residualFormulaMap	peak -> its residual formula, shown in the residual row
	 * @param generatedResidualSet  peaks whose residual is a generated formula,
	 *								shown in italics with their own colour
	 * @param adductCellMap	 adduct labels per cell, same key as the formulas
	 * @param sumConfirmedCellSet  cells marked as sum-confirmed, same key
	 * @param residualAdductMap	 adduct of a residual peak, shown next to its
	 *								residual and in the tooltip
	 * @param dictionaryHitMap	 per-peak compound dictionary names, listed in the tooltip
	 */
	public void showRelationships(final String scanLabel,
								  final List<MsPoint> peaks,
								  final Map<MsPoint, IROAFeatureBin> binByPeak,
								  final List<NeutralLossDifference> differences,
								  final Map<Long, String> generatedFormulas,
								  final Map<MsPoint, String> residualFormulaMap,
								  final Set<MsPoint> generatedResidualSet,
								  final Map<Long, String> adductCellMap,
								  final Set<Long> sumConfirmedCellSet,
								  final Map<MsPoint, String> residualAdductMap,
								  final Map<MsPoint, List<String>> dictionaryHitMap) {
		this.peaks = peaks;
		this.binByPeak = binByPeak;
		// A null map or set falls back to an empty one, so the renderer and the tree builder can
		// look up keys without null checks. The peaks, binByPeak and differences arguments get no
		// such fallback.
		this.generatedMFMap = generatedFormulas != null ? generatedFormulas : new HashMap<Long, String>();
		this.residualFormulas = residualFormulaMap != null ? residualFormulaMap : new HashMap<MsPoint, String>();
		this.generatedResiduals = generatedResidualSet != null ? generatedResidualSet : new HashSet<MsPoint>();
		this.adductCells = adductCellMap != null ? adductCellMap : new HashMap<Long, String>();
		this.sumConfirmedCells = sumConfirmedCellSet != null ? sumConfirmedCellSet : new HashSet<Long>();
		this.residualAdducts = residualAdductMap != null ? residualAdductMap : new HashMap<MsPoint, String>();
		this.dictionaryHits = dictionaryHitMap != null ? dictionaryHitMap : new HashMap<MsPoint, List<String>>();
		final int n = this.peaks.size();
		this.matrix = new NeutralLossDifference[n][n];
		// Differences whose peaks are not in the list, or whose order is reversed, are dropped.
		// Only the upper triangle is ever filled. A later difference for the same pair replaces an
		// earlier one.
		for (final NeutralLossDifference diff : differences) {
			final int fromIndex = this.peaks.indexOf(diff.getFromPeak());
			final int toIndex = this.peaks.indexOf(diff.getToPeak());
			if (fromIndex >= 0 && toIndex >= 0 && fromIndex < toIndex)
				this.matrix[fromIndex][toIndex] = diff;
		}
		// This has to come after the matrix is filled and before updateShownPeaks, since both the
		// tree and the filter read this scan's data.
		buildFragmentationTree();
		this.updateShownPeaks();
		this.crossHairRow = -1;
		this.crossHairCol = -1;

		this.infoLabel.setText(scanLabel + "  |  " + n + " co-eluting sibling(s)");
		this.setTitle("S1 Relationship Matrix - " + scanLabel);

		// The column count changes with every scan. A structure change makes the table rebuild its
		// columns, and adjustColumns then sets their widths again.
		this.matrixModel.fireTableStructureChanged();
		this.adjustColumns();

		this.setVisible(true);
		this.toFront();
	}

	/**
	 * Reconstructs a lineage with a greedy walk: each peak attaches to the
	 * nearest preceding linked peak that either has no parent of its own, or
	 * whose own parent step composes with this step within tolerance.
	 */
	private void buildFragmentationTree() {
		// A new set is assigned, not cleared, so the paint code never sees a half-built set. It
		// must run after the matrix and the maps for this scan are in place, because isLinked
		// reads them.
		this.fragmentationTreeLinks = new HashSet<Long>();
		final int n = peaks.size();
		if (n < 2)
			return;

		final int[] parent = new int[n];
		Arrays.fill(parent, -1);

		// Only pairs with from < to are filled, so parents always precede their children. A single
		// pass in index order means parent[from] is final before any later peak looks at it.
		for (int to = 1; to < n; to++)
			for (int from = to - 1; from >= 0; from--) { // nearest preceding peak first
				if (matrix[from][to] == null || !isLinked(from, to))
					continue;
				if (parent[from] < 0) { // a peak without parent is taken directly
					parent[to] = from;
					break;
				}
				final int gp = parent[from];
				final NeutralLossDifference stepIn = matrix[gp][from];
				final NeutralLossDifference stepOut = matrix[gp][to];
				// If either grandparent cell is empty, the composition cannot be checked, so the
				// nearest linked peak is accepted as it is.
				if (stepIn == null || stepOut == null) {
					parent[to] = from;
					break;
				}
				// The grandparent step followed by this step should land on the
				// grandparent-to-target difference. For example, 18.011 + 28.031 = 46.042 against
				// a stored 46.050 differs by 0.008. That is under the 0.02 tolerance used for
				// steps of 20 or more, so the peak attaches here.
				final double composed = stepIn.getMassDifference() + matrix[from][to].getMassDifference();
				// The tolerance depends only on the size of the current step. Steps under 20 get
				// the wider 0.05, and larger ones get 0.02.
				final double tol = matrix[from][to].getMassDifference() < MASS_DIFF_THRESHOLD
						? SMALL_MASS_TOLERANCE : LARGE_MASS_TOLERANCE;
				if (Math.abs(composed - stepOut.getMassDifference()) < tol) {
					parent[to] = from;
					break;
				}
				// the steps do not compose, try the next preceding peak
			}

		// Each peak gets at most one parent, so the links form a forest. Peaks with no linked
		// predecessor are left as roots.
		for (int to = 1; to < n; to++)
			if (parent[to] >= 0)
				fragmentationTreeLinks.add(parent[to] * (long) n + to);
	}

	/**
	 * Whether a cell counts as a link of the fragmentation tree: a matched
	 * loss, a generated formula or an adduct.
	 */
	private boolean isLinked(final int from, final int to) {
		final NeutralLossDifference diff = matrix[from][to];
		if (diff == null)
			return false;
		// The key uses the same from * 10000 + to packing as the caller's maps. Both indices are
		// full peak indices.
		final long key = from * 10000L + to;
		return diff.isMatched() || generatedMFMap.containsKey(key) || adductCells.containsKey(key);
	}

	/** Re-derives the shown peaks from the filter and relays out both axes. */
	private void refreshMatrix() {
		this.updateShownPeaks();
		this.crossHairRow = -1;
		this.crossHairCol = -1;
		// The filter changes the number of rows and columns, so the table structure must be
		// rebuilt. The crosshair is reset because its positions refer to the old layout.
		this.matrixModel.fireTableStructureChanged();
		this.adjustColumns();
		this.matrixTable.repaint();
		this.matrixTable.getTableHeader().repaint();
	}

	private static String unnamedToggleText(final boolean hidden) {
		return hidden ? "Show unnamed" : "Hide unnamed";
	}

	/**
	 * Rebuilds the shown-peak vector from the view filter: "hide unnamed"
	 * keeps only the peaks of bins whose primary compound identity carries
	 * a proper name. The underlying peak list and matrix are untouched.
	 */
	private void updateShownPeaks() {
		// Positions are built in a scratch array and then trimmed to the count. With the filter
		// off, shownPeaks is just 0..n-1.
		final int[] shown = new int[this.peaks.size()];
		int count = 0;
		for (int i = 0; i < this.peaks.size(); i++)
			if (!this.hideUnnamedPeaks || this.isNamedPeak(i))
				shown[count++] = i;
		this.shownPeaks = Arrays.copyOf(shown, count);
	}

	/** a named peak has a compound identity whose name is not a placeholder */
	private boolean isNamedPeak(final int peakIndex) {
		final IROAFeatureBin bin = this.binByPeak.get(this.peaks.get(peakIndex));
		if (bin == null || bin.getPrimaryIdentity() == null || bin.getPrimaryIdentity().getCompoundIdentity() == null)
			return false;
		final CompoundIdentity ci = bin.getPrimaryIdentity().getCompoundIdentity();
		final String name = ci.getName() != null ? ci.getName().trim() : "";
		// The name must be non-blank and must not carry the unknown-target prefix. A name equal to
		// the formula, ignoring case, does not count as a name either.
		if (name.isEmpty() || name.startsWith(DataPrefix.MS_LIBRARY_UNKNOWN_TARGET.getName()))
			return false;
		final String formula = ci.getFormula();
		return formula == null || !name.equalsIgnoreCase(formula.trim());
	}

	private String residualTooltip(final MsPoint peak) {
		final String adduct = this.residualAdducts.get(peak);
		// Only residual peaks with an adduct get a tooltip. The formula is shown as "?" when it is
		// missing.
		if (adduct == null)
			return null;

		final String formula = this.residualFormulas.get(peak);
		final StringBuilder tip = new StringBuilder()
				.append("Fitted only with sodium, so read as ").append(adduct).append(" of ")
				.append(formula != null ? formula : "?");
		final List<String> hits = this.dictionaryHits.get(peak);
		if (hits == null || hits.isEmpty())
			return tip.append(" - not in the compound dictionary").toString();

		tip.append(" - already in the compound dictionary as: ");
		// At most MAX_LISTED_HITS names are listed. With 9 hits, 6 are listed and " (+3 more)" is
		// added.
		for (int i = 0; i < hits.size() && i < MAX_LISTED_HITS; i++)
			tip.append(i > 0 ? ", " : "").append(hits.get(i));
		if (hits.size() > MAX_LISTED_HITS)
			tip.append(" (+").append(hits.size() - MAX_LISTED_HITS).append(" more)");
		return tip.toString();
	}

	/** position on the shown axis of a full peak index, -1 when hidden */
	private int shownIndexOf(final int fullPeakIndex) {
		for (int i = 0; i < this.shownPeaks.length; i++)
			if (this.shownPeaks[i] == fullPeakIndex)
				return i;
		return -1;
	}

	/** Draws a filled arrow head ending at (x2, y2) from the shaft direction (x1, y1). */
	private static void drawArrowHead(final Graphics2D g, final int x1, final int y1, final int x2, final int y2) {
		final int len = 7;
		// Each side of the head is 30 degrees off the shaft direction and 7 pixels long.
		final double angle = Math.atan2(y2 - y1, x2 - x1);
		final int ax1 = (int) (x2 - len * Math.cos(angle - Math.PI / 6));
		final int ay1 = (int) (y2 - len * Math.sin(angle - Math.PI / 6));
		final int ax2 = (int) (x2 - len * Math.cos(angle + Math.PI / 6));
		final int ay2 = (int) (y2 - len * Math.sin(angle + Math.PI / 6));
		g.fillPolygon(new int[]{x2, ax1, ax2}, new int[]{y2, ay1, ay2}, 3);
	}

	/** wide label column, fixed width for the peak columns */
	private void adjustColumns() {
		if (this.matrixTable.getColumnModel().getColumnCount() == 0)
			return;

		this.matrixTable.getColumnModel().getColumn(0).setPreferredWidth(220);
		for (int i = 1; i < this.matrixTable.getColumnModel().getColumnCount(); i++)
			this.matrixTable.getColumnModel().getColumn(i).setPreferredWidth(140);
	}

	private void setCrossHair(final int viewRow, final int col) {
		// A click outside the rows clears the crosshair. A click in column 0 keeps the row but
		// drops the column highlight.
		if (viewRow < 0) {
			this.crossHairRow = -1;
			this.crossHairCol = -1;
		} else {
			this.crossHairRow = viewRow;
			this.crossHairCol = col > 0 ? col : -1;
		}
		this.matrixTable.repaint();
		this.matrixTable.getTableHeader().repaint();
	}

	private String peakLabel(final MsPoint peak) {
		final IROAFeatureBin bin = this.binByPeak.get(peak);
		final String mz = ClusterFinderConfiguration.getMzFormat().format(peak.getMz());
		return bin != null ? bin.getName() + "  " + mz : mz;
	}

	/** midpoint colour of two colours, for the crosshair blends */
	private Color blendColor(final Color base, final Color overlay) {
		// Integer averaging of each channel. For example, white blended with the crosshair yellow
		// gives (255, 255, 220).
		return new Color((base.getRed() + overlay.getRed()) / 2,
				(base.getGreen() + overlay.getGreen()) / 2, (base.getBlue() + overlay.getBlue()) / 2);
	}

	private String lossLabel(final ChemicalModification loss) {
		final String group = loss.getRemovedGroup();
		// A loss with a removed group is shown as that group with a leading minus. Otherwise its
		// name is used.
		if (group != null && !group.isBlank())
			return group.startsWith("-") ? group : "-" + group;
		return loss.getName();
	}

	private class MatrixModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			// row 0 carries the residuals, peak rows are offset by one
			return shownPeaks.length == 0 ? 0 : shownPeaks.length + 1;
		}

		@Override
		public int getColumnCount() {
			return shownPeaks.length;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "From \\ To" : peakLabel(peaks.get(shownPeaks[column]));
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (row < 1) {
				// the residual row
				return col == 0 ? RESIDUAL_COLUMN_LABEL
						: residualFormulas.get(peaks.get(shownPeaks[col]));
			}

			final int from = row - 1;
			if (col == 0)
				return peakLabel(peaks.get(shownPeaks[from]));

			// The diagonal and lower triangle return null, which the renderer paints as empty
			// cells.
			if (col <= from) // only the upper triangle, the diagonal stays empty
				return null;

			return matrix[shownPeaks[from]][shownPeaks[col]];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return Object.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	}

	private class CellRenderer implements TableCellRenderer {

		private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

		@Override
		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int viewRow,
													   int col) {
			// reset the state left over from the previous cell
			this.defaultRenderer.getTableCellRendererComponent(table, "", false, false, viewRow, col);
			final boolean crossRow = crossHairRow >= 0 && viewRow == crossHairRow;
			final boolean crossCol = crossHairCol >= 0 && col == crossHairCol;
			final boolean crossed = crossRow || crossCol;

			if (viewRow < 1) {
				// the residual row, values already formatted
				String label = value == null ? "" : value.toString();
				if (col > 0 && !label.isEmpty()) {
					// annotate a residual with its adduct
					final String adduct = residualAdducts.get(peaks.get(shownPeaks[col]));
					if (adduct != null)
						label += "  (" + adduct + ")";
				}
				this.defaultRenderer.setText(label);
				this.defaultRenderer.setHorizontalAlignment(col == 0 ? SwingConstants.RIGHT : SwingConstants.CENTER);
				final boolean generated = col > 0
						&& generatedResiduals.contains(peaks.get(shownPeaks[col]));
				this.defaultRenderer.setFont(this.defaultRenderer.getFont().deriveFont(
						generated ? Font.ITALIC : BOLD_FONT_STYLE));
				Color cellColor = generated ? GENERATED_RESIDUAL_COLOR : RESIDUAL_BACKGROUND_COLOR;
				if (crossed)
					cellColor = blendColor(cellColor, CROSS_HAIR_COLOR);
				this.defaultRenderer.setBackground(cellColor);
				return this.defaultRenderer;
			}

			if (col == 0) {
				this.defaultRenderer.setText(value == null ? "" : value.toString());
				Color cellColor = Color.WHITE;
				if (crossed)
					cellColor = blendColor(cellColor, CROSS_HAIR_COLOR);
				this.defaultRenderer.setBackground(cellColor);
				this.defaultRenderer.setFont(this.defaultRenderer.getFont().deriveFont(crossRow ? Font.BOLD : Font.PLAIN));
				this.defaultRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
				return this.defaultRenderer;
			}

			// Style 0 is plain. The font is set again here because the residual row or the label
			// column may have left it bold or italic.
			this.defaultRenderer.setFont(this.defaultRenderer.getFont().deriveFont(0));
			this.defaultRenderer.setHorizontalAlignment(SwingConstants.CENTER);

			if (value == null) { // lower triangle, diagonal or no difference
				this.defaultRenderer.setText("");
				Color cellColor = EMPTY_CELL_COLOR;
				if (crossed)
					cellColor = blendColor(cellColor, CROSS_HAIR_COLOR);
				this.defaultRenderer.setBackground(cellColor);
				return this.defaultRenderer;
			}

			final NeutralLossDifference diff = (NeutralLossDifference) value;
			// Cell keys use the full peak indices, not the table positions, packed as from * 10000
			// + to, the same key the caller uses for the formula, adduct and sum-confirmed maps.
			// For example, full row 3 and column 7 give 30007. viewRow - 1 undoes the offset added
			// by the residual row.
			final long cellKey = (long) shownPeaks[viewRow - 1] * 10000L + shownPeaks[col];
			final String adduct = adductCells.get(cellKey);
			// An adduct takes priority over a matched loss, a generated formula and a sum
			// confirmation. The cell shows only the adduct label.
			if (adduct != null) {
				this.defaultRenderer.setText(adduct);
				Color cellColor = ADDUCT_CELL_COLOR;
				if (crossed)
					cellColor = blendColor(cellColor, CROSS_HAIR_COLOR);
				this.defaultRenderer.setBackground(cellColor);
				return this.defaultRenderer;
			}

			String text;
			Color cellColor;
			int fontStyle = 0;
			if (diff.isMatched()) {
				text = lossLabel(diff.getMatchedLoss());
				cellColor = MATCHED_LOSS_COLOR;
			} else {
				final String generated = generatedMFMap.get(cellKey);
				if (generated != null) { // a generated formula
					text = generated.startsWith("-") ? generated : "-" + generated;
					cellColor = GENERATED_FORMULA_COLOR;
					fontStyle = Font.ITALIC;
				} else { // the raw mass difference
					text = ClusterFinderConfiguration.getMzFormat().format(diff.getMassDifference());
					cellColor = MASS_DIFF_CELL_COLOR;
				}
			}
			// Sum confirmation replaces the colour and font of a matched, generated or raw cell,
			// but it keeps that cell's text.
			if (sumConfirmedCells.contains(cellKey)) {
				cellColor = SUM_CONFIRMED_COLOR;
				fontStyle = Font.BOLD;
			}
			this.defaultRenderer.setText(text);
			this.defaultRenderer.setFont(this.defaultRenderer.getFont().deriveFont(fontStyle));

			// The crosshair blend is applied last, so it tints whichever background colour was
			// chosen above.
			if (crossed)
				cellColor = blendColor(cellColor, CROSS_HAIR_COLOR);
			this.defaultRenderer.setBackground(cellColor);

			return this.defaultRenderer;
		}
	}

	private class HeaderRenderer implements TableCellRenderer {

		private final TableCellRenderer delegate;

		HeaderRenderer(final TableCellRenderer delegate) {
			this.delegate = delegate;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table,
													   Object value,
													   boolean isSelected,
													   boolean hasFocus,
													   int row,
													   int col) {
			final Component comp = this.delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			// Column 0 is the label column and is never highlighted. The background and font are
			// also reset on every other header, because the delegate component is reused.
			if (col > 0 && col == crossHairCol) {
				comp.setBackground(CROSS_HAIR_COLOR);
				comp.setFont(comp.getFont().deriveFont(BOLD_FONT_STYLE));
			} else {
				comp.setBackground(UIManager.getColor("TableHeader.background"));
				comp.setFont(comp.getFont().deriveFont(0));
			}
			return comp;
		}
	}
}
