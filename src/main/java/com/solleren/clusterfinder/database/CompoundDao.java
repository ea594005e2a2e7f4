/*
 * Reads and writes compound records in the CLUSTERFINDER schema and maps result rows into
 * CompoundIdentity, CompoundNameSet and MsFeatureIdentity objects. The public get/find methods
 * borrow a connection from DerbyDatabase, run their query and release it. The load methods take
 * the caller's connection and leave it open, so several can share one connection, as insert does
 * when it reads back its own row through loadByAccession. Every compound row mapper passes its
 * open ResultSet to readLogPValues so that missing logP columns stay null. The write methods
 * insert a compound with its synonyms, or replace a compound's synonyms and primary name.
 */
package com.solleren.clusterfinder.database;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.CompoundNameSet;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.CompoundIdSource;
import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;
import com.solleren.clusterfinder.data.enums.CompoundNameCategory;
import com.solleren.clusterfinder.utils.SpectrumUtils;
import com.solleren.clusterfinder.utils.Range;
import com.solleren.clusterfinder.utils.LikeEscaper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state; every member is static, and each call prepares its own statements and closes
 * them before returning.
 */
public class CompoundDao {
    
    /**
     * Copies the three logP columns into iden, keeping SQL NULL as a Java null instead of 0.0.
     * Each wasNull() check must come right after its own getDouble call. The columns must be in
     * the result set.
     */
    private static void readLogPValues(CompoundIdentity iden, ResultSet rs) throws SQLException{
        
        // Returns without touching rs when there is no identity, so rows can be read without a
        // separate null check.
        if (iden == null){
            return;
        }
        
        double logP = rs.getDouble("XLOGP3");
        iden.setXLogP3(rs.wasNull() ? null : logP);
        
        logP = rs.getDouble("XLOGP_CALC");
        iden.setXLogPCalc(rs.wasNull() ? null : logP);
        
        logP = rs.getDouble("DISCOVERY_LOGP");
        iden.setDiscoveryLogP(rs.wasNull() ? null : logP);
        
    }
    
    /**
     * Wraps loadByAccession with its own connection; returns null when no COMPOUND_DATA row has
     * this accession.
     */
    public static CompoundIdentity getByAccession(String accession) throws Exception{
        
        Connection con = DerbyDatabase.getConnection();
        CompoundIdentity iden = loadByAccession(accession, con);
        
        DerbyDatabase.releaseConnection(con);

        return iden;

    }
    
    /**
     * Fetch compound from the compound table by accession
     */
    public static CompoundIdentity loadByAccession(String accession, Connection con) throws Exception{
        
        // Stays null when no row matches. If several rows match, each pass replaces iden, so the
        // last row read is returned.
        CompoundIdentity iden = null;
        
        PreparedStatement ps = con.prepareStatement("SELECT SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES, INCHIKEY, XLOGP3, XLOGP_CALC, DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA WHERE ACCESSION = ?");
        
        ps.setString(1, accession);
        
        ResultSet rs = ps.executeQuery();
        
        while (rs.next()){
            
            CompoundDatabase source = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
            String name = rs.getString("CPD_NAME");
            String formula = rs.getString("CHEMICAL_FORMULA");
            double mass = rs.getDouble("EXACT_MASS");
            String smiles = rs.getString("SMILES");

            // The fourth constructor argument is null here, while loadBySmiles passes the name in
            // that slot.
            iden = new CompoundIdentity(source, accession, name, null, formula, mass, smiles);
            iden.setInChiKey( rs.getString("INCHIKEY") );
            
            // Must run inside the loop, while rs is still on the row that built iden.
            CompoundDao.readLogPValues(iden, rs);
            
        }
        
        rs.close();
        ps.close();
        
        return iden;
        
    }
    
    /**
     * Wraps loadByFormula with a borrowed connection that is released after the rows are read.
     */
    public static Collection<CompoundIdentity> findByFormula(String formula) throws Exception{
        
        Connection con = DerbyDatabase.getConnection();
        Collection<CompoundIdentity> out = loadByFormula(formula, con);
        DerbyDatabase.releaseConnection(con);
        
        return out;
        
    }

    /**
     * Find compounds in the compound table by formula
     * @param formula Chemical formula
     * @param con Database connection
     * @return List of compounds
     */
    public static Collection<CompoundIdentity> loadByFormula(String formula, Connection con) throws Exception{

        // Returns an empty list, not null, when no compound has exactly this formula string.
        Collection<CompoundIdentity> out = new ArrayList<>();

        PreparedStatement ps = con.prepareStatement("SELECT ACCESSION, SOURCE_DATABASE, CPD_NAME, EXACT_MASS, SMILES, INCHIKEY, XLOGP3, XLOGP_CALC, DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA WHERE CHEMICAL_FORMULA = ?");

        ps.setString(1, formula);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {

            CompoundDatabase source = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
            String name = rs.getString("CPD_NAME");
            String accession = rs.getString("ACCESSION");
            double mass = rs.getDouble("EXACT_MASS");
            String smiles = rs.getString("SMILES");

            // The formula argument is reused instead of being read back, because the WHERE clause
            // already requires the stored formula to equal it.
            CompoundIdentity iden = new CompoundIdentity(source, accession, name, null, formula, mass, smiles);
            iden.setInChiKey(rs.getString("INCHIKEY"));
            CompoundDao.readLogPValues(iden, rs);

            out.add(iden);

        }

        rs.close();
        ps.close();

        return out;
    }
    
    /**
     * Looks up a single target through the batch method; returns null when no compound is linked
     * to that target id.
     */
    public static CompoundIdentity getForTarget(String targetId) throws Exception{
        return findByTargetIds(Collections.singletonList(targetId)).get(targetId);
    }
    
    /**
     * Runs one join of COMPOUND_DATA and MS_LIBRARY_COMPONENT (CID = ACCESSION) per target id and
     * keys the results by target id in a TreeMap, so they come back in sorted id order. Ids with
     * no linked compound are absent. When one target links to several compounds, later rows
     * overwrite earlier ones, so only the last is kept. A repeated id is queried again and gets
     * the same entry.
     */
    public static Map<String, CompoundIdentity> findByTargetIds(Collection<String> targetIds) throws Exception{
        
        Map<String, CompoundIdentity> out = new TreeMap<>();
        
        Connection con = DerbyDatabase.getConnection();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        for (String id : targetIds){
            
            // A fresh statement is prepared and closed for each id, so rs and ps refer to the
            // current id's objects only.
            ps = con.prepareStatement("SELECT D.ACCESSION, D.SOURCE_DATABASE, D.CPD_NAME, D.CHEMICAL_FORMULA, D.EXACT_MASS, D.SMILES, D.INCHIKEY, D.XLOGP3, D.XLOGP_CALC, D.DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA D, CLUSTERFINDER.MS_LIBRARY_COMPONENT C WHERE D.ACCESSION = C.CID AND C.TARGET_ID = ?");
            
            ps.setString(1, id);
            
            rs = ps.executeQuery();
            
            
            while (rs.next()){

                // Resolves the source database by comparing each enum constant's toString() with
                // the stored text. If nothing matches, db stays null and the identity is built
                // with a null database.
                String dbName = rs.getString("SOURCE_DATABASE");
                CompoundDatabase db = null;
                for (CompoundDatabase d : CompoundDatabase.values()){
                    if (d.toString().equals(dbName)){
                        db = d;
                        break;
                    }
                }
                String accession = rs.getString("ACCESSION");
                String name = rs.getString("CPD_NAME");
                String formula = rs.getString("CHEMICAL_FORMULA");
                double mass = rs.getDouble("EXACT_MASS");
                String smiles = rs.getString("SMILES");

                CompoundIdentity iden = new CompoundIdentity(db, accession, name, null, formula, mass, smiles);
                iden.setInChiKey( rs.getString("INCHIKEY") );
                
                CompoundDao.readLogPValues(iden, rs);

                out.put(id, iden);
                
            }

            rs.close();
            ps.close();

        }
        
        DerbyDatabase.releaseConnection(con);
                
        return out;
    }
    
    /**
     * Wraps loadByDatabaseId with a borrowed connection; returns null when no row matches both
     * keys.
     */
    public static CompoundIdentity getByDatabaseId(CompoundDatabase db, String secondaryId) throws Exception {
        
        Connection con = DerbyDatabase.getConnection();
        CompoundIdentity iden = loadByDatabaseId(db, secondaryId, con);
        
        DerbyDatabase.releaseConnection(con);

        return iden;

    }
    
    /**
     * Requires a match on both the source database and the accession. Unlike the constructor-based
     * loaders, it fills a bare CompoundIdentity through setters and records the database and id
     * with addDbId. The selected ACCESSION and SOURCE_DATABASE columns are not read, because they
     * equal the arguments.
     */
    public static CompoundIdentity loadByDatabaseId(CompoundDatabase db, String id, Connection con) throws Exception {

        CompoundIdentity iden = null;
        
        PreparedStatement ps = con.prepareStatement("SELECT D.ACCESSION, D.SOURCE_DATABASE, D.CPD_NAME, D.CHEMICAL_FORMULA, D.EXACT_MASS, D.INCHIKEY, D.SMILES, D.XLOGP3, D.XLOGP_CALC, D.DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA D WHERE D.SOURCE_DATABASE = ? AND D.ACCESSION = ?");
        
        // The stored SOURCE_DATABASE text is compared against the enum constant's name(), so db
        // must not be null.
        ps.setString(1, db.name() );
        ps.setString(2, id);

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            
            // A new identity is built for each row, so only the last matching row survives.
            iden = new CompoundIdentity();
            
            iden.setCommonName( rs.getString("CPD_NAME") );
            iden.setFormula( rs.getString("CHEMICAL_FORMULA") );
            iden.setExactMass( rs.getDouble("EXACT_MASS") );
            iden.setSmiles( rs.getString("SMILES") );
            iden.setInChiKey( rs.getString("INCHIKEY") );
            
            iden.addDbId(db, id);
            
            CompoundDao.readLogPValues(iden, rs);
                        
        }
        
        rs.close();
        ps.close();
        
        return iden;
        
    }
    
    /**
     * Matches CID_LOOKUP names exactly (case-sensitive) and joins to COMPOUND_DATA by accession.
     * Returns null when nothing matches, and the last row's compound when several match.
     */
    public static CompoundIdentity findByCompoundName(String name) throws Exception{
        
        CompoundIdentity out = null;
        
        Connection con = DerbyDatabase.getConnection();
        
        PreparedStatement ps = con.prepareStatement("SELECT L.ACCESSION, D.SOURCE_DATABASE, D.CPD_NAME, D.CHEMICAL_FORMULA, D.EXACT_MASS, D.INCHIKEY, D.SMILES, D.XLOGP3, D.XLOGP_CALC, D.DISCOVERY_LOGP FROM CLUSTERFINDER.CID_LOOKUP L, CLUSTERFINDER.COMPOUND_DATA D WHERE L.CPD_NAME = ? AND L.ACCESSION = D.ACCESSION");
                
        ps.setString(1, name);
        
        ResultSet rs = ps.executeQuery();
    
        while (rs.next()) {
            
            out = new CompoundIdentity();
            
            out.setCommonName( rs.getString("CPD_NAME") );
            out.setFormula( rs.getString("CHEMICAL_FORMULA") );
            out.setExactMass( rs.getDouble("EXACT_MASS") );
            out.setSmiles( rs.getString("SMILES") );
            out.setInChiKey( rs.getString("INCHIKEY") );
            
            CompoundDao.readLogPValues(out, rs);
         
            String id = rs.getString("ACCESSION");
            String d = rs.getString("SOURCE_DATABASE");
            
            // Here the database is resolved through getName(). If no constant matches, no database
            // id is added and the accession is not recorded on the identity.
            for (CompoundDatabase db : CompoundDatabase.values()){
                if (db.getName().equals(d)){
                    out.addDbId(db, id);
                    break;
                }
            }

        }
        
        rs.close();
        ps.close();
        
        DerbyDatabase.releaseConnection(con);
        
        return out;
        
    }
    
    /**
     * Returns the PUBCHEM_ID of the last CID_LOOKUP row whose name equals the argument exactly, or
     * null when none does.
     */
    public static String findPubchemId(String name) throws Exception{
        
        String out = null;
        
        Connection con = DerbyDatabase.getConnection();
        
        PreparedStatement ps = con.prepareStatement("SELECT L.PUBCHEM_ID FROM CLUSTERFINDER.CID_LOOKUP L WHERE L.CPD_NAME = ?");
                
        ps.setString(1, name);
        
        ResultSet rs = ps.executeQuery();
    
        while (rs.next()) {

            out = rs.getString(1);

        }
        
        rs.close();
        ps.close();
        
        DerbyDatabase.releaseConnection(con);
        
        return out;
        
    }
    
    /**
     * Builds one SELECT from whichever criteria are given. An empty string skips the name,
     * formula, accession and InChIKey criteria, a null massRange skips the mass bounds, and numC
     * at zero or below skips the carbon count. The four string arguments must be non-null, because
     * isEmpty is called on each. Results are ordered by compound name, with DISTINCT removing
     * repeated rows.
     */
    public static List<CompoundIdentity> search(String name, boolean exactName, boolean searchSynonyms, String formula, String accession, 
            String inchiKey, Range massRange, int numC) throws Exception{
        
        List<CompoundIdentity> out = new ArrayList<>();
        
        Connection con = DerbyDatabase.getConnection();
        
        String sql = "";
        String sqlSynonymNamePredicate = "";
        
        // Each position holds the 1-based JDBC parameter index assigned to a criterion; 0 means
        // the criterion is not used and nothing is bound for it.
        int namePos = 0;
        int sqlNameSynonymPos = 0;
        int formulaPos = 0;
        int accessionPos = 0;
        int inchiKeyPos = 0;
        int rangeStartPos = 0;
        int rangeEndPos = 0;
        int numCPos = 0;
        
        ArrayList<String> predicates = new ArrayList<>();
        
        // '!' is the escape character for LIKE wildcards
        char escapeChar = 33;
        
        // Next free parameter index. Criteria take indices in the same order their placeholders
        // appear in the SQL, which keeps the bindings aligned.
        int n = 1;
        
        if (!name.isEmpty()){

            if (searchSynonyms){
                
                if (exactName){
                    sqlSynonymNamePredicate = "UPPER(S.CPD_NAME) = ?" ;
                }else{
                    // The {ESCAPE ...} clause is JDBC escape syntax that declares the LIKE escape
                    // character to the driver.
                    sqlSynonymNamePredicate = "UPPER(S.CPD_NAME) LIKE ? {ESCAPE '" + escapeChar +"'}";
                }
                
                // The synonym predicate is handled first, so it always gets index 1, and the SQL
                // places it before every other predicate to match.
                sqlNameSynonymPos = n++;
                
            }else{
                
                if (exactName){
                    predicates.add("UPPER(D.CPD_NAME) = ?" );
                }else{
                    predicates.add("UPPER(D.CPD_NAME) LIKE ? {ESCAPE '" + escapeChar +"'}");
                }

                namePos = n++;
            }
        }
        
        if (!formula.isEmpty()){
            predicates.add("D.CHEMICAL_FORMULA = ?" );
            formulaPos = n++;
        }
        
        if (!accession.isEmpty()){
            predicates.add("D.ACCESSION = ?");
            accessionPos = n++;
        }
        
        if (!inchiKey.isEmpty()){
            predicates.add("D.INCHIKEY = ?");
            inchiKeyPos = n++;
        }
        
        // The mass bounds are inclusive and take two consecutive indices, so rangeEndPos is always
        // rangeStartPos + 1.
        if (massRange != null){
            predicates.add("D.EXACT_MASS >= ? AND D.EXACT_MASS <= ?");
            rangeStartPos = n++;
            rangeEndPos = n++;
        }
        
        if (numC > 0){

            predicates.add("D.NUM_CARBONS = ?");

            numCPos = n++;

        }
        
        // Synonym search joins COMPOUND_SYNONYM on accession. DISTINCT then collapses a compound
        // that matches through several synonyms into one row. Example: name "ala", not exact,
        // formula "C3H7NO2" gives index 1 for the synonym LIKE and index 2 for the formula, with
        // subPred "AND D.CHEMICAL_FORMULA = ?".
        if ( !name.isEmpty() && searchSynonyms ){
            
            String subPred = "";

            // The leading "AND " is added only when other predicates exist, because the synonym
            // predicate and the join condition already open the WHERE clause.
            if (!predicates.isEmpty()){
                subPred = "AND " + StringUtils.join(predicates, " AND ");
            }
            
            sql = "SELECT DISTINCT D.ACCESSION, D.SOURCE_DATABASE, D.CPD_NAME, D.CHEMICAL_FORMULA, D.EXACT_MASS, D.INCHIKEY, D.SMILES, D.XLOGP3, D.XLOGP_CALC, D.DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA D, CLUSTERFINDER.COMPOUND_SYNONYM S WHERE " + sqlSynonymNamePredicate + " AND D.ACCESSION = S.ACCESSION " + subPred + " ORDER BY D.CPD_NAME ASC";
            
        }else{
            // Without synonym search, the predicates alone form the WHERE clause, joined with AND.
            sql = "SELECT DISTINCT D.ACCESSION, D.SOURCE_DATABASE, D.CPD_NAME, D.CHEMICAL_FORMULA, D.EXACT_MASS, D.INCHIKEY, D.SMILES, D.XLOGP3, D.XLOGP_CALC, D.DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA D WHERE " + StringUtils.join(predicates, " AND ") + " ORDER BY D.CPD_NAME ASC";
        }

        PreparedStatement ps = con.prepareStatement(sql);
        

        // The bound value is upper-cased to match the UPPER() applied to the column, so matching
        // ignores case. It is escaped with the same character named in the ESCAPE clause. For a
        // non-exact search it is wrapped in % so the name may appear anywhere, for example "ala"
        // becomes "%ALA%".
        if (sqlNameSynonymPos > 0){
            
            if (exactName){
                ps.setString(sqlNameSynonymPos, LikeEscaper.escapeSpecial(name, escapeChar).toUpperCase());
            }else{
                ps.setString(sqlNameSynonymPos, "%" + LikeEscaper.escapeSpecial(name, escapeChar).toUpperCase() + "%");
            }

        }
        
        if (namePos > 0){

            if (exactName){
                ps.setString(namePos, LikeEscaper.escapeSpecial(name, escapeChar).toUpperCase());
            }else{
                ps.setString(namePos, "%" + LikeEscaper.escapeSpecial(name, escapeChar).toUpperCase() + "%");
            }

        }
        
        if (formulaPos > 0){
            ps.setString(formulaPos, formula);
        }
        
        if (accessionPos > 0){
            ps.setString(accessionPos, accession);
        }
        
        if (inchiKeyPos > 0){
            ps.setString(inchiKeyPos, inchiKey);
        }

        // Both bounds are bound together from the same Range, using the pair of indices reserved
        // above.
        if (rangeStartPos > 0){
            
            ps.setDouble(rangeStartPos, massRange.getMin());
            ps.setDouble(rangeEndPos, massRange.getMax());

        }
        
        if (numCPos > 0){

            ps.setInt(numCPos, numC);

        }

        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            
            CompoundIdentity iden = new CompoundIdentity();
            
            iden.setCommonName( rs.getString("CPD_NAME") );
            iden.setFormula( rs.getString("CHEMICAL_FORMULA") );
            iden.setExactMass( rs.getDouble("EXACT_MASS") );
            iden.setSmiles( rs.getString("SMILES") );
            iden.setInChiKey( rs.getString("INCHIKEY") );
            
            CompoundDao.readLogPValues(iden, rs);
            
            String id = rs.getString("ACCESSION");
            String d = rs.getString("SOURCE_DATABASE");
            
            // This lookup compares against the enum name(). Rows whose SOURCE_DATABASE matches no
            // constant get no database id.
            for (CompoundDatabase db : CompoundDatabase.values()){
                if (db.name().equals(d)){
                    iden.addDbId(db, id);
                    break;
                }
            }
            
            out.add(iden);
            
        }

        rs.close();
        ps.close();
        
        DerbyDatabase.releaseConnection(con);

        return out;
        
    }
    
    /**
     * Collects every COMPOUND_SYNONYM row for the accession into a name set. Each row's STYPE text
     * is passed to addName with its name. The set has no names when there are no rows.
     */
    public static CompoundNameSet loadNameSet(String cid) throws Exception{
        
        CompoundNameSet out = new CompoundNameSet( cid);
        
        Connection con = DerbyDatabase.getConnection();
        
        PreparedStatement ps = con.prepareStatement("SELECT S.CPD_NAME, S.STYPE FROM CLUSTERFINDER.COMPOUND_SYNONYM S WHERE S.ACCESSION = ?");
        
        ps.setString(1, cid);
        
        ResultSet rs = ps.executeQuery();
        
        while (rs.next()){
            
            out.addName( rs.getString("CPD_NAME"), rs.getString("STYPE") ); 
            
        }
        
        rs.close();
        ps.close();
        
        DerbyDatabase.releaseConnection(con);
        
        return out;
        
    }
    
    /**
     * Returns the CPD_DESCRIPTION of the last row with this accession, or null when there is none
     * or the column is NULL.
     */
    public static String getDescription(String cid) throws Exception{
    
        String out = null;
        
        Connection con = DerbyDatabase.getConnection();
        
        PreparedStatement ps = con.prepareStatement("SELECT C.CPD_DESCRIPTION FROM CLUSTERFINDER.COMPOUND_DATA C WHERE C.ACCESSION = ?");
        
        ps.setString(1, cid);
        
        ResultSet rs = ps.executeQuery();
        
        while (rs.next()){
            
            out = rs.getString("CPD_DESCRIPTION");

        }
        
        rs.close();
        ps.close();
        
        DerbyDatabase.releaseConnection(con);
        
        return out;
        
    }   
    
    /**
     * Lists cross-references from COMPOUND_CROSSREF as bare identities of (database, accession),
     * ordered by the first selected column, SOURCE_DB.
     */
    public static List<CompoundIdentity> getCrossReferences(String cid) throws Exception{
        
        List<CompoundIdentity> out = new ArrayList<>();
        
        Connection con = DerbyDatabase.getConnection();
        
        PreparedStatement ps = con.prepareStatement("SELECT C.SOURCE_DB, C.SOURCE_ACCESSION FROM CLUSTERFINDER.COMPOUND_CROSSREF C WHERE C.ACCESSION = ? ORDER BY 1");
        
        ps.setString(1, cid);
        
        ResultSet rs = ps.executeQuery();
        
        while (rs.next()){
            
            String id = rs.getString("SOURCE_ACCESSION");
            String name = rs.getString("SOURCE_DB");
            CompoundDatabase db = null;
            
            // Matches SOURCE_DB against the enum name(). An unmatched value is printed to standard
            // output, and the entry is still added with a null database.
            for (CompoundDatabase mdb : CompoundDatabase.values()){
                if (name.equals(mdb.name())){
                    db = mdb;
                    break;
                }
            }

            if (db == null){
                System.out.println(name);
            }
            
            out.add( new CompoundIdentity(db, id));
            
        }
        
        rs.close();
        ps.close();
        
        DerbyDatabase.releaseConnection(con);
        
        return out;
        
    }
    
    /**
     * Annotates each bin with every compound whose carbon count equals the bin's and whose exact
     * mass lies in a ppm window around the neutral mass of the bin's representative feature. One
     * ppm is one millionth of the mass, so 5 ppm at 180.0634 is about 0.0009. Each hit is attached
     * as an MsFeatureIdentity with ACCURATE_MASS_NUMC confidence and DATABASE as its source.
     */
    public static void annotateBins(Collection<IROAFeatureBin> bins, double ppmWindow, int posCharge, int negCharge, String  ionizationSiteLabel) throws Exception {
        
        int totalBins = bins.size();
        int i = 0;
        String title = "Searching compound database ...";

        Connection con = DerbyDatabase.getConnection();
        // Prepared once and rebound for every bin, so all three parameters are overwritten on each
        // pass before executeQuery runs.
        PreparedStatement ps = con.prepareStatement("SELECT ACCESSION, SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES, XLOGP3, XLOGP_CALC, DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA D WHERE D.NUM_CARBONS = ? AND EXACT_MASS >= ? AND EXACT_MASS <= ?");

        ResultSet rs = null;

        for (IROAFeatureBin bin : bins) {

            String message = "Looking up " + bin.getName();
            Range range = SpectrumUtils.ppmRange(bin.getRepresentativeFeature().getNeutralMass(), ppmWindow);
            ps.setInt(1, bin.getNumberOfCarbons());
            ps.setDouble(2, range.getMin());
            ps.setDouble(3, range.getMax());

            rs = ps.executeQuery();

            while (rs.next()) {

                String accession = rs.getString("ACCESSION");
                CompoundDatabase source = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
                String name = rs.getString("CPD_NAME");
                String formula = rs.getString("CHEMICAL_FORMULA");
                double mass = rs.getDouble("EXACT_MASS");
                String smiles = rs.getString("SMILES");

                // INCHIKEY is not selected by this query, so these identities carry no InChIKey.
                CompoundIdentity iden = new CompoundIdentity(source, accession, name, null, formula, mass, smiles);
                
                CompoundDao.readLogPValues(iden, rs);

                MsFeatureIdentity miden = new MsFeatureIdentity(iden, CompoundIdentificationConfidence.ACCURATE_MASS_NUMC);
                miden.setIdSource(CompoundIdSource.DATABASE);
                bin.addIdentity(miden, false);

            }
            
            // Each bin's result set is closed before the statement is executed again for the next
            // bin.
            rs.close();

            i++;

        }

        ps.close();

        DerbyDatabase.releaseConnection(con);

    }
    
    /**
     * Wraps loadBySmiles with a borrowed connection; returns null when no row has exactly this
     * SMILES string.
     */
    public static CompoundIdentity getBySmiles(String smiles) throws Exception {
        
        Connection con = DerbyDatabase.getConnection();
        CompoundIdentity iden = loadBySmiles(smiles, con);
        
        DerbyDatabase.releaseConnection(con);

        return iden;

    }
    
    /**
     * Fetch compound from the compound table by SMILES
     */
    public static CompoundIdentity loadBySmiles(String smiles, Connection con) throws Exception{
        
        // Matches the SMILES text exactly, with no normalization. If several rows match, the last
        // one read is returned.
        CompoundIdentity iden = null;
        
        PreparedStatement ps = con.prepareStatement("SELECT D.ACCESSION, D.SOURCE_DATABASE, D.CPD_NAME, D.CHEMICAL_FORMULA, D.EXACT_MASS, D.SMILES, D.INCHIKEY, D.XLOGP3, D.XLOGP_CALC, D.DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA D WHERE D.SMILES = ?");
        
        ps.setString(1, smiles);
        
        ResultSet rs = ps.executeQuery();
        
        while (rs.next()){
            
            CompoundDatabase source = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
            String accession = rs.getString("ACCESSION");
            String name = rs.getString("CPD_NAME");
            String formula = rs.getString("CHEMICAL_FORMULA");
            double mass = rs.getDouble("EXACT_MASS");

            // The name is passed in both the third and fourth slots, where the other loaders pass
            // null for the fourth.
            iden = new CompoundIdentity(source, accession, name, name, formula, mass, smiles);
            iden.setInChiKey( rs.getString("INCHIKEY") );
            
            CompoundDao.readLogPValues(iden, rs);
            
        }
        
        rs.close();
        ps.close();
        
        return iden;
        
    }
    
    /**
     * Inserts one COMPOUND_DATA row keyed by the identity's primary database id, then one
     * COMPOUND_SYNONYM row per synonym, and then reads the compound back on the same connection.
     * The returned object therefore reflects what was stored rather than the argument.
     * DISCOVERY_LOGP is not written, and notes is not used by the statements.
     */
    public static CompoundIdentity insert(CompoundIdentity i, CompoundNameSet names, String notes) throws Exception {
        
        Connection con = DerbyDatabase.getConnection();
        
        Double logP = i.getXLogP3();
        // XLOGP_CALC is computed from the SMILES here rather than taken from the identity; a null
        // result is stored as SQL NULL.
        Double calculatedLogP = com.solleren.clusterfinder.utils.SmilesDescriptors.calculateXLogP(i.getSmiles());
        
        PreparedStatement ps = con.prepareStatement("INSERT INTO CLUSTERFINDER.COMPOUND_DATA (ACCESSION, SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES, INCHI, INCHIKEY, XLOGP3, XLOGP_CALC) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ps.setString(1, i.getPrimaryDatabaseId());
        ps.setString(2, i.getPrimaryDatabase().name());
        ps.setString(3, i.getCommonName());
        ps.setString(4, i.getFormula());
        ps.setDouble(5, i.getExactMass());
        ps.setString(6, i.getSmiles());
        ps.setString(7, i.getInChi());
        ps.setString(8, i.getInChiKey());
        
        // A null Double must go through setNull with a type, because setDouble takes a primitive
        // and unboxing null would throw a NullPointerException.
        if (logP == null){
            ps.setNull(9, Types.DOUBLE);
        }else{
            ps.setDouble(9, logP);
        }
        
        if (calculatedLogP == null){
            ps.setNull(10, Types.DOUBLE);
        }else{
            ps.setDouble(10, calculatedLogP);
        }
        
        ps.executeUpdate();
        ps.close();
        
        ps = con.prepareStatement("INSERT INTO CLUSTERFINDER.COMPOUND_SYNONYM (ACCESSION, CPD_NAME, STYPE) VALUES (?, ?, ?)");

        // Bound once before the loop; a PreparedStatement keeps parameter values across addBatch
        // until they are reset, so every batched row gets this accession.
        ps.setString(1, i.getPrimaryDatabaseId());
        for (Map.Entry<String, CompoundNameCategory> me : names.getSynonyms().entrySet()) {

            ps.setString(2, me.getKey());
            ps.setString(3, me.getValue().name());
            ps.addBatch();
        }

        // With no synonyms the batch is empty and no synonym rows are added.
        ps.executeBatch();
        
        ps.close();
        
        // Reads through loadByAccession, which reuses con and leaves it open, so releasing it
        // afterwards is still this method's job.
        CompoundIdentity out = CompoundDao.loadByAccession(i.getPrimaryDatabaseId(), con);
        
        DerbyDatabase.releaseConnection(con);
        
        return out;
        
    }
    
    /**
     * Wraps loadByInChiKey with a borrowed connection; returns null when no row has this InChIKey.
     */
    public static CompoundIdentity getByInChiKey(String inchikey) throws Exception {
        
        Connection con = DerbyDatabase.getConnection();
        CompoundIdentity iden = loadByInChiKey(inchikey, con);
        
        DerbyDatabase.releaseConnection(con);

        return iden;

    }
    
    /**
     * Fetch compound from the compound table by InChIKey
     */
    public static CompoundIdentity loadByInChiKey(String inchikey, Connection con) throws Exception{
        
        // INCHIKEY is not among the selected columns, so the argument is copied onto the identity
        // instead of a value read from the row.
        CompoundIdentity iden = null;
        
        PreparedStatement ps = con.prepareStatement("SELECT ACCESSION, SOURCE_DATABASE, CPD_NAME, CHEMICAL_FORMULA, EXACT_MASS, SMILES, XLOGP3, XLOGP_CALC, DISCOVERY_LOGP FROM CLUSTERFINDER.COMPOUND_DATA D WHERE D.INCHIKEY = ?");
        
        ps.setString(1, inchikey);
        
        ResultSet rs = ps.executeQuery();
        
        while (rs.next()){
            
            CompoundDatabase source = CompoundDatabase.getDatabaseByName(rs.getString("SOURCE_DATABASE"));
            String accession = rs.getString("ACCESSION");
            String name = rs.getString("CPD_NAME");
            String formula = rs.getString("CHEMICAL_FORMULA");
            double mass = rs.getDouble("EXACT_MASS");
            String smiles = rs.getString("SMILES");

            iden = new CompoundIdentity(source, accession, name, null, formula, mass, smiles);
            iden.setInChiKey( inchikey );
            
            CompoundDao.readLogPValues(iden, rs);
            
        }
        
        rs.close();
        ps.close();
        
        return iden;
        
    }
     
    /**
     * Replaces a compound's names in three steps: delete all of its synonyms, insert the set's
     * synonyms, then overwrite CPD_NAME in COMPOUND_DATA with the set's primary name. The delete
     * must run first; otherwise old and new synonym rows would both remain.
     */
    public static void updateNames(CompoundNameSet names) throws Exception{
        
        Connection con = DerbyDatabase.getConnection();
        
        // Delete all existing names
        
        PreparedStatement ps = con.prepareStatement("DELETE FROM CLUSTERFINDER.COMPOUND_SYNONYM S WHERE S.ACCESSION = ?");
        
        ps.setString(1, names.getCompoundAccession());
        
        ps.executeUpdate();
        
        ps.close();
        
        // Insert the synonyms of the name set
        
        ps = con.prepareStatement("INSERT INTO CLUSTERFINDER.COMPOUND_SYNONYM(ACCESSION, CPD_NAME, STYPE) VALUES (?, ?, ?)");
        
        // Bound once for the whole batch, since the accession is the same for every synonym row.
        ps.setString(1, names.getCompoundAccession());
        
        for (Map.Entry<String, CompoundNameCategory > me : names.getSynonyms().entrySet()){
            
            ps.setString(2, me.getKey());
            ps.setString(3, me.getValue().name());
            ps.addBatch();
            
        }
        
        ps.executeBatch();
        
        ps.close();
        
        // Update primary name
        
        ps = con.prepareStatement("UPDATE CLUSTERFINDER.COMPOUND_DATA SET CPD_NAME = ? WHERE ACCESSION = ?");
        
        ps.setString(1, names.getPrimaryName());
        ps.setString(2, names.getCompoundAccession());

        ps.executeUpdate();
        
        ps.close();
        
        DerbyDatabase.releaseConnection(con);
        
    }
    
}
