-- Tables the allow-control bills' own SQL touches (the material masterid upgrade services). The sales and purchase
-- operator-material control bills keep their rows here (metadata/msbd_salopermaterctrl.json,
-- msbd_puropermaterctrl.json), so the upgrade SQL and the ORM see the same rows. The material sales/purchase info
-- tables (another app's) carry only the columns the upgrade reads.
CREATE TABLE IF NOT EXISTS t_msbd_salopmatctrl (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillno VARCHAR(255),
  fbillstatus CHAR(1) DEFAULT 'A',
  forgid BIGINT DEFAULT 0,
  fcontroldimension VARCHAR(50),
  fcontroltype VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS t_msbd_salopmatctrlentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  foperatorid BIGINT DEFAULT 0,
  foperatorgroupid BIGINT DEFAULT 0,
  fdeptid BIGINT DEFAULT 0,
  fmaterialid BIGINT DEFAULT 0,
  fmaterialmasterid BIGINT DEFAULT 0,
  fmaterialgroupid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_msbd_puropmatctrl (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillno VARCHAR(255),
  fbillstatus CHAR(1) DEFAULT 'A',
  forgid BIGINT DEFAULT 0,
  fcontroldimension VARCHAR(50),
  fcontroltype VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS t_msbd_puropmatctrlentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  foperatorid BIGINT DEFAULT 0,
  foperatorgroupid BIGINT DEFAULT 0,
  fdeptid BIGINT DEFAULT 0,
  fmaterialid BIGINT DEFAULT 0,
  fmaterialmasterid BIGINT DEFAULT 0,
  fmaterialgroupid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_bd_materialsalinfo (
  fid BIGINT NOT NULL PRIMARY KEY,
  fmasterid BIGINT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_bd_materialpurinfo (
  fid BIGINT NOT NULL PRIMARY KEY,
  fmasterid BIGINT DEFAULT 0
);
