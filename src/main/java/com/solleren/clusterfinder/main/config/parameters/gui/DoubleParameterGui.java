/*
 * Edits a bounded double parameter in a formatted text field and marks the row with an icon while
 * the user types. A document listener reparses the text on every change. Unparseable or
 * out-of-range input shows the error icon, and a valid value that differs from oldValue shows the
 * save icon and fires a parameter event. A value equal to oldValue clears the icon.
 * validateAndApplyChanges repeats the range check, then either stores the value and resets the
 * baseline or returns a message quoting the allowed bounds in the parameter's number format.
 */
package com.solleren.clusterfinder.main.config.parameters.gui;

import com.solleren.clusterfinder.main.config.parameters.DoubleParameter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DoubleParameterGui extends CommonParameterGui {
	private static final long serialVersionUID = 4228842155595338105L;

	private JFormattedTextField dataField;
	private NumberFormat format;

	/**
	 * Create the panel.
	 */
	public DoubleParameterGui(DoubleParameter par) {
		super(par);
		setBorder(new EmptyBorder(5, 5, 5, 5));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);

		JLabel lblName = new JLabel(par.getName());
		lblName.setToolTipText(par.getDescription());
		GridBagConstraints gbc_lblName = new GridBagConstraints();
		gbc_lblName.insets = new Insets(0, 0, 0, 5);
		gbc_lblName.anchor = GridBagConstraints.EAST;
		gbc_lblName.gridx = 0;
		gbc_lblName.gridy = 0;
		add(lblName, gbc_lblName);

		format = par.getFormat();
		// The parameter's NumberFormat serves as the field's formatter and also prints min and max
		// in the range error message.
		dataField = new JFormattedTextField(format);
		dataField.setColumns(10);
		// The initial text is set before the document listener is attached, so loading the stored
		// value fires no event.
		dataField.setText(Double.toString(par.getDoubleValue()));
		dataField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateGui();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateGui();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateGui();
			}

			public void updateGui() {
				String text = dataField.getText().trim();
				// An empty field leaves the icon as it was, so clearing the text before typing a
				// new number keeps the previous indicator.
				if (text.isEmpty()) {
					return;
				}
				// A leading dot gets a zero in front, so ".5" becomes "0.5". getValue,
				// getStringValue and validateAndApplyChanges make the same adjustment, so all four
				// read the text alike.
				if (text.startsWith(".")) {
					text = text.replace(".", "0.");
				}
				// Non-numeric text such as "abc" or "-" is flagged as an error.
				double value;
				try {
					value = Double.parseDouble(text);
				} catch (NumberFormatException ex) {
					changeLabel.setIcon(errorIcon);
					return;
				}
				if (!par.isValid(value)) {
					changeLabel.setIcon(errorIcon);
				} else {
					// oldValue holds the applied number and is unboxed for the comparison. For
					// example, with a saved 1.0, typing 1.50 shows the save icon, while 1.00
					// clears it because it parses to the same number.
					if (value != (double) oldValue) {
						changeLabel.setIcon(saveIcon);
						parameter.fireParameterEvent();
					} else {
						changeLabel.setIcon(null);
					}
				}
			}
		});
		GridBagConstraints gbc_dataField = new GridBagConstraints();
		gbc_dataField.insets = new Insets(0, 0, 0, 5);
		gbc_dataField.gridx = 1;
		gbc_dataField.gridy = 0;
		add(dataField, gbc_dataField);

		changeLabel = new JLabel("");
		GridBagConstraints gbc_changeLabel = new GridBagConstraints();
		gbc_changeLabel.gridx = 2;
		gbc_changeLabel.gridy = 0;
		add(changeLabel, gbc_changeLabel);
	}

	@Override
	public Object getValue() {
		String text = dataField.getText().trim();
		if (text.startsWith(".")) {
			text = text.replace(".", "0.");
		}
		return Double.parseDouble(text);
	}

	@Override
	public String getStringValue() {
		String text = dataField.getText().trim();
		if (text.startsWith(".")) {
			text = text.replace(".", "0.");
		}
		return text;
	}

	@Override
	public void setValue(Object obj) {
		// Values outside the parameter's range are ignored. A valid value written into the field
		// passes through the document listener like typed input.
		if(((DoubleParameter)parameter).isValid((double) obj)) {
			dataField.setText(Double.toString((double)obj));
		}
	}

	@Override
	public String validateAndApplyChanges() {
		String text = dataField.getText().trim();
		if (text.startsWith(".")) {
			text = text.replace(".", "0.");
		}
		double value = Double.parseDouble(text);
		// Example: with bounds 0 and 10, the text "12" fails this check, shows the error icon and
		// returns a message naming the parameter and the formatted min and max. A null return
		// means the value was stored and the icon cleared.
		if (((DoubleParameter)parameter).isValid(value)) {
			parameter.setValue(value);
			newValue = value;
			oldValue = value;
			changeLabel.setIcon(null);
			return null;
		} else {
			changeLabel.setIcon(errorIcon);
			String minValue = format.format(((DoubleParameter)parameter).getMin());
			String maxValue = format.format(((DoubleParameter)parameter).getMax());
			return "Parameter " + parameter.getName() + " outside allowed range (" + minValue + " ~ "
					+ maxValue + ")";
		}
	}
}
