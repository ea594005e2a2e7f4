/*
 * Holds the descriptive data of one mass spectrometer. The id is the only field with a setter; the
 * other fields are fixed at construction. Instruments sort by id through compareTo and display as
 * their instrument name.
 */
package com.solleren.clusterfinder.data;

import java.io.Serializable;

/**
 * A mass spectrometer (INSTRUMENT row) with its manufacturer.
 */
public class Instrument implements Serializable, Comparable<Instrument> {

    private static final long serialVersionUID = -1757367937470318513L;

    /**
     * compareTo reads this on both instruments, so each must have an id before instruments are
     * sorted or put in a sorted collection.
     */
    private String instrumentId;
    private String instrumentName;
    private String description;
    private Manufacturer manufacturer;
    private String model;
    private String serialNumber;

    public Instrument(String instrumentId, String instrumentName, String description,
            Manufacturer manufacturer, String model, String serialNumber) {
        this.instrumentId = instrumentId;
        this.instrumentName = instrumentName;
        this.description = description;
        this.manufacturer = manufacturer;
        this.model = model;
        this.serialNumber = serialNumber;
    }

    public String getInstrumentId() {
        return instrumentId;
    }

    /**
     * New instruments get their id when they are saved.
     */
    public void setInstrumentId(String instrumentId) {
        this.instrumentId = instrumentId;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public String getDescription() {
        return description;
    }

    public Manufacturer getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Instruments are keyed by id in the caches.
     */
    @Override
    public int compareTo(Instrument other) {
        // Plain String ordering, so the id "I10" sorts before "I9". The name, model and serial
        // number play no part in the order.
        return instrumentId.compareTo(other.getInstrumentId());
    }

    @Override
    public String toString() {
        return instrumentName;
    }
}
