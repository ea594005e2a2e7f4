/*
 * Carries a DatabaseEvent value with the standard event source, so database listeners can tell
 * which kind of change happened.
 */
package com.solleren.clusterfinder.gui.events;

import com.solleren.clusterfinder.data.enums.DatabaseEvent;

import java.util.EventObject;

public class DatabaseChangeEvent extends EventObject {
    private static final long serialVersionUID = 4979778799854699906L;

    private DatabaseEvent dbEvent;

    public DatabaseChangeEvent(Object source, DatabaseEvent dbEvent) {
        super(source);
        this.dbEvent = dbEvent;
    }

    public DatabaseEvent getDatabaseEvent() {
        return dbEvent;
    }
}
