/*
 * Declares an empty package-private marker interface that has no members.
 */
package com.solleren.clusterfinder.gui.helpers.table;

interface AlignmentMarker {
}
