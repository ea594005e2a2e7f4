package com.solleren.clusterfinder.data.enums;

public enum MassSpectraLibrary {

	;
}
