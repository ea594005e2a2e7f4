package com.solleren.clusterfinder.database;

import com.solleren.clusterfinder.data.AnnotatedFeature;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.FeatureTextAnnotation;
import com.solleren.clusterfinder.data.IROAmsmsFragment;
import com.solleren.clusterfinder.data.LibraryFeatureRatioPair;
import com.solleren.clusterfinder.data.LibraryMsFeature;
import com.solleren.clusterfinder.data.LibraryMsFeatureDbBundle;
import com.solleren.clusterfinder.data.MassSpectrum;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.MsPoint;
import com.solleren.clusterfinder.data.SpectrumIdentity;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.DataPrefix;
import com.solleren.clusterfinder.data.enums.MassErrorType;
import com.solleren.clusterfinder.data.enums.MassSpectraLibrary;
import com.solleren.clusterfinder.data.enums.MsLibraryType;
import com.solleren.clusterfinder.data.enums.Polarity;
import com.solleren.clusterfinder.data.enums.SpectrumSource;
import com.solleren.clusterfinder.main.ChemicalModificationCache;
import com.solleren.clusterfinder.utils.ChemistryUtils;
import com.solleren.clusterfinder.utils.EnumParser;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.SpectrumUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Holds no state; all members are static, so any method can be called on its own and the only
 * thing they share is the database itself.
 */
public class LibraryDao {

  /**
   * Inserts a new library into the library table
   *
   * @param library
   * @throws Exception
   */
  public static void insertLibrary(CompoundLibrary library) throws Exception {
    // The connection comes from DerbyDatabase and goes back through releaseConnection once the
    // statement is closed; most methods here that do not receive a Connection follow this same
    // acquire, use, release shape.
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.MS_LIBRARY (LIBRARY_ID, LIBRARY_NAME, DESCRIPTION, ENABLED, DATE_CREATED, LAST_EDITED, LIBRARY_TYPE, POLARITY) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

    // One timestamp fills both DATE_CREATED and LAST_EDITED, so a newly inserted library reads
    // back from getAllLibraries with equal created and edited dates.
    Date date = new Date();
    java.sql.Date sqlDate = new java.sql.Date(date.getTime());

    pstmt.setString(1, library.getLibraryId());
    pstmt.setString(2, library.getLibraryName());
    pstmt.setString(3, library.getLibraryDescription());
    // ENABLED starts as "Y"; the readers getAllLibraries and findLibraryById treat only "N" as
    // disabled, so any other stored value reads back as enabled.
    pstmt.setString(4, "Y");

    pstmt.setDate(5, sqlDate);
    pstmt.setDate(6, sqlDate);
    // Type and polarity are stored by enum name(); the readers pass these strings straight to the
    // CompoundLibrary constructor, and findRegularLibraries filters on
    // MsLibraryType.Regular.name() and polarity.name(), so the stored text must match the constant
    // names exactly.
    pstmt.setString(7, library.getLibraryType().name());
    pstmt.setString(8, library.getPolarity().name());

    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Deletes a library from the library table
   *
   * @param library
   * @throws Exception
   */
  public static void deleteLibrary(CompoundLibrary library) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    // Removes the MS_LIBRARY row only; the library's component rows are deleted by
    // deleteLibraryComponents, which is a separate call.
    PreparedStatement pstmt = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY L WHERE L.LIBRARY_ID = ?");
    pstmt.setString(1, library.getLibraryId());
    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Deletes every MS_LIBRARY_COMPONENT row carrying this LIBRARY_ID, which includes
   * tandem-spectrum child rows because insertTandemSpectrum copies LIBRARY_ID onto them; the peak,
   * adduct, note and IROA tables are keyed by TARGET_ID and this statement does not reach them.
   */
  public static void deleteLibraryComponents(CompoundLibrary library) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE LIBRARY_ID = ?");
    pstmt.setString(1, library.getLibraryId());
    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Updates the library name, description and dates in the database.
   *
   * @param library
   * @throws Exception
   */
  public static void updateLibrary(CompoundLibrary library) throws Exception {

    Connection conn = DerbyDatabase.getConnection();

    // Only name, description and the two dates change; LIBRARY_TYPE, POLARITY and ENABLED keep
    // their stored values.
    PreparedStatement pstmt = conn.prepareStatement(
       "UPDATE CLUSTERFINDER.MS_LIBRARY L SET L.LIBRARY_NAME = ?, L.DESCRIPTION = ?, L.DATE_CREATED = ?, L.LAST_EDITED = ?  WHERE L.LIBRARY_ID = ?");

    pstmt.setString(1, library.getLibraryName());
    pstmt.setString(2, library.getLibraryDescription());
    // DATE_CREATED is rewritten from the object, so getDateCreated must be non-null or getTime
    // throws; LAST_EDITED is set to the current time on every call.
    pstmt.setDate(3, new java.sql.Date(library.getDateCreated().getTime()));
    pstmt.setDate(4, new java.sql.Date(new Date().getTime()));
    pstmt.setString(5, library.getLibraryId());
    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Deletes a feature from the database
   *
   * @param feature
   * @throws Exception
   */
  public static void deleteFeature(LibraryMsFeature feature) throws Exception {

    Connection conn = DerbyDatabase.getConnection();

    // Matches on TARGET_ID alone, so a tandem child id removes just that child row and a top-level
    // feature id removes only the feature's own row.
    PreparedStatement pstmt = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT L WHERE L.TARGET_ID = ?");

    pstmt.setString(1, feature.getUniqueId());
    pstmt.execute();
    pstmt.close();

    DerbyDatabase.releaseConnection(conn);
  }

  public static void deleteFeatures(Collection<LibraryMsFeature> featureList) throws Exception {
    Connection conn = DerbyDatabase.getConnection();

    // Queues one delete per feature on a single prepared statement and sends them with one
    // executeBatch; an empty collection sends an empty batch, and a duplicated feature simply
    // deletes zero rows the second time.
    PreparedStatement pstmt = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT L WHERE L.TARGET_ID = ?");

    for (LibraryMsFeature feature : featureList) {
      pstmt.setString(1, feature.getUniqueId());
      pstmt.addBatch();
    }
    pstmt.executeBatch();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Returns all libraries in the database
   *
   * @return
   * @throws Exception
   */
  public static TreeSet<CompoundLibrary> getAllLibraries() throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    // A TreeSet orders the result by CompoundLibrary's natural ordering and keeps only one of any
    // libraries that compare as equal.
    TreeSet<CompoundLibrary> libraryList = new TreeSet<>();

    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT LIBRARY_ID, LIBRARY_NAME, DESCRIPTION, ENABLED, DATE_CREATED, LAST_EDITED, POLARITY, LIBRARY_TYPE FROM CLUSTERFINDER.MS_LIBRARY");

    ResultSet rs = pstmt.executeQuery();

    while (rs.next()) {
      boolean isEnabled = true;
      // ENABLED must be non-null, since equals is called on the column value; only the exact
      // string "N" turns the flag off.
      if (rs.getString("ENABLED").equals("N")) {
        isEnabled = false;
      }
      CompoundLibrary library = new CompoundLibrary(rs.getString("LIBRARY_ID"),
          rs.getString("LIBRARY_NAME"),
          rs.getString("DESCRIPTION"), rs.getString("POLARITY"),
          rs.getString("LIBRARY_TYPE"));
      // DATE_CREATED and LAST_EDITED must be non-null for getTime; the java.sql.Date values are
      // turned into plain java.util.Date objects before being set on the library.
      library.setDateCreated(new Date(rs.getDate("DATE_CREATED").getTime()));
      library.setLastModified(new Date(rs.getDate("LAST_EDITED").getTime()));
      library.setEnabled(isEnabled);
      libraryList.add(library);
    }
    rs.close();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    return libraryList;
  }

  public static Map<String, Integer> countComponentTargetsByLibrary() throws Exception {
    Map<String, Integer> map = new HashMap<>();
    // Counts only top-level features, because tandem rows written by insertTandemSpectrum carry a
    // PARENT_TARGET_ID. A library with no such rows gets no key, so map.get returns null for it
    // rather than 0, and the HashMap does not keep the ORDER BY sequence.
    String sql = "SELECT LIBRARY_ID, COUNT(TARGET_ID) AS NUM_TARGETS FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE PARENT_TARGET_ID IS NULL GROUP BY LIBRARY_ID ORDER BY LIBRARY_ID";
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(sql);
    ResultSet rs = pstmt.executeQuery();

    while (rs.next()) {
      map.put(rs.getString("LIBRARY_ID"), rs.getInt("NUM_TARGETS"));
    }

    rs.close();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    return map;
  }

  public static Map<String, Integer> countIroaTargetsByLibrary() throws Exception {
    Map<String, Integer> map = new HashMap<>();
    // Counts BIN_ID rows of IROA_LIBRARY_COMPONENT per library; as with the component count,
    // libraries with no rows are absent from the map and iteration order is not the query order.
    String sql = "SELECT LIBRARY_ID, COUNT(BIN_ID) AS NUM_TARGETS FROM CLUSTERFINDER.IROA_LIBRARY_COMPONENT GROUP BY LIBRARY_ID ORDER BY LIBRARY_ID";
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(sql);
    ResultSet rs = pstmt.executeQuery();

    while (rs.next()) {
      map.put(rs.getString("LIBRARY_ID"), rs.getInt("NUM_TARGETS"));
    }

    rs.close();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    return map;
  }

  /**
   * Resolves the owning library in two steps: the component row gives LIBRARY_ID, the connection
   * is released, and findLibraryById then takes its own connection. Only the first matching row is
   * used, an unknown target yields null, and a tandem child id also works because its row carries
   * LIBRARY_ID.
   */
  public static CompoundLibrary findLibraryByTargetId(String targetId) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT LIBRARY_ID FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE TARGET_ID = ?");

    String libraryId = null;
    pstmt.setString(1, targetId);

    ResultSet rs = pstmt.executeQuery();
    if (rs.next()) {
      libraryId = rs.getString("LIBRARY_ID");
    }

    rs.close();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    if (libraryId != null) {
      return findLibraryById(libraryId);
    }

    return null;
  }

  public static Collection<CompoundLibrary> findLibrariesByTargetIds(Collection<String> targetList) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    // Runs the same single-id query once per target on one statement, gathering LIBRARY_ID values
    // into a set so each library is loaded only once; targets with no component row are skipped.
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT LIBRARY_ID FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE TARGET_ID = ?");

    Collection<CompoundLibrary> libraryList = new HashSet<>();
    Collection<String> libraryIds = new HashSet<>();
    
    for (String targetId : targetList) {
      pstmt.setString(1, targetId);

      ResultSet rs = pstmt.executeQuery();
      if (rs.next()) {
        libraryIds.add(rs.getString("LIBRARY_ID"));
      } 
    }
    
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
    
    // Example: targets T1 and T2 both in library L1 lead to a single lookup of L1. If a LIBRARY_ID
    // has no MS_LIBRARY row, findLibraryById returns null and that null is added to the result
    // set.
    for (String libraryId: libraryIds) {
      libraryList.add(findLibraryById(libraryId));
    }

    return libraryList;
  }

  /**
   * Maps one MS_LIBRARY row the same way getAllLibraries does, including the "N"-only disabled
   * rule, and returns null when the id matches nothing; the result set, statement and connection
   * are closed on both branches before returning.
   */
  public static CompoundLibrary findLibraryById(String libraryId) throws Exception {

    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT LIBRARY_ID, LIBRARY_NAME, DESCRIPTION, ENABLED, DATE_CREATED, LAST_EDITED, POLARITY"
        + ", LIBRARY_TYPE FROM CLUSTERFINDER.MS_LIBRARY WHERE LIBRARY_ID = ?");

    pstmt.setString(1, libraryId);

    ResultSet rs = pstmt.executeQuery();

    if (rs.next()) {
      boolean isEnabled = true;
      if (rs.getString("ENABLED").equals("N")) {
        isEnabled = false;
      }
      CompoundLibrary library = new CompoundLibrary(rs.getString("LIBRARY_ID"),
          rs.getString("LIBRARY_NAME"),
          rs.getString("DESCRIPTION"), rs.getString("POLARITY"),
          rs.getString("LIBRARY_TYPE"));
      library.setDateCreated(new Date(rs.getDate("DATE_CREATED").getTime()));
      library.setLastModified(new Date(rs.getDate("LAST_EDITED").getTime()));
      library.setEnabled(isEnabled);

      rs.close();
      pstmt.close();
      DerbyDatabase.releaseConnection(conn);

      return library;
    } else {
      rs.close();
      pstmt.close();
      DerbyDatabase.releaseConnection(conn);

      return null;
    }


  }

  /**
   * Adds the provided annotation as a row in the database, inserting parent feature id into the
   * appropriate field.
   *
   * @param annotation    the annotation to be inserted
   * @param targetId      the parent feature id for the note
   * @throws Exception
   */
  public static void insertAnnotation(FeatureTextAnnotation annotation, String targetId) throws Exception {
    // Writes one note under the given TARGET_ID, which may be a feature id or a tandem spectrum
    // id; both annotation dates must be non-null.
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.MS_LIBRARY_ANNOTATION (ANNOTATION_ID, TARGET_ID, NOTE_TEXT, ADDED_ON, EDITED_ON) VALUES (?, ?, ?, ?, ?)");

    pstmt.setString(1, annotation.getUniqueId());
    pstmt.setString(2, targetId);
    pstmt.setString(3, annotation.getText());
    pstmt.setDate(4, new java.sql.Date(annotation.getDateCreated().getTime()));
    pstmt.setDate(5, new java.sql.Date(annotation.getDateEdited().getTime()));

    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

  }

  /**
   * Changes only NOTE_TEXT and EDITED_ON for the row with the annotation's id. EDITED_ON is taken
   * from the annotation, so the caller must update its edited date before calling for the new time
   * to be stored; ADDED_ON and TARGET_ID stay as stored.
   */
  public static void updateAnnotation(FeatureTextAnnotation annotation) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "UPDATE CLUSTERFINDER.MS_LIBRARY_ANNOTATION SET NOTE_TEXT = ?, EDITED_ON = ? WHERE ANNOTATION_ID = ?");

    pstmt.setString(1, annotation.getText());
    pstmt.setDate(2, new java.sql.Date(annotation.getDateEdited().getTime()));
    pstmt.setString(3, annotation.getUniqueId());

    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Removes the single note whose ANNOTATION_ID matches; a note that was never stored deletes
   * nothing.
   */
  public static void deleteAnnotation(FeatureTextAnnotation annotation) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY_ANNOTATION WHERE ANNOTATION_ID = ?");

    pstmt.setString(1, annotation.getUniqueId());

    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

  }

  /**
   * Inserts notes from the Annotations collection in an AnnotatedFeature object into the
   * MS_LIBRARY_ANNOTATION table, using the feature's unique id as the target id.
   *
   * @param feature
   * @param conn
   * @throws Exception
   */
  public static void insertAnnotations(AnnotatedFeature feature, Connection conn) throws Exception {

    // Uses the caller's connection and leaves it open; each note gets the owner's unique id as
    // TARGET_ID, and an empty annotation collection inserts nothing. insertTandemSpectrum also
    // calls this with a TandemMassSpectrum, so tandem notes are keyed by the tandem id.
    PreparedStatement pstmt = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.MS_LIBRARY_ANNOTATION (ANNOTATION_ID, TARGET_ID, NOTE_TEXT, ADDED_ON, EDITED_ON) VALUES (?, ?, ?, ?, ?)");

    for (FeatureTextAnnotation annotation : feature.getAnnotations()) {
      pstmt.setString(1, annotation.getUniqueId());
      pstmt.setString(2, feature.getUniqueId());
      pstmt.setString(3, annotation.getText());
      pstmt.setDate(4, new java.sql.Date(annotation.getDateCreated().getTime()));
      pstmt.setDate(5, new java.sql.Date(annotation.getDateEdited().getTime()));
      pstmt.executeUpdate();
    }

    if (pstmt != null) {
      pstmt.close();
    }

  }

  /**
   * Insert a single LibraryMsFeature into the database. No db check is done. Assumes uniqueId exists
   * and is valid.
   *
   * @param feature
   * @throws Exception
   */
  public static void insertFeature(LibraryMsFeature feature, Connection conn) throws Exception {

    // Writes only the top-level component row with ENABLED set to "Y"; spectra, IROA fragments and
    // notes are written by the other insert methods. The unique id must already be set, since it
    // becomes TARGET_ID and the side tables link back to it.
    String sql = "INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT (TARGET_ID, CID, DATE_LOADED, LAST_MODIFIED, RETENTION_TIME, RT_MIN, RT_MAX, NAME, ID_CONFIDENCE, LIBRARY_ID, ID_SOURCE, LTRS_ID, ENABLED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    String cid = null;
    String confidenceId = null;
    String idSource = null;
    String ltrsId = null;

    // The four identity columns stay null unless both a primary identity and its compound identity
    // exist; when they do, the confidence level and id source must be non-null because their
    // getters are dereferenced. Example: a feature with no identity stores CID, ID_CONFIDENCE,
    // ID_SOURCE and LTRS_ID as NULL.
    if (feature.getPrimaryIdentity() != null && feature.getPrimaryIdentity().getCompoundIdentity() != null) {
      cid = feature.getPrimaryIdentity().getCompoundIdentity().getPrimaryDatabaseId();
      confidenceId = feature.getPrimaryIdentity().getConfidenceLevel().getLevelId();
      idSource = feature.getPrimaryIdentity().getIdSource().name();
      ltrsId = feature.getPrimaryIdentity().getLtrsReferenceId();
    }

    PreparedStatement pstmt = conn.prepareStatement(sql);

    // getDateCreated and getLastModified must both be non-null.
    java.sql.Date dateLoaded = new java.sql.Date(feature.getDateCreated().getTime());
    java.sql.Date lastModified = new java.sql.Date(feature.getLastModified().getTime());

    pstmt.setString(1, feature.getUniqueId());
    pstmt.setString(2, cid);
    pstmt.setDate(3, dateLoaded);
    pstmt.setDate(4, lastModified);
    pstmt.setDouble(5, feature.getRt());
    // When the feature has no RT range, both RT_MIN and RT_MAX are stored as the RT. When it has a
    // range, both RT_MIN and RT_MAX are taken from the range.
    double min = feature.getRt();
    double max = feature.getRt();
    // Example: rt 5.2 with no range stores RT_MIN = RT_MAX = 5.2, which the three feature readers
    // turn back into Range(5.2, 5.2) because they build a range from these two columns for every
    // row.
    if (feature.getRtRange() != null) {
      min = feature.getRtRange().getMin();
      max = feature.getRtRange().getMax();
    }
    pstmt.setDouble(6, min);
    pstmt.setDouble(7, max);
    pstmt.setString(8, feature.getName());
    pstmt.setString(9, confidenceId);
    pstmt.setString(10, feature.getLibraryId());
    pstmt.setString(11, idSource);
    pstmt.setString(12, ltrsId);
    pstmt.setString(13, "Y");

    pstmt.executeUpdate();

    pstmt.close();

  }

  /**
   * Enables/disables collection of features without loading mass spectra.
   *
   * @param featureList the features to update
   * @param enable      whether the features are enabled
   * @throws Exception
   */
  public static void setFeaturesEnabled(Collection<LibraryMsFeature> featureList, boolean enable) throws Exception {
    Connection conn = DerbyDatabase.getConnection();

    // The flag string is chosen once and one update per feature is batched; enable=false writes
    // "N" to every listed TARGET_ID, and an id not in the table updates nothing.
    String val = "Y";
    if (!enable) {
      val = "N";
    }

    PreparedStatement pstmt = conn.prepareStatement(
        "UPDATE CLUSTERFINDER.MS_LIBRARY_COMPONENT SET ENABLED = ? WHERE TARGET_ID = ?");

    for (LibraryMsFeature feature : featureList) {

      pstmt.setString(1, val);
      pstmt.setString(2, feature.getUniqueId());
      pstmt.addBatch();
    }

    pstmt.executeBatch();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  public static void setFeaturesQc(Collection<LibraryMsFeature> featureList, boolean qc) throws Exception {
    Connection conn = DerbyDatabase.getConnection();

    // Same batched pattern for IS_QC; the feature readers and getQcFlags treat only "Y" as QC, so
    // qc=false writes "N" and reads back as not QC.
    String val = "Y";
    if (!qc) {
      val = "N";
    }

    PreparedStatement pstmt = conn.prepareStatement(
        "UPDATE CLUSTERFINDER.MS_LIBRARY_COMPONENT SET IS_QC = ? WHERE TARGET_ID = ?");

    for (LibraryMsFeature feature : featureList) {
      pstmt.setString(1, val);
      pstmt.setString(2, feature.getUniqueId());
      pstmt.addBatch();
    }

    pstmt.executeBatch();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * If LibraryMsFeature already exists in the database, this removes its adducts, peaks and child
   * spectra and replaces them with new data, then updates the feature record.
   *
   * @param feature
   * @throws Exception
   */
  public static void replaceFeature(LibraryMsFeature feature) throws Exception {

    // Rebuilds the feature's spectral data in place: old adduct names, the feature's own peak
    // rows, the peaks of its old tandem spectra and the old tandem child rows are deleted in that
    // order, then insertSpectra writes the new data and the component row is updated. IROA pattern
    // rows and the feature's notes are not touched.
    Connection conn = DerbyDatabase.getConnection();

    PreparedStatement pstmt = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT_ADDUCT WHERE TARGET_ID = ?");
    pstmt.setString(1, feature.getUniqueId());
    pstmt.executeUpdate();
    pstmt.close();

    // Deleting by the feature's TARGET_ID clears its isotope pattern peaks, which
    // insertPatternPeaks wrote under that id.
    PreparedStatement pstmt1 = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY_PEAK WHERE TARGET_ID = ?");
    pstmt1.setString(1, feature.getUniqueId());
    pstmt1.executeUpdate();
    pstmt1.close();

    // Peaks of the old tandem spectra are keyed by their own ids, not by this feature's id, so they
    // are removed through the child rows before those rows are deleted.
    PreparedStatement pstmtTandemPeaks = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY_PEAK WHERE TARGET_ID IN "
            + "(SELECT TARGET_ID FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE PARENT_TARGET_ID = ?)");
    pstmtTandemPeaks.setString(1, feature.getUniqueId());
    pstmtTandemPeaks.executeUpdate();
    pstmtTandemPeaks.close();

    PreparedStatement pstmt2 = conn.prepareStatement(
        "DELETE FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE PARENT_TARGET_ID = ?");
    pstmt2.setString(1, feature.getUniqueId());
    pstmt2.executeUpdate();
    pstmt2.close();

    // insertSpectra returns at once when the library spectrum is null or empty, so such a feature
    // ends up with no adduct, peak or tandem rows after this call.
    insertSpectra(feature, conn);

    // Unlike insertFeature, this update leaves LIBRARY_ID, ID_SOURCE, LTRS_ID, ENABLED and IS_QC
    // unchanged.
    String sql = "UPDATE CLUSTERFINDER.MS_LIBRARY_COMPONENT SET CID = ?, LAST_MODIFIED = ?, RETENTION_TIME = ?, RT_MIN = ?, RT_MAX = ?, NAME = ?, ID_CONFIDENCE = ? WHERE TARGET_ID = ?";
    PreparedStatement pstmt3 = conn.prepareStatement(sql);

    java.sql.Date lastModified = new java.sql.Date(feature.getLastModified().getTime());

    // Here the primary identity, its compound identity and its confidence level must all be
    // non-null, whereas insertFeature writes NULLs when the identity is missing.
    pstmt3.setString(1, feature.getPrimaryIdentity().getCompoundIdentity().getPrimaryDatabaseId());
    pstmt3.setDate(2, lastModified);
    pstmt3.setDouble(3, feature.getRt());
    double min = feature.getRt();
    double max = feature.getRt();
    if (feature.getRtRange() != null) {
      min = feature.getRtRange().getMin();
      max = feature.getRtRange().getMax();
    }
    pstmt3.setDouble(4, min);
    pstmt3.setDouble(5, max);
    pstmt3.setString(6, feature.getName());
    pstmt3.setString(7, feature.getPrimaryIdentity().getConfidenceLevel().getLevelId());
    pstmt3.setString(8, feature.getUniqueId());

    pstmt3.executeUpdate();
    pstmt3.close();

    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Writes one peak row carrying adduct name, charge and an IS_PARENT int, using the same 1 and 0
   * convention that loadSpectrumPeaks reads back.
   */
  private static void insertParentPeak(MsPoint pt, String targetId, String adduct, int charge, String polarity, int isParent, Connection conn) throws SQLException {

    PreparedStatement pstmt = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.MS_LIBRARY_PEAK (TARGET_ID, ADDUCT, POLARITY, MZ, INTENSITY"
            + ", CHARGE, IS_PARENT) VALUES (?, ?, ?, ?, ?, ?, ?)");

    pstmt.setString(1, targetId);
    pstmt.setString(2, adduct);
    pstmt.setString(3, polarity);
    pstmt.setDouble(4, pt.getMz());
    pstmt.setDouble(5, pt.getIntensity());
    pstmt.setInt(6, charge);
    pstmt.setInt(7, isParent);
    pstmt.executeUpdate();

    pstmt.close();

  }

  /**
   * Stores just the adduct name; loadLibrarySpectrum reads it back and resolves it with
   * ChemicalModificationCache.findModification, so the name must be one that cache can look up or
   * the adduct is skipped on load.
   */
  private static void insertAdduct(String targetId, String adduct, Connection conn) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT_ADDUCT (TARGET_ID, ADDUCT) "
            + "VALUES (?, ?)");

    pstmt.setString(1, targetId);
    pstmt.setString(2, adduct);
    pstmt.executeUpdate();

    pstmt.close();

  }

  /**
   * Inserts the adducts, isotope patterns and MS/MS spectra into the database.
   *
   * @param feature the library feature
   * @param conn    the database connection
   * @throws Exception
   */
  public static void insertSpectra(LibraryMsFeature feature, Connection conn) throws Exception {

    // Missing or empty library spectra write nothing at all, not even adduct names.
    if (feature.getLibrarySpectrum() == null || feature.getLibrarySpectrum().isEmpty()) {
      return;
    }

    // Peaks store the polarity's getCode() string, not the enum name() used in MS_LIBRARY.
    String polarity = feature.getPolarity().getCode();

    // Only adduct names are persisted for adduct spectra; loadLibrarySpectrum recomputes those
    // spectra from the compound's formula or SMILES, whereas isotope patterns are stored point by
    // point below.
    for (ChemicalModification mod : feature.getLibrarySpectrum().getAdducts()) {
      insertAdduct(feature.getUniqueId(), mod.getName(), conn);
    }

    for (String patternKey : feature.getLibrarySpectrum().getPatterns()) {
      insertPatternPeaks(feature.getUniqueId(), patternKey, polarity, feature.getLibrarySpectrum().getSpectrumForPattern(patternKey), conn);

    }

    // Each tandem spectrum becomes its own component row with its own peak rows, keyed by the
    // tandem's unique id.
    for (TandemMassSpectrum tsp : feature.getLibrarySpectrum().getTandemSpectra()) {
      insertTandemSpectrum(tsp, feature, polarity, conn);
    }

  }

  /**
   * Each fragment becomes one IROA_MSMS_PATTERN row under a fresh id made from the
   * DataPrefix.IROA_MSMS_PATTERN name plus a random UUID, and each candidate formula becomes an
   * IROA_MSMS_PATTERN_FORMULA row sharing that id; a null or empty fragment collection writes
   * nothing.
   */
  public static void insertIroaFragments(LibraryMsFeature feature, Connection conn) throws Exception {
    if (feature.getIroaFragments() == null || feature.getIroaFragments().isEmpty()) {
      return;
    }

    PreparedStatement pstmt = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.IROA_MSMS_PATTERN (PATTERN_ID, TARGET_ID, C12_MZ, C12_INTENSITY, C13_MZ, C13_INTENSITY)"
            + " VALUES (?, ?, ?, ?, ?, ?)");
    
    PreparedStatement formulaStatement = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.IROA_MSMS_PATTERN_FORMULA (PATTERN_ID, MOL_FORMULA, MASS_ERROR)"
            + " VALUES (?, ?, ?)");

    for (IROAmsmsFragment frag : feature.getIroaFragments()) {
      String id = DataPrefix.IROA_MSMS_PATTERN.getName() + UUID.randomUUID().toString();
      pstmt.setString(1, id);
      pstmt.setString(2, feature.getUniqueId());
      pstmt.setDouble(3, frag.getC12peak().getMz());
      pstmt.setDouble(4, frag.getC12peak().getIntensity());
      pstmt.setDouble(5, frag.getC13peak().getMz());
      pstmt.setDouble(6, frag.getC13peak().getIntensity());
      pstmt.addBatch();
      
      // The pattern id is bound once per fragment and stays in force for every formula row added
      // in the inner loop, because JDBC keeps parameter values until they are reset or cleared. A
      // fragment with an empty map adds a pattern row only.
      if (!frag.getFormulaMassErrorMap().isEmpty()) {
        formulaStatement.setString(1, id);
        for(Map.Entry<IMolecularFormula, Double> entry : frag.getFormulaMassErrorMap().entrySet()) {
          // CDK's MolecularFormulaManipulator.getString turns the formula into the text that
          // loadIroaFragments later parses back with getMolecularFormula.
          formulaStatement.setString(2, MolecularFormulaManipulator.getString(entry.getKey()));
          formulaStatement.setDouble(3, entry.getValue());
          formulaStatement.addBatch();
        }
      }
    }
    
    // The pattern batch is sent before the formula batch, so each PATTERN_ID is written before the
    // formula rows that carry it.
    pstmt.executeBatch();
    formulaStatement.executeBatch();
    pstmt.close();
    formulaStatement.close();
  }

  /**
   * Writes one peak row per point of a single isotope pattern, tagged with PATTERN_ID;
   * loadLibrarySpectrum selects only rows with a non-null PATTERN_ID to regroup them, which
   * excludes the other peak rows of the same target. An empty point collection sends an empty
   * batch.
   */
  private static void insertPatternPeaks(String targetId, String patternId, String polarity, Collection<MsPoint> ptList, Connection conn) throws Exception {
    PreparedStatement pstmt = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.MS_LIBRARY_PEAK (TARGET_ID, PATTERN_ID, MZ, INTENSITY, POLARITY)"
            + " VALUES (?, ?, ?, ?, ?)");

    for (MsPoint pt : ptList) {
      pstmt.setString(1, targetId);
      pstmt.setString(2, patternId);
      pstmt.setDouble(3, pt.getMz());
      pstmt.setDouble(4, pt.getIntensity());
      pstmt.setString(5, polarity);
      pstmt.addBatch();
    }

    pstmt.executeBatch();
    pstmt.close();
  }

  /**
   * Writes the tandem spectrum as a child MS_LIBRARY_COMPONENT row whose TARGET_ID is the tandem's
   * id, PARENT_TARGET_ID the feature's id and LIBRARY_ID copied from the feature, then writes its
   * peaks and notes under the tandem id. RT_MIN, RT_MAX, ENABLED and IS_QC are not set on this
   * row.
   */
  private static void insertTandemSpectrum(TandemMassSpectrum tsp, LibraryMsFeature feature, String polarity, Connection conn) throws Exception {

    String sql = "INSERT INTO CLUSTERFINDER.MS_LIBRARY_COMPONENT (TARGET_ID, CID, DATE_LOADED, LAST_MODIFIED, RETENTION_TIME, NAME, "
        + "SPECTRUM_SOURCE_TYPE, SPECTRUM_SOURCE_NAME, SPECTRUM_SOURCE_ID, FRAG_VOLTAGE, CID_VALUE, MS_LEVEL, PARENT_TARGET_ID, LIBRARY_ID, "
        + "MSMS_PARENT_ADDUCT, MSMS_PARENT_PATTERN) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    PreparedStatement pstmt = conn.prepareStatement(sql);

    java.sql.Date dateLoaded = new java.sql.Date(feature.getDateCreated().getTime());
    java.sql.Date lastModified = new java.sql.Date(feature.getLastModified().getTime());

    pstmt.setString(1, tsp.getUniqueId());
    String cid = null;
    // The NAME column of a tandem row holds the identity name, not the feature name, and stays
    // NULL when the feature has no compound identity.
    String identityName = null;
    if (feature.getPrimaryIdentity() != null && feature.getPrimaryIdentity().getCompoundIdentity() != null) {
      cid = feature.getPrimaryIdentity().getCompoundIdentity().getPrimaryDatabaseId();
      identityName = feature.getPrimaryIdentity().getIdentityName();
    }

    pstmt.setString(2, cid);
    pstmt.setDate(3, dateLoaded);
    pstmt.setDate(4, lastModified);
    pstmt.setDouble(5, feature.getRt());
    pstmt.setString(6, identityName);

    SpectrumIdentity spectrumIdentity = tsp.getSpectrumIdentity();
    pstmt.setString(7, spectrumIdentity.getSpectrumSource().getName());
    // Source name and id default to empty strings and are filled only for LIBRARY and DATABASE
    // sources. Example: a DATABASE source writes the database's getName() and its database id,
    // which loadTandemSpectra hands to EnumParser.findCompoundDatabase on the way back; any other
    // source stores two empty strings.
    String spectrumSource = "";
    String spectrumSourceId = "";
    if (spectrumIdentity.getSpectrumSource().equals(SpectrumSource.LIBRARY)) {
      spectrumSource = spectrumIdentity.getLibrary().getName();
      spectrumSourceId = spectrumIdentity.getLibraryId();
    }
    if (spectrumIdentity.getSpectrumSource().equals(SpectrumSource.DATABASE)) {
      spectrumSource = spectrumIdentity.getDatabase().getName();
      spectrumSourceId = spectrumIdentity.getDatabaseId();
    }

    pstmt.setString(8, spectrumSource);
    pstmt.setString(9, spectrumSourceId);

    // FRAG_VOLTAGE, CID_VALUE and MS_LEVEL come from the fragmenter voltage, getCidLevel and
    // getDepth, and loadTandemSpectra passes them back to the TandemMassSpectrum constructor as
    // level, voltage, then cid value.
    pstmt.setDouble(10, tsp.getFragmenterVoltage());

    pstmt.setDouble(11, tsp.getCidLevel());
    pstmt.setInt(12, tsp.getDepth());
    pstmt.setString(13, feature.getUniqueId());
    pstmt.setString(14, feature.getLibraryId());

    // A null parent adduct is stored as NULL; otherwise its name is stored and later resolved
    // through ChemicalModificationCache.
    String parentAdduct = null;
    if (tsp.getParentAdduct() != null) {
      parentAdduct = tsp.getParentAdduct().getName();
    }

    pstmt.setString(15, parentAdduct);
    pstmt.setString(16, tsp.getParentPatternKey());
    pstmt.executeUpdate();

    pstmt.close();
    PreparedStatement pstmtPeak = conn.prepareStatement(
        "INSERT INTO CLUSTERFINDER.MS_LIBRARY_PEAK (TARGET_ID, MZ, INTENSITY, POLARITY, IS_PARENT)"
            + " VALUES (?, ?, ?, ?, ?)");

    // The precursor is written first with IS_PARENT = 1, and the fragments follow with 0.
    // loadSpectrumPeaks adds the rows flagged 0 to the spectrum and sets the row flagged 1 as the
    // parent.
    MsPoint parent = tsp.getParent();
    // getParent must return a point, since its m/z and intensity are read directly.
    pstmtPeak.setString(1, tsp.getUniqueId());
    pstmtPeak.setDouble(2, parent.getMz());
    pstmtPeak.setDouble(3, parent.getIntensity());
    pstmtPeak.setString(4, polarity);
    pstmtPeak.setInt(5, 1);
    pstmtPeak.addBatch();

    // Each fragment peak carries the same tandem id and polarity; an empty spectrum leaves only
    // the precursor row.
    for (MsPoint pt : tsp.getSpectrum()) {
      pstmtPeak.setString(1, tsp.getUniqueId());
      pstmtPeak.setDouble(2, pt.getMz());
      pstmtPeak.setDouble(3, pt.getIntensity());
      pstmtPeak.setString(4, polarity);
      pstmtPeak.setInt(5, 0);
      pstmtPeak.addBatch();
    }

    pstmtPeak.executeBatch();
    pstmtPeak.close();

    // The notes belong to the tandem spectrum and are stored with its id as TARGET_ID, through the
    // same insertAnnotations used for features.
    if (!tsp.getAnnotations().isEmpty()) {
      insertAnnotations(tsp, conn);
    }
  }

  /**
   * True when any component row has this id, which covers tandem child rows as well as top-level
   * features; the overload below runs the same query on the caller's connection without releasing
   * it.
   */
  public static boolean existsTarget(String mid) throws Exception {
    boolean flag = false;
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT C.TARGET_ID FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT C WHERE C. TARGET_ID = ?");

    pstmt.setString(1, mid);

    ResultSet rs = pstmt.executeQuery();

    if (rs.next()) {
      flag = true;
    }

    rs.close();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    return flag;
  }

  public static boolean existsTarget(String mid, Connection conn) throws Exception {
    boolean flag = false;
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT C.TARGET_ID FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT C WHERE C. TARGET_ID = ?");

    pstmt.setString(1, mid);
    ResultSet rs = pstmt.executeQuery();

    if (rs.next()) {
      flag = true;
    }

    rs.close();
    pstmt.close();

    return flag;
  }

  /**
   * Exact name match on the stored text, unlike isLibraryNameAvailable which compares upper-cased
   * names. Returns true only if some library other than the given one uses the name. Example:
   * renaming library L1 to its current name finds only L1's row and returns false.
   */
  public static boolean isLibraryNameTakenByOther(String name, CompoundLibrary library) {
    boolean taken = false;
    try {
      Connection conn = DerbyDatabase.getConnection();
      PreparedStatement pstmt = conn.prepareStatement(
          "SELECT C.LIBRARY_ID FROM CLUSTERFINDER.MS_LIBRARY C WHERE C.LIBRARY_NAME = ?");

      pstmt.setString(1, name);

      ResultSet rs = pstmt.executeQuery();

      while (rs.next()) {
        if (!rs.getString("LIBRARY_ID").equals(library.getLibraryId())) {
          taken = true;
        }
      }

      rs.close();
      pstmt.close();
      DerbyDatabase.releaseConnection(conn);
    } catch (Exception ex) {
      // Any exception is printed rather than thrown, and the method then returns what it had found
      // before the failure, which is false if the query itself failed.
      ex.printStackTrace();
    }

    return taken;
  }

  /**
   * Checks for the existence of the feature in the database. If it does not exist, save it.
   *
   * @param feature
   * @throws Exception
   */
  public static String saveFeature(LibraryMsFeature feature) throws Exception {
    
    // getUniqueId must be non-null; an empty id is replaced by the DataPrefix.MS_LIBRARY_TARGET
    // name plus a random UUID, and the feature keeps that id afterwards.
    if (feature.getUniqueId().isEmpty()) {
      feature.setUniqueId(DataPrefix.MS_LIBRARY_TARGET.getName() + UUID.randomUUID().toString());
    }
    // existsTarget takes and returns its own connection before the insert connection is acquired.
    // If the id is already stored nothing is written, yet the id is still returned, so the return
    // value does not show whether a new row was created.
    if (!existsTarget(feature.getUniqueId())) {
      Connection conn = DerbyDatabase.getConnection();
      // The component row is written first; the tandem rows from insertSpectra then point back to
      // it through PARENT_TARGET_ID, and IROA fragments and notes follow on the same connection.
      insertFeature(feature, conn);
      if (feature.getLibrarySpectrum() != null) {
        insertSpectra(feature, conn);
      }
      if (feature.getIroaFragments() != null && !feature.getIroaFragments().isEmpty()) {
        insertIroaFragments(feature, conn);
      }
      insertAnnotations(feature, conn);
      DerbyDatabase.releaseConnection(conn);
    }
    return feature.getUniqueId();
  }

  /**
   * Save without checking database if it exists. Works on existing connection.
   *
   * @param feature
   * @throws Exception
   */
  public static void saveFeatureWithConnection(LibraryMsFeature feature, Connection conn) throws Exception {
    // Skips both the existence check and id generation, so the feature must carry a unique id not
    // yet in the table; the caller owns the connection, and this writes the component row, any
    // spectra and the notes.
    insertFeature(feature, conn);
    if (feature.getLibrarySpectrum() != null) {
      insertSpectra(feature, conn);
    }
    insertAnnotations(feature, conn);

  }

  /**
   * Updates a row only when both LIBRARY_ID and TARGET_ID match, so a target id paired with the
   * wrong library changes nothing.
   */
  public static void setComponentEnabled(String targetId, String libraryId, boolean enabled) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    String sql = "UPDATE CLUSTERFINDER.MS_LIBRARY_COMPONENT K SET K.ENABLED = ? "
        + "WHERE K.LIBRARY_ID = ? AND K.TARGET_ID = ?";

    String flag = "N";
    if (enabled) {
      flag = "Y";
    }

    PreparedStatement pstmt = conn.prepareStatement(sql);
    pstmt.setString(1, flag);
    pstmt.setString(2, libraryId);
    pstmt.setString(3, targetId);
    pstmt.executeUpdate();

    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Same two-key match as setComponentEnabled, writing "Y" or "N" to IS_QC instead.
   */
  public static void setComponentQc(String targetId, String libraryId, boolean qc) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    String sql = "UPDATE CLUSTERFINDER.MS_LIBRARY_COMPONENT K SET K.IS_QC = ? "
        + "WHERE K.LIBRARY_ID = ? AND K.TARGET_ID = ?";

    String flag = "N";
    if (qc) {
      flag = "Y";
    }

    PreparedStatement pstmt = conn.prepareStatement(sql);
    pstmt.setString(1, flag);
    pstmt.setString(2, libraryId);
    pstmt.setString(3, targetId);
    pstmt.executeUpdate();

    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }

  /**
   * Reads the top-level features of one library, sorted by NAME, into bundles that keep the raw
   * CID, confidence, id source and QC flag. The feature itself gets an identity here only for
   * formula-generator rows; other identities are attached later from the CID, as loadFeature does
   * for single features.
   */
  public static Collection<LibraryMsFeatureDbBundle> findComponentsByLibrary(String libraryId, Connection conn) throws SQLException {

    Collection<LibraryMsFeatureDbBundle> bundleList = new ArrayList<>();
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT TARGET_ID, CID, NAME, RETENTION_TIME, RT_MIN, RT_MAX, ID_CONFIDENCE, ID_SOURCE, DATE_LOADED, LAST_MODIFIED, ENABLED, IS_QC, LTRS_ID FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE LIBRARY_ID = ? AND PARENT_TARGET_ID IS NULL ORDER BY NAME");

    pstmt.setString(1, libraryId);
    ResultSet rs = pstmt.executeQuery();

    while (rs.next()) {
      LibraryMsFeature feature = new LibraryMsFeature(rs.getString("NAME"),
          rs.getDouble("RETENTION_TIME"), rs.getString("ENABLED"),
          rs.getString("TARGET_ID"),
          rs.getDate("DATE_LOADED").getTime(),
          rs.getDate("LAST_MODIFIED").getTime()
      );

      feature.setLibraryId(libraryId);
      double min = rs.getDouble("RT_MIN");
      double max = rs.getDouble("RT_MAX");
      // The RT range is rebuilt from RT_MIN and RT_MAX, so a feature saved without a range comes
      // back with a zero-width range at its RT.
      feature.setRtRange(new Range(min, max));
      boolean isQc = false;
      // IS_QC must be non-null; only "Y" means QC.
      if (rs.getString("IS_QC").equals("Y")) {
        isQc = true;
      }

      // A missing ID_CONFIDENCE falls back to UNKNOWN_ACCURATE_MASS_RT and a missing ID_SOURCE to
      // UNKNOWN; unlike findFeatureBundle, these values are not trimmed before lookup here.
      CompoundIdentificationConfidence confidence = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
      String confidenceId = rs.getString("ID_CONFIDENCE");
      if (confidenceId != null) {
        confidence = CompoundIdentificationConfidence.getConfidenceByLevelId(confidenceId);
      }

      String idSource = rs.getString("ID_SOURCE");
      CompoundIdSource source = CompoundIdSource.UNKNOWN;
      if (idSource != null) {
        source = CompoundIdSource.getIdSourceByName(idSource);
      }
      // formulas do not have a separate cid associated with the record, but the name is actually
      // the formula and will parse out to instantiate an IMolecularFormula object
      if (source.equals(CompoundIdSource.FORMULA_GENERATOR)) {
        String formulaName = feature.getName();
        IMolecularFormula formula = null;
        try {
          formula = MolecularFormulaManipulator.getMolecularFormula(formulaName,
              DefaultChemObjectBuilder.getInstance());
        } catch (Exception ex) {
        }

        // A name that fails to parse, whether CDK throws or yields null, leaves the feature
        // without a primary identity while the bundle still records FORMULA_GENERATOR as the
        // source.
        if (formula != null) {
          CompoundIdentity cpd = new CompoundIdentity(formulaName, formulaName);
          MsFeatureIdentity identity = new MsFeatureIdentity(cpd, confidence);
          identity.setIdSource(CompoundIdSource.FORMULA_GENERATOR);

          // for formulas we need to assign confidence at runtime, based on presence/absence of rt
          if (feature.getRt() == 0.0) {
            identity.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS);
          }
          // Example: rt 0.0 gives ACCURATE_MASS, rt 3.4 gives ACCURATE_MASS_RT, and a negative rt
          // keeps the confidence read from ID_CONFIDENCE.
          if (feature.getRt() > 0.0) {
            identity.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS_RT);
          }

          feature.setPrimaryIdentity(identity);
        }
      }

      // The bundle's confidence is the stored or default value, not the one recalculated above for
      // formula features.
      LibraryMsFeatureDbBundle bundle = new LibraryMsFeatureDbBundle(feature,
          rs.getString("CID"), confidence, source, isQc);

      bundle.setLtrsReferenceId(rs.getString("LTRS_ID"));

      bundleList.add(bundle);
    }

    rs.close();
    pstmt.close();

    return bundleList;
  }

  /**
   * Loads one component row by id, whether top-level or tandem child, taking LIBRARY_ID from the
   * row itself, and returns null when no row matches. The mapping follows findComponentsByLibrary
   * except that ID_CONFIDENCE, ID_SOURCE and the formula name are trimmed before use.
   */
  public static LibraryMsFeatureDbBundle findFeatureBundle(String targetId, Connection conn) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT TARGET_ID, CID, NAME, RETENTION_TIME, RT_MIN, RT_MAX, DATE_LOADED, LAST_MODIFIED, ID_CONFIDENCE, ID_SOURCE, ENABLED, IS_QC, LTRS_ID, LIBRARY_ID FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE TARGET_ID = ?");

    pstmt.setString(1, targetId);
    ResultSet rs = pstmt.executeQuery();

    if (rs.next()) {
      LibraryMsFeature feature = new LibraryMsFeature(rs.getString("NAME"),
          rs.getDouble("RETENTION_TIME"), rs.getString("ENABLED"),
          rs.getString("TARGET_ID"),
          rs.getDate("DATE_LOADED").getTime(),
          rs.getDate("LAST_MODIFIED").getTime());
      feature.setLibraryId(rs.getString("LIBRARY_ID"));

      double min = rs.getDouble("RT_MIN");
      double max = rs.getDouble("RT_MAX");
      feature.setRtRange(new Range(min, max));
      boolean isQc = false;
      if (rs.getString("IS_QC").equals("Y")) {
        isQc = true;
      }

      CompoundIdentificationConfidence confidence = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
      String confidenceId = rs.getString("ID_CONFIDENCE");
      if (confidenceId != null) {
        confidence = CompoundIdentificationConfidence.getConfidenceByLevelId(confidenceId.trim());
      }

      String idSource = rs.getString("ID_SOURCE");
      CompoundIdSource source = CompoundIdSource.UNKNOWN;
      if (idSource != null) {
        source = CompoundIdSource.getIdSourceByName(idSource.trim());
      }
      // formulas do not have a separate cid associated with the record, but the name is actually
      // the formula and will parse out to instantiate an IMolecularFormula object
      if (source.equals(CompoundIdSource.FORMULA_GENERATOR)) {
        // Trimming matters here because the trimmed text is both parsed as a formula and used as
        // the identity's name and id.
        String formulaName = feature.getName().trim();
        IMolecularFormula formula = null;
        try {
          formula = MolecularFormulaManipulator.getMolecularFormula(formulaName,
              DefaultChemObjectBuilder.getInstance());
        } catch (Exception ex) {
        }

        if (formula != null) {
          CompoundIdentity cpd = new CompoundIdentity(formulaName, formulaName);
          MsFeatureIdentity identity = new MsFeatureIdentity(cpd, confidence);
          identity.setIdSource(CompoundIdSource.FORMULA_GENERATOR);

          // for formulas we need to assign confidence at runtime, based on presence/absence of rt
          if (feature.getRt() == 0.0) {
            identity.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS);
          }
          if (feature.getRt() > 0.0) {
            identity.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS_RT);
          }

          feature.setPrimaryIdentity(identity);
        }
      }

      LibraryMsFeatureDbBundle results = new LibraryMsFeatureDbBundle(feature,
          rs.getString("CID"), confidence, source, isQc);
      results.setLtrsReferenceId(rs.getString("LTRS_ID"));

      rs.close();
      pstmt.close();

      return results;
    }

    rs.close();
    pstmt.close();

    return null;
  }
  
  /**
   * One query per requested id on a single statement; ids with no row are skipped, and a repeated
   * id yields a repeated bundle because results go into a list in input order.
   */
  public static Collection<LibraryMsFeatureDbBundle> findFeaturesByTargetIds(Collection<String> targetList, Connection conn) throws SQLException {

    Collection<LibraryMsFeatureDbBundle> bundleList = new ArrayList<>();
    
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT TARGET_ID, CID, NAME, RETENTION_TIME, RT_MIN, RT_MAX, DATE_LOADED, LAST_MODIFIED, ID_CONFIDENCE, ID_SOURCE, ENABLED, IS_QC, LTRS_ID, LIBRARY_ID FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE TARGET_ID = ?");

    for (String targetId : targetList) {
      pstmt.setString(1, targetId);
      ResultSet rs = pstmt.executeQuery();

      while (rs.next()) {
        LibraryMsFeature feature = new LibraryMsFeature(rs.getString("NAME"),
            rs.getDouble("RETENTION_TIME"), rs.getString("ENABLED"),
            rs.getString("TARGET_ID"),
            rs.getDate("DATE_LOADED").getTime(),
            rs.getDate("LAST_MODIFIED").getTime());
        feature.setLibraryId(rs.getString("LIBRARY_ID"));

        double min = rs.getDouble("RT_MIN");
        double max = rs.getDouble("RT_MAX");
        feature.setRtRange(new Range(min, max));
        boolean isQc = false;
        if (rs.getString("IS_QC").equals("Y")) {
          isQc = true;
        }

        CompoundIdentificationConfidence confidence = CompoundIdentificationConfidence.UNKNOWN_ACCURATE_MASS_RT;
        String confidenceId = rs.getString("ID_CONFIDENCE");
        if (confidenceId != null) {
          confidence = CompoundIdentificationConfidence.getConfidenceByLevelId(confidenceId.trim());
        }

        String idSource = rs.getString("ID_SOURCE");
        CompoundIdSource source = CompoundIdSource.UNKNOWN;
        if (idSource != null) {
          source = CompoundIdSource.getIdSourceByName(idSource.trim());
        }
        // formulas do not have a separate cid associated with the record, but the name is actually
        // the formula and will parse out to instantiate an IMolecularFormula object
        if (source.equals(CompoundIdSource.FORMULA_GENERATOR)) {
          String formulaName = feature.getName().trim();
          IMolecularFormula formula = null;
          try {
            formula = MolecularFormulaManipulator.getMolecularFormula(formulaName,
                DefaultChemObjectBuilder.getInstance());
          } catch (Exception ex) {
          }

          if (formula != null) {
            CompoundIdentity cpd = new CompoundIdentity(formulaName, formulaName);
            MsFeatureIdentity identity = new MsFeatureIdentity(cpd, confidence);
            identity.setIdSource(CompoundIdSource.FORMULA_GENERATOR);

            // for formulas we need to assign confidence at runtime, based on presence/absence of rt
            if (feature.getRt() == 0.0) {
              identity.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS);
            }
            if (feature.getRt() > 0.0) {
              identity.setConfidenceLevel(CompoundIdentificationConfidence.ACCURATE_MASS_RT);
            }
            // Unlike the other two readers, the formula identity built here also receives LTRS_ID.
            identity.setLtrsReferenceId(rs.getString("LTRS_ID"));
            feature.setPrimaryIdentity(identity);
          }
        }

        LibraryMsFeatureDbBundle results = new LibraryMsFeatureDbBundle(feature,
            rs.getString("CID"), confidence, source, isQc);
        results.setLtrsReferenceId(rs.getString("LTRS_ID"));

        bundleList.add(results);
      }

      rs.close();
      
    }
    pstmt.close();

    return bundleList;
  }

  /**
   * Replaces any library spectrum the feature had with a new one, then fills it with computed
   * adduct spectra and stored isotope patterns. Formula and SMILES come from the primary identity,
   * so loadCompoundIdentity must run first; without an identity no adduct spectra are computed.
   */
  public static void loadLibrarySpectrum(LibraryMsFeature feature, Connection conn) throws SQLException {
    MassSpectrum librarySpectrum = new MassSpectrum();
    feature.setLibrarySpectrum(librarySpectrum);

    String formulaString = null;
    String smiles = null;
    if (feature.getPrimaryIdentity() != null && feature.getPrimaryIdentity().getCompoundIdentity() != null) {
      formulaString = feature.getPrimaryIdentity().getCompoundIdentity().getFormula();
      smiles = feature.getPrimaryIdentity().getCompoundIdentity().getSmiles();
    }

    IMolecularFormula cpdFormula = null;
    if (formulaString != null) {
      try {
        // A formula that fails to parse is printed and leaves cpdFormula null, which turns off the
        // formula-based adduct patterns below.
        cpdFormula = MolecularFormulaManipulator.getMolecularFormula(formulaString, DefaultChemObjectBuilder.getInstance());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // an isotope label in the SMILES looks like "[13C"
    boolean containsIsotopeLabel = false;
    if (smiles != null) {
      // Example: "[13CH3]" matches, while "[NH4+]" and "C[C@H]" do not, since a digit must
      // directly follow the bracket.
      final Pattern pattern = Pattern.compile("(\\[\\d+)");
      final Matcher matcher = pattern.matcher(smiles);
      containsIsotopeLabel = matcher.find();
    }

    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT ADDUCT FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT_ADDUCT WHERE TARGET_ID = ?");

    pstmt.setString(1, feature.getUniqueId());

    final ResultSet rs = pstmt.executeQuery();
    while (rs.next()) {

      String adductName = rs.getString(1);
      // Names the cache cannot resolve are skipped; they are printed only when
      // ChemistryUtils.isAdductKnown also returns false.
      ChemicalModification adduct = ChemicalModificationCache.findModification(adductName);
      if (adduct == null) {
        if (!ChemistryUtils.isAdductKnown(adductName)) {
          System.out.println("Adduct '" + adductName + "' not in database \u00e2\u20ac\u201d compound: " + feature.getName());
        }
        continue;
      }

      Collection<MsPoint> cpdSpectrum = null;
      // A SMILES isotope label takes precedence: the pattern is then computed from SMILES, and the
      // formula with SpectrumUtils.DEFAULT_ENRICHMENT_PERCENT is used only for unlabelled
      // compounds.
      if (containsIsotopeLabel) {
        cpdSpectrum = SpectrumUtils.smilesIsotopePattern(smiles, adduct);
      } else {
        if (cpdFormula != null) {
          // adduct charged pattern
          cpdSpectrum = SpectrumUtils.molecularPattern(cpdFormula, adduct, SpectrumUtils.DEFAULT_ENRICHMENT_PERCENT);
        }
      }

      if (cpdSpectrum != null) {

        // filtered adduct spectrum
        librarySpectrum.addSpectrumForAdduct(adduct,
            SpectrumUtils.mostIntensiveBucketList(cpdSpectrum, 100., MassErrorType.mDa));
      }
    }
    rs.close();
    pstmt.close();

    // Stored isotope-pattern peaks are grouped by PATTERN_ID into the spectrum's pattern map; rows
    // without a PATTERN_ID, such as those from insertParentPeak, are excluded.
    PreparedStatement pstmtPattern = conn.prepareStatement(
        "SELECT PATTERN_ID, MZ, INTENSITY FROM CLUSTERFINDER.MS_LIBRARY_PEAK "
            + "WHERE PATTERN_ID IS NOT NULL AND TARGET_ID = ?");

    pstmtPattern.setString(1, feature.getUniqueId());

    final ResultSet rsPattern = pstmtPattern.executeQuery();
    while (rsPattern.next()) {
      String patternId = rsPattern.getString("PATTERN_ID");
      MsPoint pt = new MsPoint(rsPattern.getDouble("MZ"), rsPattern.getDouble("INTENSITY"));
      // Example: rows (P1, 100.0), (P1, 101.0), (P2, 150.0) produce P1 with two points and P2 with
      // one, each list in the order the rows arrive.
      if (librarySpectrum.getPattern(patternId) == null) {
        librarySpectrum.getPatternMap().put(patternId, new ArrayList<>());
      }
      librarySpectrum.getPattern(patternId).add(pt);
    }

    rsPattern.close();
    pstmtPattern.close();

  }

  /**
   * Rebuilds each tandem child row of the feature as a TandemMassSpectrum, restores its spectrum
   * identity, parent adduct and parent pattern key, loads its peaks, and adds it through
   * feature.getSpectrum().addTandemMs.
   */
  public static void loadTandemSpectra(LibraryMsFeature feature, Connection conn) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement("SELECT TARGET_ID, MS_LEVEL, "
        + "FRAG_VOLTAGE, CID_VALUE, SPECTRUM_SOURCE_TYPE, SPECTRUM_SOURCE_NAME, "
        + "SPECTRUM_SOURCE_ID, MSMS_PARENT_ADDUCT, MSMS_PARENT_PATTERN "
        + "FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE PARENT_TARGET_ID = ?");

    pstmt.setString(1, feature.getUniqueId());

    ResultSet rs = pstmt.executeQuery();

    while (rs.next()) {

      TandemMassSpectrum msms = new TandemMassSpectrum(rs.getString("TARGET_ID"),
          rs.getInt("MS_LEVEL"), rs.getDouble("FRAG_VOLTAGE"),
          rs.getDouble("CID_VALUE"));

      // Reverses insertTandemSpectrum's source columns: DATABASE and LIBRARY rows rebuild their
      // named source and id through EnumParser, and any other source keeps only its type.
      SpectrumSource source = EnumParser.findSpectrumSource(rs.getString("SPECTRUM_SOURCE_TYPE"));
      if (source.equals(SpectrumSource.DATABASE)) {
        CompoundDatabase db = EnumParser.findCompoundDatabase(rs.getString("SPECTRUM_SOURCE_NAME"));
        SpectrumIdentity id = new SpectrumIdentity(db, rs.getString("SPECTRUM_SOURCE_ID"));
        msms.setSpectrumIdentity(id);
      } else if (source.equals(SpectrumSource.LIBRARY)) {
        MassSpectraLibrary library = EnumParser.findMassSpectraLibrary(rs.getString("SPECTRUM_SOURCE_NAME"));
        SpectrumIdentity id = new SpectrumIdentity(library, rs.getString("SPECTRUM_SOURCE_ID"));
        msms.setSpectrumIdentity(id);
      } else {
        SpectrumIdentity id = new SpectrumIdentity(source);
        msms.setSpectrumIdentity(id);
      }

      msms.setParentPatternKey(rs.getString("MSMS_PARENT_PATTERN"));
      msms.setParentAdduct(ChemicalModificationCache.findModification(rs.getString("MSMS_PARENT_ADDUCT")));

      // Peaks are loaded on the same connection before the spectrum is attached, one extra query
      // per tandem spectrum.
      loadSpectrumPeaks(msms, conn);

      feature.getSpectrum().addTandemMs(msms);
    }

    rs.close();
    pstmt.close();

  }

  /**
   * Each pattern row becomes a fragment of its C12 and C13 peaks, and a second query per pattern
   * adds its stored formulas; fragments are appended to feature.getIroaFragments(), which must be
   * non-null.
   */
  public static void loadIroaFragments(LibraryMsFeature feature, Connection conn) throws SQLException {
    PreparedStatement selectIroaFragmentsStatement = conn.prepareStatement("SELECT PATTERN_ID, "
        + "C12_MZ, "
        + "C12_INTENSITY, "
        + "C13_MZ, "
        + "C13_INTENSITY "
        + "FROM CLUSTERFINDER.IROA_MSMS_PATTERN WHERE TARGET_ID = ?");
    
    PreparedStatement selectFormulasStatement = conn.prepareStatement("SELECT MOL_FORMULA, MASS_ERROR FROM CLUSTERFINDER.IROA_MSMS_PATTERN_FORMULA WHERE PATTERN_ID = ?");
    
    Collection<IROAmsmsFragment> fragments = new HashSet<>();
    IChemObjectBuilder builder = DefaultChemObjectBuilder.getInstance();

    selectIroaFragmentsStatement.setString(1, feature.getUniqueId());

    ResultSet rs = selectIroaFragmentsStatement.executeQuery();

    while (rs.next()) {

      MsPoint c12peak = new MsPoint(rs.getDouble("C12_MZ"), rs.getDouble("C12_INTENSITY"));
      MsPoint c13peak = new MsPoint(rs.getDouble("C13_MZ"), rs.getDouble("C13_INTENSITY"));

      IROAmsmsFragment fragment = new IROAmsmsFragment(c12peak, c13peak);
      
      selectFormulasStatement.setString(1, rs.getString("PATTERN_ID"));
      ResultSet rsFormulas = selectFormulasStatement.executeQuery();
      while (rsFormulas.next()) {
        // Each MOL_FORMULA text is parsed back with CDK using the shared builder and added to the
        // fragment.
        IMolecularFormula formula = MolecularFormulaManipulator.getMolecularFormula(rsFormulas.getString("MOL_FORMULA"), builder);
        fragment.addFormula(formula);
      }
      rsFormulas.close();
      feature.getIroaFragments().add(fragment);
    }

    rs.close();
    selectIroaFragmentsStatement.close();
    selectFormulasStatement.close();
  }

  /**
   * Splits the tandem spectrum's peak rows by IS_PARENT: 1 becomes the precursor and anything else
   * a fragment peak. A NULL IS_PARENT reads as 0 through getInt, and if several rows are flagged 1
   * the last one read wins.
   */
  public static void loadSpectrumPeaks(TandemMassSpectrum msms, Connection conn) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT MZ, INTENSITY, IS_PARENT FROM CLUSTERFINDER.MS_LIBRARY_PEAK WHERE TARGET_ID = ?");

    pstmt.setString(1, msms.getUniqueId());

    ResultSet rs = pstmt.executeQuery();

    while (rs.next()) {
      MsPoint pt = new MsPoint(rs.getDouble("MZ"), rs.getDouble("INTENSITY"));
      if (rs.getInt("IS_PARENT") == 1) {
        msms.setParent(pt);
      } else {
        msms.getSpectrum().add(pt);
      }
    }

    rs.close();
    pstmt.close();

  }

  /**
   * Each COMPOUND_DATA row with this accession replaces the primary identity, so with several rows
   * the last one read wins. The confidence is set to ACCURATE_MASS_RT whatever ID_CONFIDENCE held,
   * and the neutral mass is taken from EXACT_MASS.
   */
  public static void loadCompoundIdentity(LibraryMsFeature feature, String cid, boolean isQc, Connection conn) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES, INCHIKEY "
            + "FROM CLUSTERFINDER.COMPOUND_DATA D WHERE D.ACCESSION = ?");
    pstmt.setString(1, cid);

    ResultSet rs = pstmt.executeQuery();
    while (rs.next()) {
      CompoundDatabase database = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
      CompoundIdentity cpd = new CompoundIdentity(
          database,
          cid,
          rs.getString("CPD_NAME"),
          rs.getString("CPD_NAME"),
          rs.getString("CHEMICAL_FORMULA"),
          rs.getDouble("EXACT_MASS"),
          rs.getString("SMILES"));
      cpd.setInChiKey(rs.getString("INCHIKEY"));

      // When getDatabaseByName finds no database, the feature id and accession are printed and the
      // feature's identity is left as it was.
      if (database != null) {
        MsFeatureIdentity identity = new MsFeatureIdentity(cpd,
            CompoundIdentificationConfidence.ACCURATE_MASS_RT);
        identity.setQcStandard(isQc);
        identity.setIdentityName(feature.getName());
        feature.setPrimaryIdentity(identity);
        feature.setNeutralMass(cpd.getExactMass());
      } else {
        System.out.println(feature.getUniqueId() + " : " +  cid);
      }
    }

    rs.close();
    pstmt.close();

  }

  /**
   * Adds each stored note for the feature's id through addAnnotation; both date columns must be
   * non-null.
   */
  public static void loadAnnotations(LibraryMsFeature feature, Connection conn) throws SQLException {
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT ANNOTATION_ID, NOTE_TEXT, ADDED_ON, EDITED_ON "
            + "FROM CLUSTERFINDER.MS_LIBRARY_ANNOTATION WHERE TARGET_ID = ?");

    pstmt.setString(1, feature.getUniqueId());

    ResultSet rs = pstmt.executeQuery();
    while (rs.next()) {
      feature.addAnnotation(new FeatureTextAnnotation(rs.getString("ANNOTATION_ID"),
          rs.getString("NOTE_TEXT"),
          rs.getDate("ADDED_ON").getTime(),
          rs.getDate("EDITED_ON").getTime()
      ));
    }

    rs.close();
    pstmt.close();
  }

  public static LibraryMsFeature getFeature(String targetId) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    LibraryMsFeature feature = loadFeature(targetId, conn);
    DerbyDatabase.releaseConnection(conn);
    return feature;
  }

  /**
   * The compound identity must be in place before loadLibrarySpectrum, which computes adduct
   * spectra from its formula or SMILES. A missing row returns null, and a bundle without a CID
   * skips the identity step, so only formula-generator features then carry an identity.
   */
  public static LibraryMsFeature loadFeature(String targetId, Connection conn) throws Exception {
    LibraryMsFeatureDbBundle bundle = findFeatureBundle(targetId, conn);

    if (bundle == null) {
      return null;
    }

    LibraryMsFeature feature = bundle.getFeature();

    if (bundle.getConmpoundDatabaseAccession() != null) {
      loadCompoundIdentity(feature, bundle.getConmpoundDatabaseAccession(), bundle.isQcStandard(), conn);
    }

    loadLibrarySpectrum(feature, conn);
    loadTandemSpectra(feature, conn);
    loadIroaFragments(feature, conn);
    loadAnnotations(feature, conn);

    return feature;
  }

  /**
   * Takes a list of target_ids and returns a map of the isQc boolean flag
   *
   * @param targetList
   * @return
   * @throws Exception
   */
  public static Map<String, Boolean> getQcFlags(Collection<String> targetList) throws Exception {

    // One query per id; ids with no row are absent from the map and IS_QC must be non-null. The
    // TreeMap returns ids in sorted order whatever the input order.
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement(
        "SELECT IS_QC FROM CLUSTERFINDER.MS_LIBRARY_COMPONENT WHERE TARGET_ID = ?");

    Map<String, Boolean> map = new TreeMap<>();

    ResultSet rs = null;

    for (String targetId : targetList) {
      pstmt.setString(1, targetId);

      rs = pstmt.executeQuery();

      while (rs.next()) {
        Boolean isQc = false;
        if (rs.getString("IS_QC").equals("Y")) {
          isQc = true;
        }

        map.put(targetId, isQc);
      }
    }

    if (rs != null) {
      rs.close();
    }
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    return map;
  }

  /**
   * Takes a list of target_ids and finds the matching compound records in COMPOUND_DATA.
   * Returns a TreeMap of target id to identity.
   *
   * @param targetList
   * @return
   * @throws Exception
   */
  public static Map<String, MsFeatureIdentity> getIdentitiesByTargetIds(Collection<String> targetList, String libraryId) throws Exception {
    // For each target, joins COMPOUND_DATA to the component row on CID and builds an
    // ACCURATE_MASS_RT identity, then reads IS_QC from MS_LIBRARY_KEY to set the QC flag. Targets
    // without a matching compound are absent from the map, and libraryId must be non-null.
    TreeMap<String, MsFeatureIdentity> map = new TreeMap<>();

    Connection conn = DerbyDatabase.getConnection();

    ResultSet rs = null;

    ResultSet rsQc = null;
    PreparedStatement pstmt = null;

    for (String targetId : targetList) {

      String sql = "SELECT D.ACCESSION, D.SOURCE_DATABASE, D.CPD_NAME, D.CHEMICAL_FORMULA, D.EXACT_MASS, D.SMILES "
          + "FROM CLUSTERFINDER.COMPOUND_DATA D, CLUSTERFINDER.MS_LIBRARY_COMPONENT C WHERE D.ACCESSION = C.CID "
          + "AND C.TARGET_ID = ?";

      PreparedStatement pstmt1 = conn.prepareStatement(sql);

      pstmt1.setString(1, targetId);

      rs = pstmt1.executeQuery();

      while (rs.next()) {

        String databaseName = rs.getString("SOURCE_DATABASE");
        CompoundDatabase database = null;
        // SOURCE_DATABASE is matched against each CompoundDatabase's toString(); no match leaves
        // the database null in the identity.
        for (CompoundDatabase db : CompoundDatabase.values()) {
          if (db.toString().equals(databaseName)) {
            database = db;
            break;
          }
        }

        String accession = rs.getString("ACCESSION");
        String name = rs.getString("CPD_NAME");
        String formula = rs.getString("CHEMICAL_FORMULA");
        double exactMass = rs.getDouble("EXACT_MASS");
        String smiles = rs.getString("SMILES");

        CompoundIdentity cid = new CompoundIdentity(database, accession, name, name, formula, exactMass, smiles);

        map.put(targetId, new MsFeatureIdentity(cid, CompoundIdentificationConfidence.ACCURATE_MASS_RT));
      }
      rs.close();
      pstmt1.close();

      // A non-empty libraryId restricts the QC lookup to that library, while an empty one matches
      // the target in any library. If several rows come back the last one read sets the flag,
      // which is applied only when an identity was found above.
      if (!libraryId.isEmpty()) {
        pstmt = conn.prepareStatement("SELECT IS_QC FROM CLUSTERFINDER.MS_LIBRARY_KEY K WHERE K.LIBRARY_ID = ? AND K.TARGET_ID = ?");
        pstmt.setString(1, libraryId);
        pstmt.setString(2, targetId);
        rsQc = pstmt.executeQuery();
      } else {
        pstmt = conn.prepareStatement("SELECT IS_QC FROM CLUSTERFINDER.MS_LIBRARY_KEY K WHERE K.TARGET_ID = ?");
        pstmt.setString(1, targetId);
        rsQc = pstmt.executeQuery();
      }

      while (rsQc.next()) {
        Boolean isQc = false;
        if (rsQc.getString("IS_QC").equals("Y")) {
          isQc = true;
        }
        if (map.get(targetId) != null) {
          map.get(targetId).setQcStandard(isQc);
        }
      }

      rsQc.close();
      pstmt.close();
    }

    if (rs != null) {
      rs.close();
    }
    if (rsQc != null) {
      rsQc.close();
    }
    if (pstmt != null) {
      pstmt.close();
    }
    DerbyDatabase.releaseConnection(conn);
    return map;
  }

  /**
   * Returns Regular libraries of one polarity sorted by name; dates and the enabled flag are not
   * read, so those fields keep whatever the CompoundLibrary constructor gives them.
   */
  public static Collection<CompoundLibrary> findRegularLibraries(Polarity polarity) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement("SELECT A.LIBRARY_ID, A.LIBRARY_NAME, A.DESCRIPTION, A.POLARITY, A.LIBRARY_TYPE "
        + "FROM CLUSTERFINDER.MS_LIBRARY A WHERE LIBRARY_TYPE = ? AND A.POLARITY = ? ORDER BY A.LIBRARY_NAME");

    pstmt.setString(1, MsLibraryType.Regular.name());
    pstmt.setString(2, polarity.name());

    ResultSet rs = pstmt.executeQuery();

    Collection<CompoundLibrary> libraryList = new ArrayList<>();
    while (rs.next()) {

      libraryList.add(new CompoundLibrary(rs.getString("LIBRARY_ID"), rs.getString("LIBRARY_NAME"),
          rs.getString("DESCRIPTION"), rs.getString("POLARITY"), rs.getString("LIBRARY_TYPE")));

    }

    rs.close();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    return libraryList;
  }
  
  /**
   * Both sides are upper-cased, so "Plasma" counts as unavailable when "PLASMA" exists;
   * libraryName must be non-null.
   */
  public static boolean isLibraryNameAvailable(String libraryName) throws Exception {
    boolean flag = true;
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement("SELECT LIBRARY_ID FROM "
        + "CLUSTERFINDER.MS_LIBRARY WHERE UPPER(LIBRARY_NAME) = ?");

    pstmt.setString(1, libraryName.toUpperCase());

    ResultSet rs = pstmt.executeQuery();
    if (rs.next()) {
      flag = false;
    }

    rs.close();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    return flag;
  }
  
  /**
   * Maps external adduct names to internal ones; a repeated EXTERNAL_NAME keeps the last row read,
   * and the TreeMap iterates in external-name order.
   */
  public static Map<String, String> getAdductCrossref() throws Exception {
    Map<String, String> map = new TreeMap<>();
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement("SELECT EXTERNAL_NAME, INTERNAL_NAME FROM CLUSTERFINDER.ADDUCT_CROSSREF");
    ResultSet rs = pstmt.executeQuery();
    while (rs.next()) {
      map.put(rs.getString("EXTERNAL_NAME"), rs.getString("INTERNAL_NAME"));
    }
    rs.close();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);

    return map;
  }
  
  /**
   * Tries six lookups in a fixed order and returns CompoundDao.getByAccession for the first that
   * yields an accession, releasing the connection before that call: direct accession per source
   * database, cross-reference per source database, upper-cased name among uncharged compounds,
   * upper-cased synonym among uncharged compounds, exact SMILES, then COMPOUND_MAPPING by
   * upper-cased name. Returns null if all fail; the name must be non-null.
   */
  public static CompoundIdentity resolveCompound(CompoundIdentity cpd) throws Exception {

    Connection conn = DerbyDatabase.getConnection();

    String sql;
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    String accession = null;

    if (!cpd.getDbIdMap().isEmpty()) {
      sql = "SELECT ACCESSION FROM CLUSTERFINDER.COMPOUND_DATA  WHERE ACCESSION = ? AND SOURCE_DATABASE = ?";
      pstmt = conn.prepareStatement(sql);
      // Entries are tried in the map's iteration order, with the database's enum name() as
      // SOURCE_DATABASE, and the first entry that finds a row ends the search. Example: with
      // entries for two databases where only the second matches, the second's accession is
      // returned.
      for (Map.Entry<CompoundDatabase, String> entry : cpd.getDbIdMap().entrySet()) {
        pstmt.setString(1, entry.getValue());
        pstmt.setString(2, entry.getKey().name());
        rs = pstmt.executeQuery();
        if (rs.next()) {
          accession = rs.getString("ACCESSION");
        }
        if (accession != null) {
          rs.close();
          pstmt.close();
          DerbyDatabase.releaseConnection(conn);
          return CompoundDao.getByAccession(accession);
        }
        rs.close();
      }
      pstmt.close();

      // Reached only when no entry matched COMPOUND_DATA directly; the same entries are then
      // looked up as SOURCE_ACCESSION and SOURCE_DB in COMPOUND_CROSSREF.
      sql = "SELECT ACCESSION FROM CLUSTERFINDER.COMPOUND_CROSSREF WHERE SOURCE_ACCESSION = ? AND SOURCE_DB = ?";
      PreparedStatement pstmt2 = conn.prepareStatement(sql);
      for (Map.Entry<CompoundDatabase, String> entry : cpd.getDbIdMap().entrySet()) {
        pstmt2.setString(1, entry.getValue());
        pstmt2.setString(2, entry.getKey().name());
        rs = pstmt2.executeQuery();
        if (rs.next()) {
          accession = rs.getString("ACCESSION");
        }
        if (accession != null) {
          rs.close();
          pstmt2.close();
          DerbyDatabase.releaseConnection(conn);
          return CompoundDao.getByAccession(accession);
        }
        rs.close();
      }
      pstmt2.close();
    }

    // Name lookups require CHARGE = 0, so a charged compound with the same name is never returned
    // by this step or the synonym step; only the first row is used when several names match.
    sql = "SELECT ACCESSION FROM CLUSTERFINDER.COMPOUND_DATA WHERE UPPER(CPD_NAME) = ? AND CHARGE = 0";
    PreparedStatement pstmt3 = conn.prepareStatement(sql);
    pstmt3.setString(1, cpd.getName().toUpperCase());

    rs = pstmt3.executeQuery();

    if (rs.next()) {
      accession = rs.getString("ACCESSION");
    }

    if (accession != null) {
      rs.close();
      pstmt3.close();
      DerbyDatabase.releaseConnection(conn);
      return CompoundDao.getByAccession(accession);
    }

    rs.close();
    pstmt3.close();

    sql = "SELECT D.ACCESSION FROM CLUSTERFINDER.COMPOUND_SYNONYM S, CLUSTERFINDER.COMPOUND_DATA D WHERE UPPER(S.CPD_NAME) = ? AND S.ACCESSION = D.ACCESSION AND D.CHARGE = 0 ";
    PreparedStatement pstmt4 = conn.prepareStatement(sql);

    pstmt4.setString(1, cpd.getName().toUpperCase());

    rs = pstmt4.executeQuery();

    if (rs.next()) {
      accession = rs.getString("ACCESSION");
    }

    if (accession != null) {
      rs.close();
      pstmt4.close();
      DerbyDatabase.releaseConnection(conn);
      return CompoundDao.getByAccession(accession);
    }

    rs.close();
    pstmt4.close();

    // The SMILES step is skipped for null, empty or blank SMILES, and the stored string is
    // compared as given, without upper-casing.
    if (cpd.getSmiles() != null && !cpd.getSmiles().isEmpty() && !cpd.getSmiles().trim().isEmpty()) {
      sql = "SELECT ACCESSION FROM CLUSTERFINDER.COMPOUND_DATA WHERE SMILES = ?";
      PreparedStatement pstmt5 = conn.prepareStatement(sql);

      pstmt5.setString(1, cpd.getSmiles());

      rs = pstmt5.executeQuery();

      if (rs.next()) {
        accession = rs.getString("ACCESSION");
      }
      if (accession != null) {
        rs.close();
        pstmt5.close();
        DerbyDatabase.releaseConnection(conn);
        return CompoundDao.getByAccession(accession);
      }

      rs.close();
      pstmt5.close();
    }

    // The last lookup matches COMPOUND_MAPPING by upper-cased NAME; failing it, the method returns
    // null.
    sql = "SELECT ACCESSION FROM CLUSTERFINDER.COMPOUND_MAPPING WHERE UPPER(NAME) = ?";
    PreparedStatement pstmt6 = conn.prepareStatement(sql);

    pstmt6.setString(1, cpd.getName().toUpperCase());
    final ResultSet rs6 = pstmt6.executeQuery();

    if (rs6.next()) {
      accession = rs6.getString("ACCESSION");
    }

    if (accession != null) {
      rs6.close();
      pstmt6.close();
      DerbyDatabase.releaseConnection(conn);

      return CompoundDao.getByAccession(accession);
    }

    rs6.close();

    if (rs6 != null) {
      rs6.close();
    }

    pstmt6.close();
    DerbyDatabase.releaseConnection(conn);

    return null;
  }
  
  /**
   * Filters the result of getAllLibraries, so the list keeps that TreeSet's order;
   * getNonIroaLibraries returns the complement.
   */
  public static Collection<CompoundLibrary> getIroaLibraries() throws Exception {
    return getAllLibraries().stream().filter(l -> l.getLibraryType().equals(MsLibraryType.IROA)).collect(
        Collectors.toList());
  }
  
  public static Collection<CompoundLibrary> getNonIroaLibraries() throws Exception {
    return getAllLibraries().stream().filter(l -> !l.getLibraryType().equals(MsLibraryType.IROA)).collect(
        Collectors.toList());
  }
  
  /**
   * Stores only the two feature ids as a numerator and denominator pair, so both features must
   * already have unique ids; the overload below writes the same row from a
   * LibraryFeatureRatioPair.
   */
  public static void insertRatioPair(LibraryMsFeature numerator, LibraryMsFeature denominator) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement("INSERT INTO CLUSTERFINDER.LIBRARY_RATIO_PAIRS (NUMERATOR_ID, DENOMINATOR_ID)"
        + " VALUES (?, ?)");
    
    pstmt.setString(1, numerator.getUniqueId());
    pstmt.setString(2, denominator.getUniqueId());
    
    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }
  
  public static void insertRatioPair(LibraryFeatureRatioPair pair) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement("INSERT INTO CLUSTERFINDER.LIBRARY_RATIO_PAIRS (NUMERATOR_ID, DENOMINATOR_ID)"
        + " VALUES (?, ?)");
    
    pstmt.setString(1, pair.getNumerator().getUniqueId());
    pstmt.setString(2, pair.getDenominator().getUniqueId());
    
    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }
  
  public static Collection<LibraryFeatureRatioPair> getRatioPairs() throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    Collection<LibraryFeatureRatioPair> pairList = loadRatioPairs(conn);
    DerbyDatabase.releaseConnection(conn);
    return pairList;
  }
  
  /**
   * Each pair row triggers two full loadFeature calls on the same connection, so a feature
   * appearing in several pairs is loaded once per appearance, and an id with no component row
   * gives a null side in its pair. The HashSet's de-duplication depends on
   * LibraryFeatureRatioPair's equals and hashCode.
   */
  public static Collection<LibraryFeatureRatioPair> loadRatioPairs(Connection conn) throws Exception {
    Collection<LibraryFeatureRatioPair> pairList = new HashSet<>();
    
    PreparedStatement pstmt = conn.prepareStatement("SELECT NUMERATOR_ID, DENOMINATOR_ID FROM CLUSTERFINDER.LIBRARY_RATIO_PAIRS");
    ResultSet rs = pstmt.executeQuery();
    
    while (rs.next()) {
      LibraryMsFeature numerator = loadFeature(rs.getString("NUMERATOR_ID"), conn);
      LibraryMsFeature denominator = loadFeature(rs.getString("DENOMINATOR_ID"), conn);
      LibraryFeatureRatioPair pair = new LibraryFeatureRatioPair(numerator, denominator);
      pairList.add(pair);
    }
    
    rs.close();
    pstmt.close();

    return pairList;
  }
  
  /**
   * Both ids must match, so direction matters: deleting the pair (A, B) leaves a stored (B, A) row
   * in place.
   */
  public static void deleteRatioPair(LibraryFeatureRatioPair pair) throws Exception {
    Connection conn = DerbyDatabase.getConnection();
    PreparedStatement pstmt = conn.prepareStatement("DELETE FROM CLUSTERFINDER.LIBRARY_RATIO_PAIRS WHERE NUMERATOR_ID = ? AND "
        + "DENOMINATOR_ID = ?");
    
    pstmt.setString(1, pair.getNumerator().getUniqueId());
    pstmt.setString(2, pair.getDenominator().getUniqueId());
    
    pstmt.executeUpdate();
    pstmt.close();
    DerbyDatabase.releaseConnection(conn);
  }
}
