-- Tables the app's own SQL touches (ApiServiceHelper, ApiDispatchedTrigger); msbd_apimaintask and
-- msbd_apisubtask keep their rows here (metadata "table").
create table t_msbd_apimaintask (
  fid bigint primary key,
  funiquekey varchar(200),
  fscenescode varchar(200),
  fapiproxy bigint default 0,
  fbatchid varchar(200),
  freqparam varchar(255),
  freqparam_tag varchar(1000000),
  fstatus varchar(20),
  fresponseparam varchar(2000),
  fstartdate timestamp,
  fenddate timestamp
);
create table t_msbd_apisubtask (
  fid bigint primary key,
  fbatchid varchar(200),
  fptask bigint default 0,
  fapiproxy bigint default 0,
  fparam varchar(255),
  fparam_tag varchar(1000000),
  fstatus varchar(20),
  fresult varchar(255),
  fresult_tag varchar(1000000),
  ftraceid varchar(100),
  fstartdate timestamp,
  fenddate timestamp,
  fuser bigint default 0,
  fip varchar(50),
  fcount int default 0
);
