package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsPoint;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Read-only diagnostic rendering for an isotopic pattern: lists the points
 * the feature stores around each member's named mass, the apex window
 * they were drawn from, and how the pattern's mass estimators compare.
 *
 * <p>PURE REPORTING: this class reads feature and bin state and returns text.
 */
public final class IsotopeDiagnostics {

  /** m/z distance (Da) within which points are listed around pattern[0]. */
  private static final double MZ_TOLERANCE = 0.15d;

  /** Maximum number of points listed per dump. */
  private static final int MAX_LISTED_POINTS = 40;

  private static final double PPM_FACTOR = 10000d;
  private static final NumberFormat FORMAT_4DP = new DecimalFormat("0.0000");
  private static final NumberFormat FORMAT_3DP = new DecimalFormat("0.000");
  private static final NumberFormat FORMAT_SCIENTIFIC = new DecimalFormat("0.00E0");

  private IsotopeDiagnostics() {
    throw new AssertionError("Utility class");
  }

  /**
   * Render the whole pattern of a bin: per member feature, the named mass and
   * the points near it, so a symptom can be traced back to the exact scan.
   */
  public static String describeBin(IROAFeatureBin bin) {
    // A null bin yields a fixed message instead of an exception, so callers can pass the current
    // selection unchecked.
    if (bin == null) {
      return "No bin selected.";
    }
    StringBuilder info = new StringBuilder();
    info.append("=== Isotopic pattern diagnostic ===\n");
    info.append("Bin            : ").append(bin.getName()).append('\n');
    info.append("Identifier     : ").append(bin.getBinIdentifier()).append('\n');
    info.append("Pattern class  : ").append(bin.getIroaPatternClass()).append('\n');
    info.append("Carbons        : ").append(bin.getNumberOfCarbons()).append('\n');
    info.append("Charge         : ").append(bin.getCharge()).append('\n');
    info.append("RT             : ").append(FORMAT_3DP.format(bin.getRetentionTime())).append('\n');
    info.append("Named from m/z : ").append(FORMAT_4DP.format(bin.getMonoisotopicMz()))
        .append("   <- getMonoisotopicMz(), this is what identification searches on\n");

    for (IROAFeature feature : bin.getFeatures()) {
      appendFeatureDiagnostic(info, feature, bin.getMonoisotopicMz());
    }
    return info.toString();
  }

  private static void appendFeatureDiagnostic(StringBuilder info, IROAFeature feature,
      double binMz) {
    // Features without a data file are still listed, headed by "?".
    info.append("\n--- ").append(feature.getDataFile() != null ? feature.getDataFile().getFileName() : "?")
        .append("  RT ").append(FORMAT_3DP.format(feature.getRt())).append(" ---\n");

    MsPoint basePeak = feature.getC12basePeak();
    info.append("Tree label m/z : ").append(basePeak != null ? FORMAT_4DP.format(basePeak.getMz()) : "none")
        .append(basePeak != null
            ? "  (scan " + basePeak.getScan() + ", intensity "
                + FORMAT_SCIENTIFIC.format(basePeak.getIntensity()) + ")"
            : "")
        .append("   <- getC12basePeak(), most intense stored C12 point\n");

    MsPoint[] pattern = feature.getIsotopicPattern();
    // Nothing below can run without pattern[0]; every later section measures distances from it.
    if (pattern == null || pattern.length == 0) {
      info.append("Isotopic pattern: none\n");
      return;
    }

    // Pattern members in stored order.
    info.append("Isotopic pattern (").append(pattern.length).append(" points): ");
    info.append(Arrays.stream(pattern)
        .map(p -> FORMAT_4DP.format(p.getMz()))
        .collect(Collectors.joining(", ")))
        .append('\n');

    MsPoint monoisotopic = pattern[0];
    info.append("Pattern[0]      : ").append(FORMAT_4DP.format(monoisotopic.getMz()))
        .append("  (scan ").append(monoisotopic.getScan())
        .append(", intensity ").append(FORMAT_SCIENTIFIC.format(monoisotopic.getIntensity()))
        .append(")\n");

    // The apex window: the only place the named mass may come from.
    appendApexWindow(info, feature, monoisotopic);

    // The whole feature again, not limited to the apex window.
    appendWholeFeaturePoints(info, feature, monoisotopic);

    // What was actually persisted as this member, for cross-checking.
    appendStoredC12Points(info, feature, binMz);
  }

  /**
   * Every point the apex window provides within search distance of the named
   * mass, marking the one that became pattern[0].
   */
  private static void appendApexWindow(StringBuilder info, IROAFeature feature,
      MsPoint monoisotopic) {
    MsPoint basePeak = feature.getC12basePeak();
    if (basePeak == null) {
      info.append("Apex window   : no C12 base peak\n");
      return;
    }
    // Membership is by scan number only; m/z closeness is filtered separately below.
    List<Integer> window = feature.getScanWithFlanks(basePeak.getScan());
    info.append("Apex window   : scans ").append(window)
        .append("  (C12 base peak scan ").append(basePeak.getScan())
        .append(") <- only these scans can supply the named mass\n");

    // Sorted by scan so the window reads in acquisition order.
    List<MsPoint> members = feature.getAllMsPoints().stream()
        .filter(p -> window.contains(p.getScan()))
        .filter(p -> Math.abs(p.getMz() - monoisotopic.getMz()) <= MZ_TOLERANCE)
        .sorted(Comparator.comparingInt(MsPoint::getScan))
        .collect(Collectors.toList());
    for (MsPoint point : members) {
      // Compared by reference, so only the very object stored as pattern[0] is marked; a point
      // with equal values is not.
      info.append("      scan ").append(point.getScan())
          .append("  m/z ").append(FORMAT_4DP.format(point.getMz()))
          .append("  intensity ").append(FORMAT_SCIENTIFIC.format(point.getIntensity()))
          .append(point == monoisotopic ? "   <== became pattern[0]" : "")
          .append('\n');
    }
  }

  /**
   * Every point the whole feature holds within search distance, most intense
   * first, then the distinct m/z values among them.
   */
  private static void appendWholeFeaturePoints(StringBuilder info, IROAFeature feature,
      MsPoint monoisotopic) {
    // Unlike the apex window, this takes points from every scan, so the estimators below cover the
    // whole feature.
    List<MsPoint> nearby = feature.getAllMsPoints().stream()
        .filter(p -> Math.abs(p.getMz() - monoisotopic.getMz()) <= MZ_TOLERANCE)
        .sorted(Comparator.comparingDouble(MsPoint::getIntensity).reversed())
        .collect(Collectors.toList());

    info.append("Whole feature, points within +/-").append(FORMAT_4DP.format(MZ_TOLERANCE))
        .append(" Da of pattern[0] (context only - most of these are outside the apex window),")
        .append(" most intense first:\n");
    int shown = 0;
    // Lists at most MAX_LISTED_POINTS; for example 45 nearby points print 40 lines and then "...
    // and 5 more".
    for (MsPoint point : nearby) {
      // The post-increment makes the check fire on the 41st point, after exactly 40 have been
      // written.
      if (shown++ >= MAX_LISTED_POINTS) {
        info.append("      ... and ").append(nearby.size() - MAX_LISTED_POINTS).append(" more\n");
        break;
      }
      info.append("      m/z ").append(FORMAT_4DP.format(point.getMz()))
          .append("  scan ").append(point.getScan())
          .append("  intensity ").append(FORMAT_SCIENTIFIC.format(point.getIntensity()))
          .append(point == monoisotopic ? "   <== became pattern[0]" : "")
          .append('\n');
    }

    // Estimators use the full nearby list, not just the listed points.
    appendBucketsAndEstimators(info, nearby, monoisotopic);
  }

  /**
   * The distinct m/z values (rounded to four decimals) among the nearby points,
   * and three mass estimators applied to everything in range.
   */
  private static void appendBucketsAndEstimators(StringBuilder info, List<MsPoint> nearby,
      MsPoint monoisotopic) {
    // An empty list has no median, so the index below would fail.
    if (nearby.isEmpty()) {
      return;
    }
    // Group points by m/z rounded to four decimals.
    Map<Double, List<MsPoint>> buckets = nearby.stream()
        .collect(Collectors.groupingBy(
            p -> Math.round(p.getMz() * PPM_FACTOR) / PPM_FACTOR,
            TreeMap::new, Collectors.toList()));
    info.append("Distinct m/z in that bucket (").append(buckets.size())
        .append(" values, ").append(nearby.size()).append(" points):\n");
    for (Map.Entry<Double, List<MsPoint>> bucket : buckets.entrySet()) {
      double summed = bucket.getValue().stream().mapToDouble(MsPoint::getIntensity).sum();
      // Deviation of the rounded bucket key, not of each point: 200.0004 against 200.0000 gives
      // +2.0 ppm.
      double ppm = (bucket.getKey() - monoisotopic.getMz()) / monoisotopic.getMz() * 1e6d;
      // Points with zero or negative intensity count as empty.
      long zeroIntensity = bucket.getValue().stream().filter(p -> p.getIntensity() <= 0d).count();
      int firstScan = bucket.getValue().stream().mapToInt(MsPoint::getScan).min().orElse(0);
      int lastScan = bucket.getValue().stream().mapToInt(MsPoint::getScan).max().orElse(0);
      info.append("      m/z ").append(FORMAT_4DP.format(bucket.getKey()))
          .append("  n=").append(bucket.getValue().size())
          .append(" (").append(zeroIntensity).append(" empty)")
          .append("  scans ").append(firstScan).append('-').append(lastScan)
          .append("  summed intensity ").append(FORMAT_SCIENTIFIC.format(summed))
          .append("  ").append(String.format("%+.1f", ppm)).append(" ppm from pattern[0]\n");
    }

    // The three candidate mass estimators for the same member.
    double totalIntensity = nearby.stream().mapToDouble(MsPoint::getIntensity).sum();
    // If all intensities are zero or negative, the centroid falls back to pattern[0] instead of
    // dividing by zero.
    double weighted = totalIntensity > 0d
        ? nearby.stream().mapToDouble(p -> p.getMz() * p.getIntensity()).sum() / totalIntensity
        : monoisotopic.getMz();
    List<Double> mzs = nearby.stream().map(MsPoint::getMz).sorted().collect(Collectors.toList());
    // For an even count this takes the upper middle value; with 4 values it takes the third.
    double median = mzs.get(mzs.size() / 2);
    info.append("Estimators   : chosen (tallest point) ").append(FORMAT_4DP.format(monoisotopic.getMz()))
        .append(" | median ").append(FORMAT_4DP.format(median))
        .append(" | intensity-weighted centroid ").append(FORMAT_4DP.format(weighted))
        .append('\n');
  }

  /** What was actually persisted as this member, with each point's deviation from the named mass. */
  private static void appendStoredC12Points(StringBuilder info, IROAFeature feature,
      double binMz) {
    List<MsPoint> stored = feature.getC12points().stream()
        .sorted(Comparator.comparingDouble(MsPoint::getMz))
        .collect(Collectors.toList());
    info.append("Stored C12 points (").append(stored.size()).append("), by m/z:\n");
    int shown = 0;
    for (MsPoint point : stored) {
      if (shown++ >= MAX_LISTED_POINTS) {
        info.append("      ... and ").append(stored.size() - MAX_LISTED_POINTS).append(" more\n");
        break;
      }
      // The guard on binMz > 0 avoids division by zero; such points then show 0.0 ppm.
      double ppm = binMz > 0d ? (point.getMz() - binMz) / binMz * 1e6d : 0d;
      info.append("      m/z ").append(FORMAT_4DP.format(point.getMz()))
          .append("  scan ").append(point.getScan())
          .append("  intensity ").append(FORMAT_SCIENTIFIC.format(point.getIntensity()))
          .append("  ").append(String.format("%+.1f", ppm)).append(" ppm from the named mass\n");
    }
  }

}
