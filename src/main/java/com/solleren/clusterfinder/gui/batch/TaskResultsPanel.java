package com.solleren.clusterfinder.gui.batch;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;

import com.solleren.clusterfinder.gui.dialogs.SwingComponents;
import com.solleren.clusterfinder.gui.main.MainWindow;
import com.solleren.clusterfinder.main.ClusterFinderCommand;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskListener;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.task.TaskStatusEvent;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Dockable list of the tasks the task controller has run or is running, with their state,
 * progress and error; finished tasks stay listed. Its popup menu sends the cancel commands to the
 * listener, which reads the selected tasks back with getSelectedTasks.
 */
public class TaskResultsPanel extends DefaultSingleCDockable implements TaskListener {

	private static final Icon resultsIcon = SwingComponents.loadSizedIcon("table", 16);

	private TaskTableModel model;
	private JTable table;

	public TaskResultsPanel(ActionListener listener) {
		super("BatchProcessingResults", resultsIcon, "Processing results", null, DefaultCDockable.Permissions.MIN_MAX_STACK);
		setCloseable(false);
		setLayout(new BorderLayout(0, 0));

		model = new TaskTableModel();
		table = new JTable(model);
		// With sorting on, view rows differ from model rows. Selections must be converted, as
		// getSelectedTasks does.
		table.setAutoCreateRowSorter(true);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getColumnModel().getColumn(0).setPreferredWidth(400);
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPopupMenu popupMenu = new JPopupMenu();
		SwingComponents.createMenuItemWithCommand(popupMenu, ClusterFinderCommand.CANCEL_SELECTED_TASK_COMMAND.getName(),
				listener, ClusterFinderCommand.CANCEL_SELECTED_TASK_COMMAND.getName());
		SwingComponents.createMenuItemWithCommand(popupMenu, ClusterFinderCommand.CANCEL_ALL_TASKS_COMMAND.getName(),
				listener, ClusterFinderCommand.CANCEL_ALL_TASKS_COMMAND.getName());
		table.setComponentPopupMenu(popupMenu);

		// The controller tells its listeners of every state change of every task it runs.
		if (MainWindow.getTaskController() != null)
			MainWindow.getTaskController().addListener(this);
	}

	/**
	 * The tasks of the selected rows; empty when nothing is selected.
	 */
	public Collection<Task> getSelectedTasks() {
		Collection<Task> selected = new ArrayList<>();
		for (int row : table.getSelectedRows())
			selected.add(model.getTask(table.convertRowIndexToModel(row)));
		return selected;
	}

	@Override
	public void statusChanged(TaskStatusEvent event) {
		Task task = event.getTask();
		// Events come from the worker threads; the rows change on the event thread only.
		SwingUtilities.invokeLater(() -> model.updateTask(task));
	}

	/**
	 * One row per task in the order the tasks were first seen.
	 */
	private static class TaskTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		private static final String[] COLUMNS = { "Task", "Status", "Progress, %", "Error" };
		/**
		 * CLASSES must match COLUMNS and the cases of getValueAt one for one. Integer and
		 * TaskState let the sorter compare by value rather than by text.
		 */
		private static final Class<?>[] CLASSES = { String.class, TaskState.class, Integer.class, String.class };

		private final List<Task> tasks = new ArrayList<>();

		Task getTask(int row) {
			return tasks.get(row);
		}

		void updateTask(Task task) {
			// Rows are matched with Task.equals. Rows are never removed, so the list grows with
			// every task seen.
			int row = tasks.indexOf(task);
			if (row < 0) {
				tasks.add(task);
				fireTableRowsInserted(tasks.size() - 1, tasks.size() - 1);
			} else {
				// Nothing is stored for the row. getValueAt reads the task's current state on each
				// repaint.
				fireTableRowsUpdated(row, row);
			}
		}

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
		public Class<?> getColumnClass(int column) {
			return CLASSES[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			Task task = tasks.get(row);
			switch (column) {
				case 0:
					return task.getTaskDescription();
				case 1:
					return task.getStatus();
				case 2:
					// Progress is taken as a fraction and rounded to a whole percent, e.g. 0.456
					// shows as 46.
					return (int) Math.round(task.getProgress() * 100);
				// The default branch serves column 3, the error message.
				default:
					return task.getErrorMessage();
			}
		}
	}
}
