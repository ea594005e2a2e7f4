/*
 * Kind of message for TaskError's single-message constructor; ERROR only.
 */
package com.solleren.clusterfinder.gui.dialogs;

public enum MessageType {

	ERROR;
}
