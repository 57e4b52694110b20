-- Tables the reserve code's own SQL touches (LoadFailReserveDataTask, RequestBillTestPlugin repair, ReserveService,
-- BalanceHelper): the inventory balance (im_inv_realbalance: t_im_inv_realbalance and its lock part
-- t_im_inv_realbalance_a), the reserve records (msmod_reserve_record, kept in t_msmod_reserverecord, see metadata),
-- the release records (msmod_release_record) and the high-hot staging rows (msmod_reserve_bal_sp).
CREATE TABLE IF NOT EXISTS t_im_inv_realbalance (
  fid BIGINT NOT NULL PRIMARY KEY,
  fkeycol VARCHAR(255),
  forgid BIGINT DEFAULT 0,
  fmaterialid BIGINT DEFAULT 0,
  fwarehouseid BIGINT DEFAULT 0,
  funitid BIGINT DEFAULT 0,
  fbaseunitid BIGINT DEFAULT 0,
  flotnum VARCHAR(100),
  fqty DECIMAL(23,10) DEFAULT 0,
  fbaseqty DECIMAL(23,10) DEFAULT 0,
  fqty2nd DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_im_inv_realbalance_a (
  fid BIGINT NOT NULL PRIMARY KEY,
  flockqty DECIMAL(23,10) DEFAULT 0,
  flockbaseqty DECIMAL(23,10) DEFAULT 0,
  flockqty2nd DECIMAL(23,10) DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_msmod_reserverecord (
  fid BIGINT NOT NULL PRIMARY KEY,
  f_bill_obj_id VARCHAR(100),
  f_bill_id BIGINT DEFAULT 0,
  f_billentry_id BIGINT DEFAULT 0,
  f_billentry_seq INT DEFAULT 0,
  f_bill_no VARCHAR(100),
  f_entry_name VARCHAR(100),
  f_bal_obj_id VARCHAR(100),
  f_bal_id BIGINT DEFAULT 0,
  f_bal_entryid BIGINT DEFAULT 0,
  f_s_billnum VARCHAR(100),
  f_s_entryseq INT DEFAULT 0,
  f_aggregateid BIGINT DEFAULT 0,
  f_ispredict CHAR(1) DEFAULT '0',
  f_reserve_scheme BIGINT DEFAULT 0,
  f_reservetype VARCHAR(10),
  f_reservemethod VARCHAR(10) DEFAULT '1',
  f_reserveobjtype VARCHAR(100),
  f_reserveobj BIGINT DEFAULT 0,
  f_reserveprctype VARCHAR(10),
  f_s_materiel BIGINT DEFAULT 0,
  f_s_unit BIGINT DEFAULT 0,
  f_s_baseunit BIGINT DEFAULT 0,
  f_s_unit2nd BIGINT DEFAULT 0,
  f_qty DECIMAL(23,10) DEFAULT 0,
  f_base_qty DECIMAL(23,10) DEFAULT 0,
  f_qty2nd DECIMAL(23,10) DEFAULT 0,
  f_expiredate TIMESTAMP,
  f_creater BIGINT DEFAULT 0,
  f_create_date TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_msmod_release_record (
  fid BIGINT NOT NULL PRIMARY KEY,
  freserve_record BIGINT DEFAULT 0,
  fbill_obj VARCHAR(100),
  fbillid BIGINT DEFAULT 0,
  fentryid BIGINT DEFAULT 0,
  fbillno VARCHAR(100),
  fbalobj VARCHAR(100),
  fbalid BIGINT DEFAULT 0,
  faggregateid BIGINT DEFAULT 0,
  fbase_qty DECIMAL(23,10) DEFAULT 0,
  fqty DECIMAL(23,10) DEFAULT 0,
  fqty2nd DECIMAL(23,10) DEFAULT 0,
  fop VARCHAR(100),
  frelease_type VARCHAR(20),
  fdeletestatus CHAR(1) DEFAULT '0',
  fcreater BIGINT DEFAULT 0,
  fcreate_date TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_msmod_reserve_bal_sp (
  fid BIGINT NOT NULL PRIMARY KEY,
  ftransid BIGINT DEFAULT 0,
  fdbroutekey VARCHAR(100),
  fbillid BIGINT DEFAULT 0,
  fbalancename VARCHAR(100),
  finvid BIGINT DEFAULT 0,
  fbaseqty DECIMAL(23,10) DEFAULT 0,
  fqty DECIMAL(23,10) DEFAULT 0,
  fqty2nd DECIMAL(23,10) DEFAULT 0,
  fcreaterid BIGINT DEFAULT 0,
  fcreatedate TIMESTAMP,
  freserverecordid BIGINT DEFAULT 0,
  fopstatus VARCHAR(20)
);
