/*
 * Builds the HTML tooltip for one bubble by looking up the bin behind a series and item index in
 * IroaBinBubbleDataset and listing its name, monoisotopic M/Z, retention time, median area,
 * quality score and peak count, with numbers formatted by the shared configuration.
 */
package com.solleren.clusterfinder.gui.bubblechart;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.gui.chartdata.IroaBinBubbleDataset;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

public class BinTooltipGenerator implements XYToolTipGenerator {
    @Override
    public String generateToolTip(XYDataset dataset,
                                  int seriesIndex, int item) {

        // Any other dataset type gets an empty string instead of a failed cast.
        if (!(dataset instanceof IroaBinBubbleDataset)) {
            return "";
        }

        IroaBinBubbleDataset bubbleDataset = (IroaBinBubbleDataset) dataset;

        IROAFeatureBin bin = bubbleDataset.getBinAt(seriesIndex, item);

        StringBuffer tip = new StringBuffer();
        // The leading HTML tag makes Swing render the bold tags and line breaks.
        tip.append("<HTML><B>" + bin.getName() + "</B><BR>");
        tip.append("Monoisotopic M/Z: <B>" + ClusterFinderConfiguration.getMzFormat().format(bin.getMonoisotopicMz()) + "</B><BR>");
        tip.append("RT: <B>" + ClusterFinderConfiguration.getRtFormat().format(bin.getRetentionTime()) + "</B><BR>");
        tip.append("Median area: <B>" + ClusterFinderConfiguration.getIntensityFormat().format(bin.getMedianArea()) + "</B><BR>");
        tip.append("Quality score: <B>" + bin.getQualityScore() + "</B><BR>");
        tip.append("Number of peaks: <B>" + bin.getFeatures().size() + "</B>");

        return tip.toString();
    }
}
