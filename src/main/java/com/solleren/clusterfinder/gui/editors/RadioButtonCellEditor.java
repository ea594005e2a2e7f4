/*
 * Edits a Boolean cell with a radio button. The check box given to super is replaced by the
 * button, and a custom delegate copies the cell value into the button and reads the selection
 * back.
 */
package com.solleren.clusterfinder.gui.editors;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class RadioButtonCellEditor extends DefaultCellEditor {
	private static final long serialVersionUID = -5639973332738850529L;
	public JRadioButton btn = new JRadioButton();

    public RadioButtonCellEditor(JCheckBox checkBox) {
        super(checkBox);
        editorComponent = btn;
        delegate = new EditorDelegate() {
			private static final long serialVersionUID = 6460944123759509131L;

			@Override
            public void setValue(Object value) {
                boolean selected = false;
                if (value instanceof Boolean) {
                    selected = (Boolean) value;
                } else if (value instanceof String) {
                    // Only the exact string "true" selects the button. Any other text or type
                    // leaves it unselected.
                    selected = value.equals("true");
                }
                btn.setSelected(selected);
            }

            @Override
            public Object getCellEditorValue() {
                return Boolean.valueOf(btn.isSelected());
            }
        };
        // Clicking the button notifies the delegate, which ends editing with the new state.
        btn.addActionListener(delegate);
        btn.setRequestFocusEnabled(false);
    }
}
