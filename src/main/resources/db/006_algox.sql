-- Inspection log (entity msbd_inspectlog): header, one entry per inspect unit, and the detail rows of each entry.
CREATE TABLE IF NOT EXISTS t_msbd_inspectlog (
  fid BIGINT NOT NULL PRIMARY KEY,
  finspectplan BIGINT DEFAULT 0,
  finspectjob BIGINT DEFAULT 0,
  fexeuser BIGINT DEFAULT 0,
  fexetime TIMESTAMP,
  fexestatus VARCHAR(10) DEFAULT ' ',
  fbizappid VARCHAR(50) DEFAULT ' ',
  forg BIGINT DEFAULT 0,
  fendtime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_msbd_inspectlogentry (
  fentryid BIGINT NOT NULL PRIMARY KEY,
  fid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  finspectunit BIGINT DEFAULT 0,
  fruningstatus VARCHAR(10) DEFAULT ' ',
  fruningprocess VARCHAR(10) DEFAULT ' ',
  fentrystatus VARCHAR(10) DEFAULT ' ',
  fdescription VARCHAR(2000) DEFAULT ' ',
  fexcpstacktrace_tag VARCHAR(100000),
  finspectdetail VARCHAR(2000) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_msbd_inspectlogentry_e (
  fdetailid BIGINT NOT NULL PRIMARY KEY,
  fentryid BIGINT DEFAULT 0,
  fseq INT DEFAULT 0,
  fobjid BIGINT DEFAULT 0,
  fobjentryid BIGINT DEFAULT 0,
  fobjtypeid VARCHAR(100) DEFAULT ' ',
  fobjdes VARCHAR(512) DEFAULT ' ',
  fbizuniquesympol VARCHAR(255) DEFAULT ' '
);
