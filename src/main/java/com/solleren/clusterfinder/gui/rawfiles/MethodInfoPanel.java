/*
 * Shows the details of one assay method as a two-column grid of bold captions and value labels.
 * The constructor builds six fixed rows: name, description, sample count, polarity, MS level and
 * libraries. setMethod fills every value from an AssayMethod and, when a project is open, reads
 * the sample count and library names from ClusterFinderCore's current project. setSampleCount and
 * setLibrary overwrite one row each, so whichever of these calls runs last decides what that row
 * shows.
 */
package com.solleren.clusterfinder.gui.rawfiles;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.main.ClusterFinderCore;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel that shows the selected method information
 */
public class MethodInfoPanel extends JPanel {

	private static final long serialVersionUID = 6055937082797360812L;



	private JLabel methodNameLabel;
	private JLabel methodNameValueLabel;
	private JLabel methodDescriptionLabel;
	private JLabel methodDescriptionValueLabel;
	private JLabel methodPolarityLabel;
	private JLabel methodPolarityValueLabel;
	private JLabel msLevelLabel;
	private JLabel msLevelValueLabel;
	
	/**
	 * Font of a freshly made JLabel, i.e. the look-and-feel default label font; it is the base for
	 * the bold captions.
	 */
	private final Font FONT = new JLabel().getFont();
	private Font labelFont; 
	
	private JLabel lblOfSamples;
	private JLabel numSamplesValueLabel;
	private JLabel lblLibrary;
	private JLabel libraryNameLabel;
	
	public MethodInfoPanel() {
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setBorder(new EmptyBorder(10,10,10,10));		
		// Bold variant at the same size; every caption in column 0 uses it, while value labels
		// keep the plain font.
		labelFont = FONT.deriveFont(Font.BOLD,FONT.getSize());
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Only the last row (libraries) takes extra vertical space, so rows 0 to 4 stay packed at
		// the top when the panel grows taller.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 1.0};
		// Minimum widths of the caption column and the value column, so short values do not make
		// the grid collapse.
		gridBagLayout.columnWidths = new int[]{100, 180};
		
		setLayout(gridBagLayout);
		
		methodNameLabel = new JLabel("Method name");
		methodNameLabel.setFont(labelFont);
		GridBagConstraints gbc_lblDesiredName = new GridBagConstraints();
		// Captions are right-aligned against the value column; the insets leave 5 px below each
		// row and 5 px before the value.
		gbc_lblDesiredName.anchor = GridBagConstraints.EAST;
		gbc_lblDesiredName.insets = new Insets(0, 0, 5, 5);
		gbc_lblDesiredName.gridx = 0;
		gbc_lblDesiredName.gridy = 0;
		add(methodNameLabel, gbc_lblDesiredName);
		
		methodNameValueLabel = new JLabel("");
		GridBagConstraints gbc_lblDesiredValue = new GridBagConstraints();
		// Values stretch across column 1 and have only a bottom gap, since nothing sits to their
		// right.
		gbc_lblDesiredValue.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDesiredValue.insets = new Insets(0, 0, 5, 0);
		gbc_lblDesiredValue.gridx = 1;
		gbc_lblDesiredValue.gridy = 0;
		add(methodNameValueLabel, gbc_lblDesiredValue);
		
		methodDescriptionLabel = new JLabel("Description");
		methodDescriptionLabel.setFont(labelFont);
		GridBagConstraints gbc_lblDescription = new GridBagConstraints();
		gbc_lblDescription.anchor = GridBagConstraints.EAST;
		gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
		gbc_lblDescription.gridx = 0;
		gbc_lblDescription.gridy = 1;
		add(methodDescriptionLabel, gbc_lblDescription);
		
		methodDescriptionValueLabel = new JLabel("");
		GridBagConstraints gbc_lblDescriptionValue = new GridBagConstraints();
		gbc_lblDescriptionValue.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDescriptionValue.insets = new Insets(0, 0, 5, 0);
		gbc_lblDescriptionValue.gridx = 1;
		gbc_lblDescriptionValue.gridy = 1;
		add(methodDescriptionValueLabel, gbc_lblDescriptionValue);
		
		lblOfSamples = new JLabel("# of samples");
		lblOfSamples.setFont(labelFont);
		GridBagConstraints gbc_lblOfSamples = new GridBagConstraints();
		gbc_lblOfSamples.anchor = GridBagConstraints.EAST;
		gbc_lblOfSamples.insets = new Insets(0, 0, 5, 5);
		gbc_lblOfSamples.gridx = 0;
		gbc_lblOfSamples.gridy = 2;
		add(lblOfSamples, gbc_lblOfSamples);
		
		numSamplesValueLabel = new JLabel("");
		GridBagConstraints gbc_lblSamplesValue = new GridBagConstraints();
		gbc_lblSamplesValue.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSamplesValue.insets = new Insets(0, 0, 5, 0);
		gbc_lblSamplesValue.gridx = 1;
		gbc_lblSamplesValue.gridy = 2;
		add(numSamplesValueLabel, gbc_lblSamplesValue);

		methodPolarityLabel = new JLabel("Polarity");
		methodPolarityLabel.setFont(labelFont);
		GridBagConstraints gbc_lblPolarity = new GridBagConstraints();
		gbc_lblPolarity.anchor = GridBagConstraints.EAST;
		gbc_lblPolarity.insets = new Insets(0, 0, 5, 5);
		gbc_lblPolarity.gridx = 0;
		gbc_lblPolarity.gridy = 3;
		add(methodPolarityLabel, gbc_lblPolarity);
		
		methodPolarityValueLabel = new JLabel("");
		GridBagConstraints gbc_lblPolarityValue = new GridBagConstraints();
		gbc_lblPolarityValue.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblPolarityValue.insets = new Insets(0, 0, 5, 0);
		gbc_lblPolarityValue.gridx = 1;
		gbc_lblPolarityValue.gridy = 3;
		add(methodPolarityValueLabel, gbc_lblPolarityValue);
		
		msLevelLabel = new JLabel("MS level");
		msLevelLabel.setFont(labelFont);
		GridBagConstraints gbc_lblMS = new GridBagConstraints();
		gbc_lblMS.anchor = GridBagConstraints.EAST;
		gbc_lblMS.insets = new Insets(0, 0, 5, 5);
		gbc_lblMS.gridx = 0;
		gbc_lblMS.gridy = 4;
		add(msLevelLabel, gbc_lblMS);

		msLevelValueLabel = new JLabel("");
		GridBagConstraints gbc_lblMSValue = new GridBagConstraints();
		gbc_lblMSValue.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblMSValue.insets = new Insets(0, 0, 5, 0);
		gbc_lblMSValue.gridx = 1;
		gbc_lblMSValue.gridy = 4;
		add(msLevelValueLabel, gbc_lblMSValue);
		
		
        lblLibrary = new JLabel("M/Z-RT libraries");
        lblLibrary.setFont(labelFont);
        GridBagConstraints gbc_lblLibrary = new GridBagConstraints();
        // The library list can span several lines, so this caption is pinned to the top right of
        // its cell instead of centring vertically against the list.
        gbc_lblLibrary.anchor = GridBagConstraints.NORTHEAST;
        gbc_lblLibrary.insets = new Insets(0, 0, 0, 5);
        gbc_lblLibrary.gridx = 0;
        gbc_lblLibrary.gridy = 5;
        add(lblLibrary, gbc_lblLibrary);
        
        libraryNameLabel = new JLabel("");
        GridBagConstraints gbc_lblLibraryName = new GridBagConstraints();
        // Anchored to the top so a multi-line library list starts level with its caption.
        gbc_lblLibraryName.anchor = GridBagConstraints.NORTH;
        gbc_lblLibraryName.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblLibraryName.gridx = 1;
        gbc_lblLibraryName.gridy = 5;
        add(libraryNameLabel, gbc_lblLibraryName);
	}
	
	/**
	 * Shows the details, data file count and libraries of the given method
	 * @param method the method to show, ignored if null
	 */
	public void setMethod(AssayMethod method){
		// A null method changes nothing, and every label keeps the text it had before.
		if(method!=null){
			methodNameValueLabel.setText(method.getMethodName());
			methodDescriptionValueLabel.setText(method.getMethodDescription());
			methodPolarityValueLabel.setText(method.getPolarity().toString());
			msLevelValueLabel.setText(""+method.getMsDepth());
			
			// Without a current project, the sample count and library rows keep their previous
			// text and only the method rows are refreshed.
			if(ClusterFinderCore.getCurrentProject()!=null){
				// Reads the sample count from the current project; a method without a data file list counts as zero.
				numSamplesValueLabel.setText(Integer.toString(ClusterFinderCore.getCurrentProject().getDataFilesForMethod(method)==null ? 0 : ClusterFinderCore.getCurrentProject().getDataFilesForMethod(method).size()));
				// Collects each library's name in the order the project returns them.
				List<String> names=ClusterFinderCore.getCurrentProject().getCompoundLibrariesForMethod(method).stream().map(l->l.getLibraryName()).collect(Collectors.toList());
				if(!names.isEmpty()){
					// JLabel renders HTML, so joining with line breaks shows one library per line;
					// for example, names A and B give "<html>A<br>B".
					libraryNameLabel.setText("<html>"+StringUtils.join(names, "<br>"));
				}else{
					// Clears any list left over from a previously shown method.
					libraryNameLabel.setText("");
				}
			}	
		}
	}
	
	/**
	 * Overwrites the count set by setMethod with a number supplied by the caller.
	 */
	public void setSampleCount(int sampleCount){
		numSamplesValueLabel.setText(Integer.toString(sampleCount));
	}

	/**
	 * Shows a single library name in place of the multi-line list, and a null library clears the
	 * row.
	 */
	public void setLibrary(CompoundLibrary library){
		if(library!=null){
			libraryNameLabel.setText(library.getLibraryName());
		}else{
			libraryNameLabel.setText("");
		}
	}
	
}
