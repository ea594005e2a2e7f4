/*
 * Table that lists a feature's annotations, one per row, through an AnnotationTableModel.
 * setFeature replaces the rows with the given feature's annotations and then refits the column
 * widths.
 */
package com.solleren.clusterfinder.gui.mslib.annotation;

import com.solleren.clusterfinder.data.AnnotatedFeature;
import com.solleren.clusterfinder.gui.table2.BaseTable;
import com.solleren.clusterfinder.gui.renderer.RowHeightAdjustingRenderer;
import com.solleren.clusterfinder.gui.table2.ColumnAdjuster;

public class AnnotationTable extends BaseTable {
	private static final long serialVersionUID = -7205271819061712691L;
	private AnnotationTableModel model;	
	private RowHeightAdjustingRenderer annotationRenderer;
	private AnnotatedFeature currentFeature;

	public AnnotationTable() {
		model = new AnnotationTableModel();
		setModel(model);
		setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);
		annotationRenderer = new RowHeightAdjustingRenderer();
		// The column is found by its header name through the model, so the renderer reaches the
		// annotation column wherever it sits in the column array.
		getColumnModel().getColumn(model.getColumnIndex(AnnotationTableModel.ANNOTATION_COLUMN)).setCellRenderer(annotationRenderer);	
		currentFeature = null;
		// tca is not declared here, so it comes from BaseTable; it is set up in the constructor
		// and used again after each reload.
		tca = new ColumnAdjuster(this);
		tca.adjustColumns();
	}

	public AnnotatedFeature getFeature() {
		return currentFeature;
	}
	
	public void setFeature(AnnotatedFeature feature) {
		this.currentFeature = feature;		
		model.loadAnnotations(feature);
		// Column widths are refitted after every reload, because the content has changed.
		tca.adjustColumns();
	}
}
