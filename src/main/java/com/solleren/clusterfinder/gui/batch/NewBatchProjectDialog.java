/*
 * Modal dialog that collects a name, description and parent folder for a new batch project. The OK
 * button sends CREATE_NEW_BATCH_ANALYSIS_PROJECT_COMMAND to the caller's listener, and the dialog
 * does not close itself on OK. The caller reads the getters and getValidationErrors. The chosen
 * folder is stored in user Preferences under a node named after this class. It is loaded during
 * construction and saved after each Browse and whenever the dialog is disposed.
 */
package com.solleren.clusterfinder.gui.batch;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.helpers.table.DirectoryChooser;
import com.solleren.clusterfinder.gui.main.PreferencesHandler;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.PreferenceUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

public class NewBatchProjectDialog extends JDialog implements PreferencesHandler, ActionListener
{
    private static final long serialVersionUID = -5930741199405707813L;

    private static final Icon newBatchIcon = SwingComponents.loadSizedIcon("newBatchProcessing", 32);
    
    /**
     * The fully qualified class name is used as the preferences node path, so the setting is
     * shared by all instances.
     */
    public static final String preferencesNodeName = NewBatchProjectDialog.class.getName();
    
    public static final String baseDirectoryKey = "BASE_DIRECTORY";

    /**
     * Action command that lets actionPerformed tell the Browse button apart; OK and Cancel use
     * other listeners.
     */
    public static final String browseCommand = "BROWSE";    

	private JTextField projectNameTextField;
	private JTextField parentFolderTextField;

	private JTextArea descriptionTextArea;
	
	/**
	 * Set from preferences while the dialog is built and replaced by Browse; getValidationErrors
	 * still guards against null.
	 */
	private File baseDirectory;
    
    private Preferences preferences;
    
    /**
     * Create the dialog.
     */
    public NewBatchProjectDialog(final ActionListener listener)
    {
        setTitle("Create new batch project");
        
        // The cast requires loadSizedIcon to return an ImageIcon, otherwise construction fails
        // with ClassCastException.
        setIconImage(((ImageIcon)newBatchIcon).getImage());
 
		setPreferredSize(new Dimension(600, 250));
		this.setSize(new Dimension(600, 250));
		
		// Application modal: other windows of the application take no input while the dialog is
		// open.
		setModalityType(ModalityType.APPLICATION_MODAL);
		this.setResizable(true);

		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		{
			JPanel contentPanel = new JPanel();
			contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
			getContentPane().add(contentPanel, BorderLayout.CENTER);

			GridBagLayout gbl_contentPanel = new GridBagLayout();
			// Three real columns and four real rows. Column 1 (text fields) gets all extra width,
			// row 2 (description) gets all extra height, and the trailing entries are padding.
			gbl_contentPanel.columnWidths = new int[] { 0, 0, 0, 0 };
			gbl_contentPanel.rowHeights = new int[] { 0, 0, 0, 0, 0 };
			gbl_contentPanel.columnWeights = new double[] { 0.0, 1.0, 0.0,
					Double.MIN_VALUE };
			gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 1.0, 0.0,
					Double.MIN_VALUE };
			contentPanel.setLayout(gbl_contentPanel);
			{
				JLabel lblName = new JLabel("Name");

				GridBagConstraints gbc_lblName = new GridBagConstraints();
				gbc_lblName.anchor = GridBagConstraints.EAST;
				gbc_lblName.insets = new Insets(0, 0, 5, 5);
				gbc_lblName.gridx = 0;
				gbc_lblName.gridy = 0;
				contentPanel.add(lblName, gbc_lblName);
			}
			{
				projectNameTextField = new JTextField();
				GridBagConstraints gbc_projectNameTextField = new GridBagConstraints();
				// The name field spans columns 1 and 2, so it lines up with the folder field and
				// Browse button below.
				gbc_projectNameTextField.gridwidth = 2;
				gbc_projectNameTextField.insets = new Insets(0, 0, 5, 5);
				gbc_projectNameTextField.fill = GridBagConstraints.HORIZONTAL;
				gbc_projectNameTextField.gridx = 1;
				gbc_projectNameTextField.gridy = 0;
				contentPanel.add(projectNameTextField, gbc_projectNameTextField);
				projectNameTextField.setColumns(10);
			}
			{
				JLabel lblDescription = new JLabel("Description");

				GridBagConstraints gbc_lblDescription = new GridBagConstraints();
				gbc_lblDescription.gridwidth = 2;
				gbc_lblDescription.insets = new Insets(0, 0, 5, 5);
				gbc_lblDescription.anchor = GridBagConstraints.WEST;
				gbc_lblDescription.gridx = 0;
				gbc_lblDescription.gridy = 1;
				contentPanel.add(lblDescription, gbc_lblDescription);
			}
			{
				descriptionTextArea = new JTextArea();
				descriptionTextArea.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));

				GridBagConstraints gbc_descriptionScrollPane = new GridBagConstraints();
				gbc_descriptionScrollPane.insets = new Insets(0, 0, 5, 5);
				// The description spans all three columns and fills both ways, so it grows when
				// the dialog is resized.
				gbc_descriptionScrollPane.gridwidth = 3;
				gbc_descriptionScrollPane.fill = GridBagConstraints.BOTH;
				gbc_descriptionScrollPane.gridx = 0;
				gbc_descriptionScrollPane.gridy = 2;
				contentPanel.add(descriptionTextArea, gbc_descriptionScrollPane);
			}
			{
				JLabel lblSaveTo = new JLabel("Save to");
				
				GridBagConstraints gbc_lblSaveTo = new GridBagConstraints();
				gbc_lblSaveTo.anchor = GridBagConstraints.EAST;
				gbc_lblSaveTo.insets = new Insets(0, 0, 0, 5);
				gbc_lblSaveTo.gridx = 0;
				gbc_lblSaveTo.gridy = 3;
				contentPanel.add(lblSaveTo, gbc_lblSaveTo);
			}
			{
				parentFolderTextField = new JTextField();
				// Not editable, so the folder changes only through Browse or preferences, which
				// keeps the text and baseDirectory in step.
				parentFolderTextField.setEditable(false);
				GridBagConstraints gbc_parentFolderTextField = new GridBagConstraints();
				gbc_parentFolderTextField.insets = new Insets(0, 0, 0, 5);
				gbc_parentFolderTextField.fill = GridBagConstraints.HORIZONTAL;
				gbc_parentFolderTextField.gridx = 1;
				gbc_parentFolderTextField.gridy = 3;
				contentPanel.add(parentFolderTextField, gbc_parentFolderTextField);
				parentFolderTextField.setColumns(10);
			}
			{
				JButton browseButton = new JButton("Browse ...");
				browseButton.setActionCommand(browseCommand);
				browseButton.addActionListener(this);
				
				GridBagConstraints gbc_browseButton = new GridBagConstraints();
				gbc_browseButton.gridx = 2;
				gbc_browseButton.gridy = 3;
				contentPanel.add(browseButton, gbc_browseButton);
			}			
		}
		{
			JPanel buttonPane = new JPanel();
			((FlowLayout) buttonPane.getLayout())
					.setAlignment(FlowLayout.RIGHT);
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton cancelButton = new JButton("Cancel");
				buttonPane.add(cancelButton);

			    KeyStroke cancelKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			    
			    ActionListener cancelListener = new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						// dispose is overridden, so cancelling also saves the current folder to
						// preferences.
						NewBatchProjectDialog.this.dispose();
					}
				};
				
				cancelButton.addActionListener(cancelListener);
				
				// The button text and action command are both the command name; the outside
				// listener must handle creation and closing.
				JButton okButton = new JButton(ClusterFinderCommand.CREATE_NEW_BATCH_ANALYSIS_PROJECT_COMMAND.getName());
				okButton.setActionCommand(ClusterFinderCommand.CREATE_NEW_BATCH_ANALYSIS_PROJECT_COMMAND.getName());
				
				okButton.addActionListener(listener);
				buttonPane.add(okButton);

				// Valid only after okButton is added to a pane inside the dialog; before that no
				// root pane is found.
				JRootPane rootPane = SwingUtilities.getRootPane(okButton);
				// Escape anywhere in the window runs the same listener as Cancel.
				rootPane.registerKeyboardAction(cancelListener, cancelKeyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
				// Enter triggers OK through the default button.
				rootPane.setDefaultButton(okButton);				
			}
		}
		
		// Fills baseDirectory and the folder field before pack sizes the dialog.
		loadPreferences();
		
		pack();
    }

    @Override
    public void dispose() 
    {
    	// Saving before super.dispose covers every way out: Cancel, Escape and the window close
    	// button, since the close operation is DISPOSE_ON_CLOSE.
    	savePreferences();
    	super.dispose();
    }
    
	@Override
	public void actionPerformed(ActionEvent e)
    {
    	if (e.getActionCommand().equals(browseCommand))
    	{
    		chooseBaseDirectory();
    	}    	
	}	

	private void chooseBaseDirectory()
	{
		DirectoryChooser fileChooser = new DirectoryChooser();
		
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Select the directory to store new batch project");
		
		// The chooser opens at the remembered folder.
		fileChooser.setCurrentDirectory(baseDirectory);
		
		int status = fileChooser.showOpenDialog(this);

		if (status == JFileChooser.APPROVE_OPTION)
		{
			baseDirectory = fileChooser.getSelectedFile();
			parentFolderTextField.setText(baseDirectory.getAbsolutePath());
			
			// Saved at once, so the choice is kept even before the dialog closes.
			savePreferences();
		}
	}

	public File getProjectDirectory() 
	{
		return baseDirectory;
	}

	public String getProjectName() 
	{
		// Trimmed, so a name of only spaces counts as empty in validation.
		return projectNameTextField.getText().trim();
	}

	public String getProjectDescription()
	{
		return descriptionTextArea.getText().trim();
	}
	
	/**
	 * Returns every problem found; an empty collection means the input is valid. Example: name
	 * "run1" with existing folder "/data" holding "/data/run1" gives one error. An empty name with
	 * a null folder gives two, and the third check is skipped.
	 */
	public Collection<String> getValidationErrors() 
	{
		Collection<String> errors = new ArrayList<String>();
		
		if (getProjectName().isEmpty())
			errors.add("Project name cannot be empty.");

		if (baseDirectory == null || !baseDirectory.exists())
			errors.add("Invalid project directory.");
		
		// The guards keep the third check from repeating the first two errors and from calling
		// getAbsolutePath on a null folder.
		if (!getProjectName().isEmpty() && baseDirectory != null &&
				Paths.get(baseDirectory.getAbsolutePath(), getProjectName()).toFile().exists())
			errors.add("Project \"" + getProjectName() + "\" already exists\n" +
					"in the directory \"" + baseDirectory.getAbsolutePath() + "\"");
		
		return errors;
	}

	@Override
	public void setPreferences(Preferences preferences) 
	{
		this.preferences = preferences;
		
		// Uses the stored path, falling back to the configured default project directory. The
		// result must be non-null, since the next line reads its path.
		baseDirectory = PreferenceUtils.resolvePreferredFile(this.preferences, baseDirectoryKey, 
				ClusterFinderConfiguration.getDefaultProjectDirectory());
		
		parentFolderTextField.setText(baseDirectory.getAbsolutePath());
	}	
	
	@Override
	public void loadPreferences() 
	{
		// The node is fetched again each time rather than reusing the field.
		this.preferences = Preferences.userRoot().node(preferencesNodeName);
		
		setPreferences(preferences);
	}

	@Override
	public void savePreferences() 
	{
		this.preferences = Preferences.userRoot().node(preferencesNodeName);
		
		// Nothing is stored while no folder has been chosen.
		if (baseDirectory != null)
			preferences.put(baseDirectoryKey, baseDirectory.getAbsolutePath());
	}
}
