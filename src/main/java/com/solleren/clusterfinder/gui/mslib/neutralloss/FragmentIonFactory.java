package com.solleren.clusterfinder.gui.mslib.neutralloss;

public class FragmentIonFactory {
}
