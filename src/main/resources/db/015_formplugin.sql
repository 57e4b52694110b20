-- The OCR result mapping: the text recognized for a base data field and the base data chosen for it
-- (OcrCreateBillPlugin updates ffinalresult by SQL; the rows of entity msbd_ocr_resultmap are kept here too).
CREATE TABLE IF NOT EXISTS t_msbd_ocr_resultmap (
  fid BIGINT NOT NULL PRIMARY KEY,
  fgroupkey VARCHAR(100),
  focrresult VARCHAR(255),
  ffinalresult BIGINT DEFAULT 0
);
