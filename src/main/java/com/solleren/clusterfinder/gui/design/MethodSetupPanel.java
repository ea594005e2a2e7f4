/*
 * Lets the user assemble the assay methods for a project. Methods come from the project, from a
 * database selector dialog, or from a form that checks its fields and then either reuses an
 * existing database method of the same name or inserts a new one. All sources feed one shared set,
 * definedMethods, and every change is followed by pushing that set into the table so the two stay
 * in step. Button presses arrive in actionPerformed and are routed by action command string. The
 * add-selected-from-database command reads the selector dialog, so it depends on the show-selector
 * command having run first.
 */
package com.solleren.clusterfinder.gui.design;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.project.ClusterFinderProject;
import com.solleren.clusterfinder.database.AssayMethodDao;
import com.solleren.clusterfinder.gui.assaymethod.AcquisitionMethodDialog;
import com.solleren.clusterfinder.gui.assaymethod.AssayMethodsTable;
import com.solleren.clusterfinder.gui.assaymethod.BasicMethodDetailsPanel;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.main.ClusterFinderCommand;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.commons.lang3.StringUtils;

/**
 * Panel for defining assay methods and selecting them from database
 */
public class MethodSetupPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 7040531674617302763L;

	private JScrollPane methodListScrollPanel;
	
	private BasicMethodDetailsPanel methodDefinitionPanel;
	private JButton btnAddMethod;
	private AssayMethodsTable methodsTable;
	/**
	 * Sorted set with no comparator, so it uses AssayMethod's natural ordering: a method that
	 * compares equal to one already present is not added twice. getDefinedMethods returns this
	 * same instance.
	 */
	private TreeSet<AssayMethod> definedMethods;
	
	private static final Icon ADD_METHOD_ICON;
	private JButton deleteMethodButton;
	private JButton loadFromDbButton;
	/**
	 * Assigned only when the database selector is opened, and kept so the add-selected command can
	 * read its selection and dispose it.
	 */
	private AcquisitionMethodDialog assayMethodSelector;
	private JScrollPane scrollPane;
	private JLabel lblDefineNewMethod;
	
	static{
		// Loaded once when the class initialises and shared by every panel instance.
		ADD_METHOD_ICON = SwingComponents.loadSizedIcon("plus", 16);
	}

	public MethodSetupPanel() {
		
		//Set panel layout
		setBorder(new EmptyBorder(10, 10, 10, 10));
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Five rows and three columns. The first two columns share extra width equally, the third
		// keeps its base width of 200, and row 3 (the definition form) has a minimum height of 32.
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
		gridBagLayout.columnWeights = new double[]{1.0, 1.0, 0.0};
		gridBagLayout.columnWidths = new int[]{100, 100, 200};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 32, 0};
		setLayout(gridBagLayout);

		//Panel with list of already loaded methods
		methodsTable = new AssayMethodsTable();

		methodListScrollPanel = new JScrollPane(methodsTable);
		methodListScrollPanel.setBorder(
				new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Selected methods", TitledBorder.LEADING,
						TitledBorder.TOP, null, new Color(0, 0, 0)));
		// Preferred size 600x120 with a smaller minimum of 120x80, so GridBagLayout can shrink the
		// table instead of collapsing it when space is tight.
		methodListScrollPanel.setSize(new Dimension(600, 120));
		methodListScrollPanel.setPreferredSize(new Dimension(600, 120));
		methodListScrollPanel.setMinimumSize(new Dimension(120, 80));
		
		GridBagConstraints gbc_methodListScrollPane = new GridBagConstraints();
		gbc_methodListScrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_methodListScrollPane.gridwidth = 3;
		gbc_methodListScrollPane.fill = GridBagConstraints.HORIZONTAL;
		gbc_methodListScrollPane.gridx = 0;
		gbc_methodListScrollPane.gridy = 0;
		this.add(methodListScrollPanel, gbc_methodListScrollPane);
		
		loadFromDbButton = new JButton("Load from database");
		// The action command selects the matching branch in actionPerformed, and the tooltip shows
		// the same command name.
		loadFromDbButton.setActionCommand(ClusterFinderCommand.SHOW_DATABASE_METHOD_SELECTOR_COMMAND.getName());
		loadFromDbButton.setToolTipText(ClusterFinderCommand.SHOW_DATABASE_METHOD_SELECTOR_COMMAND.getName());
		loadFromDbButton.addActionListener(this);
		GridBagConstraints gbc_loadFromDbButton = new GridBagConstraints();
		gbc_loadFromDbButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_loadFromDbButton.insets = new Insets(0, 0, 5, 0);
		gbc_loadFromDbButton.gridx = 2;
		gbc_loadFromDbButton.gridy = 1;
		add(loadFromDbButton, gbc_loadFromDbButton);
		
		deleteMethodButton = new JButton("Remove method");
		deleteMethodButton.setActionCommand(ClusterFinderCommand.REMOVE_METHOD_COMMAND.getName());
		deleteMethodButton.setToolTipText(ClusterFinderCommand.REMOVE_METHOD_COMMAND.getName());
		deleteMethodButton.addActionListener(this);
		GridBagConstraints gbc_deleteMethodButton = new GridBagConstraints();
		gbc_deleteMethodButton.fill = GridBagConstraints.HORIZONTAL;
		gbc_deleteMethodButton.insets = new Insets(0, 0, 5, 5);
		gbc_deleteMethodButton.gridx = 1;
		gbc_deleteMethodButton.gridy = 1;
		add(deleteMethodButton, gbc_deleteMethodButton);
		
		lblDefineNewMethod = new JLabel("Define new method");
		SwingComponents.applyFontAndColor(lblDefineNewMethod, null, Font.BOLD);
		GridBagConstraints gbc_lblDefineNewMethod = new GridBagConstraints();
		gbc_lblDefineNewMethod.anchor = GridBagConstraints.WEST;
		gbc_lblDefineNewMethod.insets = new Insets(0, 0, 5, 5);
		gbc_lblDefineNewMethod.gridx = 0;
		gbc_lblDefineNewMethod.gridy = 2;
		add(lblDefineNewMethod, gbc_lblDefineNewMethod);

		//Method definition form
		methodDefinitionPanel = new BasicMethodDetailsPanel();
		// Minimum equals preferred (500x250), so the form keeps its full size while fill BOTH lets
		// it grow across all three columns.
		methodDefinitionPanel.setMinimumSize(new Dimension(500, 250));
		methodDefinitionPanel.setPreferredSize(new Dimension(500, 250));
		GridBagConstraints gbc_methodDefinitionPanel = new GridBagConstraints();
		gbc_methodDefinitionPanel.insets = new Insets(0, 0, 5, 0);
		gbc_methodDefinitionPanel.fill = GridBagConstraints.BOTH;
		gbc_methodDefinitionPanel.gridwidth = 3;
		gbc_methodDefinitionPanel.gridx = 0;
		gbc_methodDefinitionPanel.gridy = 3;
		add(methodDefinitionPanel, gbc_methodDefinitionPanel);
		//Handle empty list of manually defined methods
		definedMethods = new TreeSet<AssayMethod>();

		//Add method button
		btnAddMethod = new JButton("Add manually defined method " +
				" to database and project");
		btnAddMethod.addActionListener(this);
		btnAddMethod.setActionCommand(ClusterFinderCommand.ADD_MANUAL_METHOD_COMMAND.getName());
		btnAddMethod.setToolTipText(ClusterFinderCommand.ADD_MANUAL_METHOD_COMMAND.getName());
		btnAddMethod.setIcon(ADD_METHOD_ICON);
		GridBagConstraints gbc_btnAddMethod = new GridBagConstraints();
		gbc_btnAddMethod.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnAddMethod.gridwidth = 2;
		gbc_btnAddMethod.gridx = 1;
		gbc_btnAddMethod.gridy = 4;
		add(btnAddMethod, gbc_btnAddMethod);	
	}

	/**
	 * Add assay methods to method table
	 * @param project
	 */
	public void setProject(ClusterFinderProject project) {
		// The project's assays are copied into definedMethods so later adds and removes keep them.
		definedMethods.addAll(project.getAssays());
		// The table receives the shared set itself, and later changes to the set are pushed again
		// with the same call.
		methodsTable.setAssayMethods(definedMethods);
	}
	
	/**
	 * Read values from method definition form and create new assay method,
	 * or offer to use an existing method with the same name
	 */
	public void addManualMethod() {
		String associatedName = methodDefinitionPanel.getMethodName();
		String associatedDescription = methodDefinitionPanel.getMethodDescription();
		Polarity polarity = methodDefinitionPanel.getPolarity();
		// MS depth is a boxed Integer, so an unset value reaches the null check below instead of a
		// default number.
		Integer msDepth = methodDefinitionPanel.getMsDepth();
		// All three checks run before any report, so the user sees every problem at once. For
		// example, an empty name with no polarity gives two lines joined by a newline.
		ArrayList<String> errors = new ArrayList<String>();
		if(associatedName.isEmpty()){
			errors.add("Method name can not be empty.");
		}
		if(polarity == null){
			errors.add("Method polarity should be defined.");
		}
		if(msDepth == null){
			errors.add("Method MS depth should be defined.");
		}
		
		if(!errors.isEmpty()){
			MessageDialogs.showMessage(StringUtils.join(errors, "\n"), this);
			return;
		}
		
		//First check if method with specified name already exists in database
		AssayMethod method = null;
		try {
			// A failed lookup is only printed and leaves method null, so the code goes on to
			// insert a new method.
			method = AssayMethodDao.findAssayMethodByName(associatedName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(method != null){  //Method already exists in database
			//Offer user to add existing method
			int answer = MessageDialogs.showConfirmation(
					associatedName + " already exists in database, do you want to use it instead?\n" +
					"(To define a new method select \"NO\" and change the name of the new method)" , this);
			//YES
			if(answer == JOptionPane.YES_OPTION){
				// Reuses the database instance rather than the form values; if an equal method is
				// already in the set, it is not added again.
				definedMethods.add(method);
				//update project summary table
				methodsTable.setAssayMethods(definedMethods);
				// Both answers end here, so a new method is never inserted under a name that
				// already exists in the database.
				return;
			} else{
				//Return to define method dialog
				return;
			}
		}
		
		//Create new assay method
		method = new AssayMethod(associatedName, associatedDescription,
				polarity, msDepth);
		//Add method to database
		try {
			// The set and table change only if the insert returns normally. A failed insert leaves
			// both unchanged and is reported only as a printed stack trace.
			AssayMethodDao.insertAssayMethod(method);
			definedMethods.add(method);
			//Add loaded method to project summary
			methodsTable.setAssayMethods(definedMethods);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Remove given assay method from list of methods
	 */
	public void removeMethod(AssayMethod method) {
		if(method == null){
			// A null method is ignored.
			return;
		}
		// remove returns false when the method is not in the set, and the table refresh is then
		// skipped.
		if(definedMethods.remove(method)){
			//Refresh method table
			methodsTable.setAssayMethods(definedMethods);
		}
		return;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();
		// Each branch compares the event's command with one command name, and each button in this
		// panel sets a different command.
		if(actionCommand.equals(ClusterFinderCommand.ADD_MANUAL_METHOD_COMMAND.getName())){
			this.addManualMethod();
		}
		if(actionCommand.equals(ClusterFinderCommand.REMOVE_METHOD_COMMAND.getName())){
			this.removeMethod(methodsTable.getSelectedMethod());
		}
		if(actionCommand.equals(ClusterFinderCommand.SHOW_DATABASE_METHOD_SELECTOR_COMMAND.getName())){
			// A new selector is built on every press, filled from the database and shown centred
			// over this panel. The reference is kept for the add-selected branch.
			assayMethodSelector = new AcquisitionMethodDialog(this, true);
			assayMethodSelector.loadMethods(true);
			assayMethodSelector.setLocationRelativeTo(this);
			assayMethodSelector.setVisible(true);
		}
		if(actionCommand.equals(ClusterFinderCommand.ADD_SELECTED_DATABASE_METHOD_COMMAND.getName())){
			// Uses the selector opened by the branch above. All chosen methods are added first,
			// then the table is refreshed once and the dialog is closed.
			for(AssayMethod method : assayMethodSelector.getSelectedAssayMethods()){
				definedMethods.add(method);
			}
			methodsTable.setAssayMethods(definedMethods);
			assayMethodSelector.dispose();
		}
	}
	/**
	 * List of assay methods defined or selected by user 
	 * @return set of defined assay methods
	 */
	public TreeSet<AssayMethod> getDefinedMethods(){
		// The live set is returned, so callers see later edits and any change they make is shared
		// with the table's source.
		return definedMethods;
	}

	/**
	 * Instruction text for defining acquisition methods
	 * @return instruction text
	 */
	public String getInstructionText() {
		// Wrapped in HTML so a Swing label can wrap the text. Swing's HTML rendering collapses the
		// newline characters into spaces.
		String instruction = 
				"<html><p>In order to import raw data files into the project you have to define at least one data acquisition method (e.g. \"LC-MS positive\").\n" +
				"If you intend to analyze together data asquired by different methods you have to define multiple acquisition methods using \"Add method\" button\n" +
				"Defined methods are listed in the table below method definition form.\n" +
				"You may alway add, remove or edit methods later using appropriate tools on the \"Project setup\" panel.</p></html>";
		return instruction;
	}

	/**
	 * Clear all text fields and tables
	 */
	public void clearAll() {
		methodsTable.clearTable();
		// The set is emptied along with the table, so a later setProject starts from the new
		// project's methods alone.
		definedMethods.clear();
		methodDefinitionPanel.clearFields();
	}
}
