/*
 * Shows the text annotations of one feature in a dockable panel and lets the user create, edit and
 * delete them. setFeature loads a feature into the table and retitles the border, while the
 * dock-menu buttons send their commands to actionPerformed, which opens the shared
 * AnnotationEditor or deletes the selected row. Saving acts on whichever annotation the editor
 * holds: blank text removes it, one already on the feature is updated, and a new one is inserted
 * under the feature's unique id. Database writes happen only for LibraryMsFeature instances, and
 * after each change setFeature reloads the table from the feature's current list.
 */
package com.solleren.clusterfinder.gui.mslib.annotation;

import static com.solleren.clusterfinder.main.ClusterFinderCommand.CREATE_NEW_FEATURE_ANNOTATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.DELETE_FEATURE_ANNOTATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.EDIT_FEATURE_ANNOTATION_COMMAND;
import static com.solleren.clusterfinder.main.ClusterFinderCommand.SAVE_FEATURE_ANNOTATION_COMMAND;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleMenuAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;

import com.solleren.clusterfinder.database.LibraryDao;
import com.solleren.clusterfinder.data.AnnotatedFeature;
import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

public class AnnotationPanel extends DefaultSingleCDockable implements ActionListener {

	private AnnotationToolbar toolbar;
	private JScrollPane scrollPane;
	private TitledBorder border;
	private AnnotationTable table;
	/**
	 * Feature whose annotations are shown; it is the target of every save and delete, and stays
	 * null until setFeature is called.
	 */
	private AnnotatedFeature currentFeature;
	private AnnotationEditor editDialog;
    
    private static final Icon annotationIcon = SwingComponents.loadSizedIcon("annotations",16);
    private static final Icon actionsIcon = SwingComponents.loadSizedIcon("actions", 16);
    private DefaultDockActionSource actionSource;
    private static final Icon newIcon = SwingComponents.loadSizedIcon("newFeatureSubset", 24);
	private static final Icon editIcon = SwingComponents.loadSizedIcon("editCollection", 24);
	private static final Icon deleteIcon = SwingComponents.loadSizedIcon("deleteCollection", 24);
    
	SimpleButtonAction createButton;
	SimpleButtonAction editButton;
	SimpleButtonAction deleteButton;

	public AnnotationPanel(String title) {
		// The dockable can be minimized, maximized and stacked, and the next line stops the user
		// from closing it.
		super(title, annotationIcon, title, null, Permissions.MIN_MAX_STACK);
		setCloseable(false);
		
		setLayout(new BorderLayout(0, 0));
		toolbar = new AnnotationToolbar(this);
		add(toolbar, BorderLayout.NORTH);
		
		scrollPane = new JScrollPane();		
		table = new AnnotationTable();
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				// A double click opens the editor only when a row is selected; single clicks only
				// change the selection.
				if(event.getClickCount() == 2) { // double clicking on the table
					if(table.getSelectedRow() >= 0)							
						editAnnotation();
				}
			}
		});
		scrollPane.add(table);		
		scrollPane.setViewportView(table);		
		scrollPane.setPreferredSize(table.getPreferredScrollableViewportSize());
		border = BorderFactory.createTitledBorder("Annotations");
		scrollPane.setBorder(border);
		add(scrollPane, BorderLayout.CENTER);
		
		editDialog = new AnnotationEditor(this);
		
		initActions();
	}
	
	private void initActions() {
		// The outer source, placed at the left of the dockable, holds one "Commands" menu, and
		// actionSource is that menu's content, where the three buttons are added below.
		DefaultDockActionSource source = new DefaultDockActionSource( new LocationHint( LocationHint.DOCKABLE, LocationHint.LEFT ) );
		actionSource = new DefaultDockActionSource();
		SimpleMenuAction action = new SimpleMenuAction(actionSource);
		action.setIcon(actionsIcon);
		action.setText("Commands");
		source.add(action);
		intern().setActionOffers(source);

		// Each button is built from its command's name with this panel as listener, so
		// actionPerformed can recognise it by comparing the event's action command with the same
		// names.
		createButton = SwingComponents.createButtonAction(CREATE_NEW_FEATURE_ANNOTATION_COMMAND.getName(), CREATE_NEW_FEATURE_ANNOTATION_COMMAND.getName(),
				newIcon, this);
		actionSource.add(createButton);
		editButton = SwingComponents.createButtonAction(EDIT_FEATURE_ANNOTATION_COMMAND.getName(), EDIT_FEATURE_ANNOTATION_COMMAND.getName(),
				editIcon, this);
		actionSource.add(editButton);
		deleteButton = SwingComponents.createButtonAction(DELETE_FEATURE_ANNOTATION_COMMAND.getName(), DELETE_FEATURE_ANNOTATION_COMMAND.getName(),
				deleteIcon, this);
		actionSource.add(deleteButton);
	}

	public void setToolbarEnabled(boolean b) {
		setEnabledRecursive(toolbar, b);
	}
	
	/**
	 * Walks the component tree depth first, so nested toolbar children are switched too, not just
	 * the toolbar's direct children.
	 */
	public void setEnabledRecursive(Container c, boolean b) {
		for(Component d : c.getComponents()) {
			d.setEnabled(b);
			if (d instanceof Container) {
				setEnabledRecursive((Container)d, b);
			}
		}
	}

	public void clearTable() {
		table.clearTable();				
	}

	public FeatureTextAnnotation getSelectedAnnotation() {
		FeatureTextAnnotation annotation = null;
		if(table.getSelectedRow() > -1) {
			// Column 0 is the model's only column and holds the FeatureTextAnnotation object
			// itself, so the cell value can be cast back.
			annotation = (FeatureTextAnnotation) table.getValueAt(table.getSelectedRow(), 0);
		}
		return annotation;
	}

	public void setFeature(AnnotatedFeature msFeature) {
		this.currentFeature = msFeature;
		table.setFeature(msFeature);
		String featureName = null;
		if(msFeature instanceof LibraryMsFeature) {
			featureName = ((LibraryMsFeature) msFeature).getName();			
		}
		// Only a LibraryMsFeature has a name here; a feature named "X" gives "Annotations: X", and
		// a null or blank name keeps the plain title.
		border.setTitle((featureName==null||featureName.isBlank()) ? "Annotations" : "Annotations: "+featureName);
		// The border title changed in place, so the scroll pane is revalidated and repainted to
		// show it.
		scrollPane.revalidate();
		scrollPane.repaint();
		
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		final String actionCommand = event.getActionCommand();
		// The checks are independent rather than else-if, so each incoming command is compared
		// with all four names.
		if(actionCommand.equals(SAVE_FEATURE_ANNOTATION_COMMAND.getName())) {
			saveAnnotation();
		} 
		if(actionCommand.equals(CREATE_NEW_FEATURE_ANNOTATION_COMMAND.getName())) {
			createAnnotation();
		} 
		if(actionCommand.equals(EDIT_FEATURE_ANNOTATION_COMMAND.getName())) {
			editAnnotation();
		} 
		if(actionCommand.equals(DELETE_FEATURE_ANNOTATION_COMMAND.getName())) {
			deleteAnnotation();
		} 
	}

	private void createAnnotation() {
		// A fresh annotation starts with empty text; if it is saved still blank, saveAnnotation
		// finds it absent from the feature and stores nothing.
		FeatureTextAnnotation annotation = new FeatureTextAnnotation("");
		editDialog.setAnnotation(annotation);
		editDialog.clear();		
		editDialog.setLocationRelativeTo(getContentPane());
		editDialog.setVisible(true);
		
	}

	private void editAnnotation() {
		FeatureTextAnnotation annotation = getSelectedAnnotation();
		if (annotation != null) {
			editDialog.setAnnotation(annotation);
			editDialog.setVisible(true);
		}
	}

	private void deleteAnnotation() {
		FeatureTextAnnotation annotation = getSelectedAnnotation();
		if (annotation != null) {					
			// A return value of 0 from the confirm dialog is taken as the user agreeing.
			if(MessageDialogs.showConfirmDialog("Delete selected annotation?\n(NO UNDO!)", getContentPane()) == 0) {
				// The annotation leaves the in-memory feature first; if the database delete then
				// throws, the error is only printed and the removal is kept.
				currentFeature.removeAnnotation(annotation);
				try {
					LibraryDao.deleteAnnotation(annotation);
				} catch (Exception e) {
					e.printStackTrace();				
				}
				setFeature(currentFeature);
			}
		}
	}
	
	private void saveAnnotation() {
		FeatureTextAnnotation annotation = editDialog.getAnnotation();
		// The text is trimmed, so whitespace-only text also counts as empty.
		if(annotation.getText().trim().isEmpty()) { // annotations with empty text are deleted
			if(currentFeature instanceof LibraryMsFeature && currentFeature.getAnnotations().contains(annotation)) {
				currentFeature.removeAnnotation(annotation);
				try {
					LibraryDao.deleteAnnotation(annotation);
				} catch (Exception e) {
					e.printStackTrace();				
				}
				setFeature(currentFeature);
			}
			editDialog.setVisible(false);
			return;
		}

		// Features other than LibraryMsFeature are never written to the database; for them the
		// table is only reloaded and the dialog closed.
		if(currentFeature instanceof LibraryMsFeature) {
			if (currentFeature.getAnnotations().contains(annotation)) {
				try {
					LibraryDao.updateAnnotation(annotation);
				} catch (Exception e) {
					e.printStackTrace();				
					MessageDialogs.showError("The annotation could not be saved:\n" + e.getMessage(), getContentPane());
					// Returning here skips hiding the editor, so it stays open with the user's
					// text after a failed save.
					return;
				}
			} else {
				try {
					// The insert runs before addAnnotation, so the feature gains the annotation
					// only if the database accepted it.
					LibraryDao.insertAnnotation(annotation, currentFeature.getUniqueId());
					currentFeature.addAnnotation(annotation);
				} catch (Exception e) {
					e.printStackTrace();				
					MessageDialogs.showError("The annotation could not be saved:\n" + e.getMessage(), getContentPane());
					return;
				}
			}
		}
		setFeature(currentFeature);
		editDialog.setVisible(false);
	}

	/**
	 * Reads the feature from the table, which setFeature keeps equal to currentFeature.
	 */
	public AnnotatedFeature getFeature() {
		return table.getFeature();
	}

}
