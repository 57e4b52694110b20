-- Test input: the tables of the sales order used as a quote bill in the pricing-model tests.
CREATE TABLE t_sm_salorder (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), forg BIGINT, fbizdate TIMESTAMP,
  fsettlecurrency BIGINT, fremark VARCHAR(200));
CREATE TABLE t_sm_salorderentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fmaterial BIGINT, funit BIGINT,
  fqty DECIMAL(23,10), fprice DECIMAL(23,10), fauxpty VARCHAR(100));
