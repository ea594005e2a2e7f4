/*
 * Table model with a single annotation column whose cells hold FeatureTextAnnotation objects.
 * loadAnnotations rebuilds every row from a feature, so callers reload it whenever that feature's
 * list changes.
 */
package com.solleren.clusterfinder.gui.mslib.annotation;

import com.solleren.clusterfinder.data.AnnotatedFeature;
import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.gui.table2.ColumnTableModel;
import com.solleren.clusterfinder.gui.table2.ColumnInfo;

public class AnnotationTableModel extends ColumnTableModel {
	private static final long serialVersionUID = 63624132728676065L;
	public static final String ANNOTATION_COLUMN = "Annotation";
	
	public AnnotationTableModel() {
		super();
		columnArray = new ColumnInfo[] {
			new ColumnInfo(ANNOTATION_COLUMN, FeatureTextAnnotation.class, false),
		};
	}

	public void loadAnnotations(AnnotatedFeature feature) {
		// Setting the row count to zero drops all existing rows, so a reload never duplicates
		// rows. A null feature throws on the next line.
		this.setRowCount(0); // clear all
		for(FeatureTextAnnotation annotation : feature.getAnnotations()) {
			// Rows keep the feature's iteration order, and each row stores the annotation itself
			// rather than its text.
			super.addRow(new Object[]{annotation});
		}
		
	}

}
