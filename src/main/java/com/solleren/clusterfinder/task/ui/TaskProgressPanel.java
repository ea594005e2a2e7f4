/*
 * Polls the controller's task queue on a half-second Swing timer and shows each task as one table
 * row with its description, status and a progress bar. The two buttons cancel either the task in
 * the selected row or every task through the controller. A refresh replaces the model's list only
 * when the queue's contents differ from it, and otherwise just repaints the existing rows so
 * progress moves.
 */
package com.solleren.clusterfinder.task.ui;

import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * Shows the controller's waiting and running tasks with their state and progress, redrawn twice a
 * second, and lets the user cancel the selected task or all of them.
 */
public class TaskProgressPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Task", "Status", "Progress" };

	private final TaskController controller;
	private final TaskTableModel model = new TaskTableModel();
	private final JTable table = new JTable(model);

	public TaskProgressPanel(TaskController controller) {
		super(new BorderLayout());
		this.controller = controller;

		JProgressBar bar = new JProgressBar(0, 100);
		bar.setStringPainted(true);
		// One shared progress bar paints every progress cell; the model's fraction is scaled to
		// percent, e.g. 0.426 becomes 43.
		table.getColumnModel().getColumn(2).setCellRenderer((t, value, selected, focus, row, column) -> {
			bar.setValue((int) Math.round((Double) value * 100));
			return bar;
		});
		table.getColumnModel().getColumn(0).setPreferredWidth(350);
		add(new JScrollPane(table), BorderLayout.CENTER);

		JButton cancelSelected = new JButton("Cancel selected task");
		cancelSelected.addActionListener(e -> {
			int row = table.getSelectedRow();
			// The selected row is -1 when nothing is selected, so the check skips cancelling then.
			if (row >= 0 && row < model.tasks.size())
				model.tasks.get(row).cancel();
		});
		JButton cancelAll = new JButton("Cancel all tasks");
		cancelAll.addActionListener(e -> controller.cancelAllTasks());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancelSelected);
		buttons.add(cancelAll);
		add(buttons, BorderLayout.SOUTH);

		// A Swing timer fires on the event dispatch thread, so these refreshes run directly rather
		// than being re-posted.
		new Timer(500, e -> refresh()).start();
	}

	/**
	 * Reads the queue again and redraws the rows.
	 */
	public void refresh() {
		// Model changes and table events belong on the event dispatch thread, so calls from other
		// threads are re-posted there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::refresh);
			return;
		}
		List<Task> tasks = controller.getTaskQueue().getTasks();
		// Lists compare element by element, so the same tasks in the same order only trigger a row
		// repaint.
		if (!tasks.equals(model.tasks)) {
			model.tasks = tasks;
			model.fireTableDataChanged();
		} else if (!tasks.isEmpty()) {
			// An empty list has no rows, and the range would otherwise end at -1.
			model.fireTableRowsUpdated(0, tasks.size() - 1);
		}
	}

	private static class TaskTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private List<Task> tasks = new ArrayList<>();

		@Override
		public int getRowCount() {
			return tasks.size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			Task task = tasks.get(row);
			return switch (column) {
			case 0 -> task.getTaskDescription();
			case 1 -> task.getStatus();
			// Column 2 supplies the fraction that the progress renderer casts to Double.
			default -> task.getProgressFraction();
			};
		}
	}
}
