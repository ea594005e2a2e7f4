/*
 * Checks ChromatogramPanel.createIroaDataset, which turns IROA features into an XYSeriesCollection
 * with a C12 and a C13 series for each feature, in feature order. A point has the retention time
 * as x and, as y, the summed intensity of that feature's points from one scan.
 */
package com.solleren.clusterfinder.gui.plot.chromatogram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.Range;

import java.util.List;

import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.Test;

class ChromatogramPanelTest {

	@Test
	void iroaFeaturesGiveAC12AndAC13TraceOfAreaPerRetentionTime() {
		ClusterFinderConfiguration.initialize();
		DataFile file = new DataFile("sample1.mzML", new AssayMethod("M1", "Method 1"));
		IROAFeature first = new IROAFeature(file, new Range(1.0, 1.2));
		// The third MsPoint argument is the scan; the 100.0 and 101.0 points share scan 1 at RT
		// 1.0 and sum to 10 + 5 = 15.
		first.addC12MsPoint(new MsPoint(100.0, 10.0, 1), 1.0);
		first.addC12MsPoint(new MsPoint(101.0, 5.0, 1), 1.0);
		first.addC12MsPoint(new MsPoint(100.0, 20.0, 2), 1.1);
		first.addC13MsPoint(new MsPoint(110.0, 7.0, 1), 1.0);
		IROAFeature second = new IROAFeature(file, new Range(2.0, 2.2));
		second.addC13MsPoint(new MsPoint(210.0, 3.0, 5), 2.1);

		XYSeriesCollection dataset = ChromatogramPanel.createIroaDataset(List.of(first, second));

		// Two features times two isotopes gives four series: C12 then C13 for the first feature,
		// then the same for the second.
		assertEquals(4, dataset.getSeriesCount());
		String c12Key = (String) dataset.getSeriesKey(0);
		// The key contains the data file name in square brackets and ends with the isotope label.
		assertTrue(c12Key.contains("[sample1.mzML]") && c12Key.endsWith(" C12"), c12Key);
		assertTrue(((String) dataset.getSeriesKey(1)).endsWith(" C13"));
		// scan 1 sums both C12 points at RT 1.0; scan 2 is at RT 1.1
		assertEquals(2, dataset.getItemCount(0));
		assertEquals(1.0, dataset.getXValue(0, 0));
		assertEquals(15.0, dataset.getYValue(0, 0));
		assertEquals(1.1, dataset.getXValue(0, 1));
		assertEquals(20.0, dataset.getYValue(0, 1));
		assertEquals(1, dataset.getItemCount(1));
		assertEquals(7.0, dataset.getYValue(1, 0));
		// the second feature has no C12 points and one C13 point
		assertEquals(0, dataset.getItemCount(2));
		assertEquals(2.1, dataset.getXValue(3, 0));
		assertEquals(3.0, dataset.getYValue(3, 0));
	}
}
