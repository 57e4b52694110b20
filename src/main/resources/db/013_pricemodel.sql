-- Tables the pricing model's own SQL touches (QuoteHelper, UpgradeQuoteSchemeHelper).
-- Default price position per bill type; the entity msbd_priceinfoinit is kept here (metadata "table").
CREATE TABLE t_msbd_priceinfoinit (fid BIGINT PRIMARY KEY, fbillmodel VARCHAR(100), fpriceposition VARCHAR(100));
-- Use range of quote strategies (plat_quotestrategy), written by the strategy upgrade.
CREATE TABLE t_plat_quotestrategy_u (fdataid BIGINT, fcreateorgid BIGINT, fuseorgid BIGINT);
-- Quote factors; the entity plat_quotefactor is kept here (metadata "table"), its rows in the entry table.
CREATE TABLE t_plat_quotefactor (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200), fquotebill VARCHAR(100),
  fpriceposition VARCHAR(100), fstatus VARCHAR(10), fenable VARCHAR(10), fmasterid BIGINT);
CREATE TABLE t_plat_quotefactorentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fquotefactornumber VARCHAR(200),
  fquotefactorname VARCHAR(400));
