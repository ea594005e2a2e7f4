/*
 * Interface for an acquisition method's name, description, polarity, MS level and preferences file
 * string, plus a method id that can be read but has no setter.
 */
package com.solleren.clusterfinder.data.legacy;

import com.solleren.clusterfinder.data.enums.Polarity;

public interface AcquisitionMethod {

    void setMethodName(String methodName);

    void setMethodDescription(String methodDescription);

    void setMethodPolarity(Polarity methodPolarity);

    void setMsLevel(int msLevel);

    String getMethodName();

    String getMethodDescription();

    Polarity getMethodPolarity();

    int getMsLevel();

    String getMethodId();

    void setMethodPreferencesFile(String methodPreferencesFile);

    String getMethodPreferencesFile();
}
