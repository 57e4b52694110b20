-- Tables the reserve code's own SQL touches (LoadFailReserveDataTask, RequestBillTestPlugin repair):
-- the inventory balance (im_inv_realbalance: t_im_inv_realbalance and its lock part t_im_inv_realbalance_a)
-- and the reserve records (msmod_reserve_record, kept in t_msmod_reserverecord, see metadata).
CREATE TABLE IF NOT EXISTS t_im_inv_realbalance (
  fid BIGINT NOT NULL PRIMARY KEY,
  fkeycol VARCHAR(255),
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
  f_bill_no VARCHAR(100),
  f_entry_name VARCHAR(100),
  f_bal_obj_id VARCHAR(100),
  f_bal_id BIGINT DEFAULT 0,
  f_s_materiel BIGINT DEFAULT 0,
  f_qty DECIMAL(23,10) DEFAULT 0,
  f_base_qty DECIMAL(23,10) DEFAULT 0,
  f_qty2nd DECIMAL(23,10) DEFAULT 0
);
