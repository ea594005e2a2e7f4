/*
 * Declares what a fragment exposes: name and short name, unique id, charge, polarity, monoisotopic
 * and exact masses, a selection flag, an optional Integer colour and its isotope pattern as
 * DataPoint values.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.enums.Polarity;

public interface Fragment {

    public void setName(String fragmentName);
    public String getName();
    public String getShortName();
    public String getUniqueId();
    public void setUniqueId(String uniqueId);
    public void setCharge(int charge);
    public int getCharge();
    public Polarity getPolarity();
    public double getExactMonoisotopicMass();
    public double[] getExactMassList(double rsd);


    public boolean isSelected();
    public void setSelected(boolean isSelected);

    /**
     * returns list of isotope profile in form (m/z, intensity)
     */
    DataPoint[] getIsotopePattern();

    public void setColor(Integer color);

    public Integer getColor();
}
