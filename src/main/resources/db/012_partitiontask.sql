-- Tables the partitioned-task framework's own SQL touches (PartitionTaskHelper).
-- t_msbd_tasklog also holds the rows of entity msbd_tasklog (see metadata/msbd_tasklog.json).
CREATE TABLE IF NOT EXISTS t_msbd_tasklog (
  fid BIGINT NOT NULL PRIMARY KEY,
  fmasterid BIGINT DEFAULT 0,
  fmaintasklogid BIGINT DEFAULT 0,
  fstatus CHAR(1) DEFAULT 'C',
  fenable CHAR(1) DEFAULT '1',
  fcreatorid BIGINT DEFAULT 0,
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  ftaskstatus CHAR(1),
  fcreatetime TIMESTAMP,
  fismaintask CHAR(1) DEFAULT '0',
  fiscombin CHAR(1) DEFAULT '0',
  ftimes INT DEFAULT 0,
  fretrytimeremain INT DEFAULT 0,
  fschemeid BIGINT DEFAULT 0,
  fparam VARCHAR(255),
  fparam_tag CLOB,
  fdispatchtaskid VARCHAR(64),
  flog VARCHAR(255),
  flog_tag CLOB,
  fstarttime TIMESTAMP,
  fendtime TIMESTAMP
);

-- One holder per mutex key: the primary key rejects a second insert of the same key.
CREATE TABLE IF NOT EXISTS t_msbd_partitiontaskmutex (
  fmutexkey VARCHAR(255) NOT NULL PRIMARY KEY,
  fmaintaskid BIGINT NOT NULL
);
