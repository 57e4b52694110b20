-- Tables the change-model code's own SQL touches (ChangeModelRowcancelUpgradeServiceImpl,
-- ChangeModelFieldMappingUpgradeHelper). t_plat_changemodel and its entry tables also hold the rows of entity
-- plat_changemodel (metadata/plat_changemodel.json); t_msbd_changelist holds both the white and the black lists.
CREATE TABLE IF NOT EXISTS t_plat_changemodel (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fchangetype VARCHAR(10),
  fsrcbillid VARCHAR(100),
  fxbillid VARCHAR(100),
  fbatchxbillid VARCHAR(100),
  fxbilllogid VARCHAR(100),
  fenable CHAR(1) DEFAULT '1',
  fupdatetype VARCHAR(50),
  fvalidoptype VARCHAR(255),
  fisnotupdateversion BOOLEAN DEFAULT FALSE,
  frowcancel BOOLEAN DEFAULT FALSE,
  fareaconditionjson VARCHAR(2000),
  fareaconditionjson_tag CLOB,
  fareaconditiondesc VARCHAR(255),
  fcustomparameter VARCHAR(2000),
  fcustomparameter_tag CLOB,
  fhashcode VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_plat_changemodelfe (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT DEFAULT 0,
  fsourcefield VARCHAR(255),
  fsourcefieldname VARCHAR(255),
  ftargetfield VARCHAR(255),
  ftargetfieldname VARCHAR(255),
  fclearsourcefield VARCHAR(50),
  fcandisplay BOOLEAN DEFAULT FALSE,
  fcanenable BOOLEAN DEFAULT FALSE,
  fcanwriteback BOOLEAN DEFAULT FALSE,
  fcanlog BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS t_plat_changemodelbt (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT DEFAULT 0,
  fsrcbilltypeid BIGINT DEFAULT 0,
  fpushtype VARCHAR(50),
  fxbilltypeid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_plat_changemodelpe (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT DEFAULT 0,
  fpluginenable BOOLEAN DEFAULT FALSE,
  fplugintype VARCHAR(10),
  fclassname VARCHAR(255),
  fpluginjson CLOB
);
CREATE TABLE IF NOT EXISTS t_plat_changemodelve (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT DEFAULT 0,
  fisenable BOOLEAN DEFAULT FALSE,
  fdesc VARCHAR(255),
  fvalidconditionjson VARCHAR(2000),
  fvalidconditionjson_tag CLOB
);
CREATE TABLE IF NOT EXISTS t_plat_changemodelre (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT DEFAULT 0,
  frevisefield VARCHAR(255),
  frevisefieldname VARCHAR(255),
  fcanrevise BOOLEAN DEFAULT FALSE,
  fcanreviselog BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS t_plat_changemodelue (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT DEFAULT 0,
  fupbillid VARCHAR(100),
  fueenable BOOLEAN DEFAULT FALSE,
  fueissys BOOLEAN DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS t_msbd_changelist (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  fchangebillid VARCHAR(100),
  ftype CHAR(1),
  fissys BOOLEAN DEFAULT FALSE,
  ffieldforcecheck BOOLEAN DEFAULT FALSE,
  fhashcode VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS t_msbd_changelistentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  fseq INT DEFAULT 0,
  ffieldname VARCHAR(255),
  ffieldid VARCHAR(255),
  fcanrevise BOOLEAN DEFAULT FALSE,
  fcanchange BOOLEAN DEFAULT FALSE,
  fcanbatchange BOOLEAN DEFAULT FALSE
);
-- The host's bill parameters (form id -> parameter JSON), read by the row-cancel upgrade.
CREATE TABLE IF NOT EXISTS t_bas_billparameter (
  fid BIGINT NOT NULL PRIMARY KEY,
  fformid VARCHAR(100),
  fdata CLOB
);
