-- Stand-in for the discovery database DSDB of the sister program (MLSDiscovery-2026), read by
-- database.DbCoordinator (E3) and database.DiscoveryLogPImporter (E4). It holds only what those
-- two classes read from it, in schema CLUSTERFINDER, login cfuser / CHANGE_ME:
--   CHEM_MOD, ADDUCT_EXCHANGE, ADDUCT_CROSSREF  (DbCoordinator, SELECT *: the columns must be
--       those of the program's own tables, in the same order, see
--       src/main/resources/com/solleren/clusterfinder/database/cfdb-schema.sql)
--   AGGREGATED_COMPOUNDS (CID, SOURCE_DB, SMILES, LOGP)  (DiscoveryLogPImporter)
-- The rows are sample input: some equal to the program's own, some only here, one that differs.
--
-- Build it with Derby's ij at a path of your choice (the folder must not exist yet):
--   mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
--   java -cp "$(cat target/cp.txt)" -Dij.database="jdbc:derby:/tmp/dsdb/DSDB;create=true" \
--        -Dij.user=cfuser -Dij.password=CHANGE_ME org.apache.derby.tools.ij stubs/dsdb.sql

CREATE SCHEMA CLUSTERFINDER;

CREATE TABLE CLUSTERFINDER.CHEM_MOD (
	MOD_NAME VARCHAR(255) NOT NULL PRIMARY KEY,
	DESCRIPTION VARCHAR(1024),
	CHARGE INTEGER NOT NULL DEFAULT 0,
	OLIGOMERIC_STATE INTEGER NOT NULL DEFAULT 1,
	MASS_CORRECTION DOUBLE NOT NULL DEFAULT 0,
	MOD_TYPE VARCHAR(32) NOT NULL,
	ADDED_GROUP VARCHAR(255) NOT NULL DEFAULT '',
	REMOVED_GROUP VARCHAR(255) NOT NULL DEFAULT '',
	POLARITY VARCHAR(16) NOT NULL,
	ENABLED CHAR(1) NOT NULL DEFAULT 'Y'
);

CREATE TABLE CLUSTERFINDER.ADDUCT_EXCHANGE (
	LEAVING_ADDUCT VARCHAR(255) NOT NULL,
	COMING_ADDUCT VARCHAR(255) NOT NULL,
	ENABLED CHAR(1) NOT NULL DEFAULT 'Y',
	PRIMARY KEY (LEAVING_ADDUCT, COMING_ADDUCT)
);

CREATE TABLE CLUSTERFINDER.ADDUCT_CROSSREF (
	EXTERNAL_NAME VARCHAR(255) NOT NULL PRIMARY KEY,
	INTERNAL_NAME VARCHAR(255) NOT NULL
);

CREATE TABLE CLUSTERFINDER.AGGREGATED_COMPOUNDS (
	CID VARCHAR(64),
	SOURCE_DB VARCHAR(64),
	SMILES VARCHAR(8192),
	LOGP DOUBLE
);

-- M+H, M-H, M+Na and M+NH4 equal the program's own rows; M+Li is only here; M+K differs in its
-- description, which DbCoordinator reports as a conflict.
INSERT INTO CLUSTERFINDER.CHEM_MOD (MOD_NAME, DESCRIPTION, CHARGE, OLIGOMERIC_STATE, MASS_CORRECTION, MOD_TYPE,
	ADDED_GROUP, REMOVED_GROUP, POLARITY, ENABLED) VALUES
	('M+H', 'Protonated molecule', 1, 1, 1.00727645209057, 'ADDUCT', 'H', '', 'Positive', 'Y'),
	('M-H', 'Deprotonated molecule', -1, 1, -1.00727645209057, 'ADDUCT', '', 'H', 'Negative', 'Y'),
	('M+Na', 'Sodium adduct', 1, 1, 22.98922070009057, 'ADDUCT', 'Na', '', 'Positive', 'Y'),
	('M+NH4', 'Ammonium adduct', 1, 1, 18.03382554809057, 'ADDUCT', 'NH4', '', 'Positive', 'Y'),
	('M+K', 'Potassium adduct [M+K]+', 1, 1, 38.963158100090574, 'ADDUCT', 'K', '', 'Positive', 'Y'),
	('M+Li', 'Lithium adduct', 1, 1, 7.01545485669, 'ADDUCT', 'Li', '', 'Positive', 'Y');

INSERT INTO CLUSTERFINDER.ADDUCT_EXCHANGE (LEAVING_ADDUCT, COMING_ADDUCT, ENABLED) VALUES
	('M+H', 'M+Na', 'Y'),
	('M+H', 'M+K', 'Y'),
	('M+Na', 'M+K', 'Y');

INSERT INTO CLUSTERFINDER.ADDUCT_CROSSREF (EXTERNAL_NAME, INTERNAL_NAME) VALUES
	('[M+H]+', 'M+H'),
	('[M-H]-', 'M-H'),
	('[M+Na]+', 'M+Na'),
	('[M+NH4]+', 'M+NH4');

-- PubChem compounds with their experimental octanol/water LogP; cholesterol has none here and is
-- skipped by the importer (LOGP IS NOT NULL).
INSERT INTO CLUSTERFINDER.AGGREGATED_COMPOUNDS (CID, SOURCE_DB, SMILES, LOGP) VALUES
	('2244', 'PUBCHEM', 'CC(=O)OC1=CC=CC=C1C(=O)O', 1.19),
	('2519', 'PUBCHEM', 'CN1C=NC2=C1C(=O)N(C(=O)N2C)C', -0.07),
	('1983', 'PUBCHEM', 'CC(=O)NC1=CC=C(C=C1)O', 0.46),
	('3672', 'PUBCHEM', 'CC(C)CC1=CC=C(C=C1)C(C)C(=O)O', 3.97),
	('6305', 'PUBCHEM', 'C1=CC=C2C(=C1)C(=CN2)C[C@@H](C(=O)O)N', -1.06),
	('6140', 'PUBCHEM', 'C1=CC=C(C=C1)C[C@@H](C(=O)O)N', -1.38),
	('311', 'PUBCHEM', 'C(C(=O)O)C(CC(=O)O)(C(=O)O)O', -1.64),
	('5793', 'PUBCHEM', 'C([C@@H]1[C@H]([C@@H]([C@H](C(O1)O)O)O)O)O', -3.24),
	('60961', 'PUBCHEM', 'C1=NC(=C2C(=N1)N(C=N2)[C@H]3[C@@H]([C@@H]([C@H](O3)CO)O)O)N', -1.05),
	('5997', 'PUBCHEM', 'CC(C)CCC[C@@H](C)[C@H]1CC[C@@H]2[C@@]1(CC[C@H]3[C@H]2CC=C4[C@@]3(CC[C@@H](C4)O)C)C', NULL);
