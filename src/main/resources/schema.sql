-- mellevex schema (MariaDB): only the tables and columns the code reads or writes.
-- Dates are DICOM text: date YYYYMMDD, time HHMMSS.

CREATE TABLE IF NOT EXISTS Dcstudy (
  STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  SRCSTUDY VARCHAR(64),
  PID VARCHAR(64),
  PNAME VARCHAR(128),
  PSEX VARCHAR(16),
  PBDATE VARCHAR(8),
  THEDATE VARCHAR(8),
  THETIME VARCHAR(6),
  MODALITY VARCHAR(16),
  ACCNO VARCHAR(16),
  REFPHNAME VARCHAR(128),
  STYDESCR VARCHAR(128),
  MAINST INT DEFAULT 0,
  PSTYIUID VARCHAR(64),
  ORDERNUM VARCHAR(64),
  RPSTATUS VARCHAR(16),
  DERIVED VARCHAR(16),
  CHANGED CHAR(1)
);

CREATE TABLE IF NOT EXISTS Dcobject (
  STYIUID VARCHAR(64) NOT NULL,
  FNAME VARCHAR(255) NOT NULL,
  IROWS INT DEFAULT 0,
  ICOLUMNS INT DEFAULT 0,
  SOPCLUID VARCHAR(64),
  PBACQDATE VARCHAR(8),
  PBACQTIME VARCHAR(6),
  ICRDATE VARCHAR(8),
  ICRTIME VARCHAR(6),
  PRIMARY KEY (STYIUID, FNAME)
);

-- the access table (setting ACCESSTBL): rights are letters, A all studies, O open, E edit study,
-- R report/dictate, I lists
CREATE TABLE IF NOT EXISTS Dcaccess (
  ID VARCHAR(64) NOT NULL PRIMARY KEY,
  USERNAME VARCHAR(128),
  AGROUP VARCHAR(64),
  RIGHTS VARCHAR(32)
);

-- colid definitions: the table and column behind each colid, its type and header
CREATE TABLE IF NOT EXISTS Dcfields (
  COLID VARCHAR(8) NOT NULL PRIMARY KEY,
  TBL VARCHAR(64) NOT NULL,
  COL VARCHAR(64) NOT NULL,
  TYPE VARCHAR(16) NOT NULL,
  HEADER VARCHAR(64)
);

-- type -> formula type (string, number, boolean, datetime)
CREATE TABLE IF NOT EXISTS Dctypes (
  TYPE VARCHAR(16) NOT NULL PRIMARY KEY,
  FTYPE VARCHAR(16) NOT NULL
);

CREATE TABLE IF NOT EXISTS SchedulerOrder (
  ORDERID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ORDERNUM VARCHAR(64),
  PID VARCHAR(64),
  PNAME VARCHAR(128)
);

-- the operations log and its archive
CREATE TABLE IF NOT EXISTS OperLog (
  LOGID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  LOGEVENTDATE VARCHAR(8),
  LOGEVENTTIME VARCHAR(6),
  LOGTYPE VARCHAR(8),
  LOGACTION VARCHAR(64),
  LOGUSER VARCHAR(64),
  LOGINFO TEXT,
  LOGCHANGES TEXT,
  LOGHOST VARCHAR(255),
  LOGSTATE VARCHAR(64),
  LOGDERIVED VARCHAR(64),
  LOGPARTIAL VARCHAR(64),
  LOGPNAME VARCHAR(128),
  LOGACCNO VARCHAR(64),
  LOGPID VARCHAR(64),
  LOGMODALITY VARCHAR(16),
  LOGBODYPART VARCHAR(64),
  LOGSTYDESCR VARCHAR(128),
  LOGSTYDATE VARCHAR(16),
  LOGLEVEL VARCHAR(16),
  LOGTSDIFF VARCHAR(32),
  LOGTSPARENT VARCHAR(255),
  STYIUID VARCHAR(64),
  ORDERID INT
);
CREATE TABLE IF NOT EXISTS OperLogArchive LIKE OperLog;
CREATE OR REPLACE VIEW LogView AS SELECT * FROM OperLog;
CREATE OR REPLACE VIEW LogArchiveView AS SELECT * FROM OperLogArchive;

REPLACE INTO Dctypes (TYPE, FTYPE) VALUES
  ('UI', 'string'), ('LO', 'string'), ('SH', 'string'), ('CS', 'string'), ('PN', 'string'),
  ('DA', 'datetime'), ('TM', 'string'), ('st', 'number'), ('rs', 'string'), ('CHGD', 'boolean'),
  ('IS', 'number'), ('xi', 'number'), ('LT', 'string');

REPLACE INTO Dcfields (COLID, TBL, COL, TYPE, HEADER) VALUES
  ('SYUI', 'Dcstudy', 'STYIUID', 'UI', 'Study UID'),
  ('SRCS', 'Dcstudy', 'SRCSTUDY', 'UI', 'Source Study'),
  ('PAID', 'Dcstudy', 'PID', 'LO', 'Patient ID'),
  ('PNAM', 'Dcstudy', 'PNAME', 'PN', 'Patient Name'),
  ('PSEX', 'Dcstudy', 'PSEX', 'CS', 'Sex'),
  ('PBDT', 'Dcstudy', 'PBDATE', 'DA', 'Birth Date'),
  ('STDA', 'Dcstudy', 'THEDATE', 'DA', 'Study Date'),
  ('STTM', 'Dcstudy', 'THETIME', 'TM', 'Study Time'),
  ('MODA', 'Dcstudy', 'MODALITY', 'CS', 'Modality'),
  ('ACCN', 'Dcstudy', 'ACCNO', 'SH', 'Accession No'),
  ('RPHN', 'Dcstudy', 'REFPHNAME', 'PN', 'Referring Physician'),
  ('SDES', 'Dcstudy', 'STYDESCR', 'LO', 'Description'),
  ('STAT', 'Dcstudy', 'MAINST', 'st', 'Status'),
  ('PSUI', 'Dcstudy', 'PSTYIUID', 'UI', 'Proposed Study UID'),
  ('SONR', 'Dcstudy', 'ORDERNUM', 'LO', 'Order No'),
  ('RPST', 'Dcstudy', 'RPSTATUS', 'rs', 'Report Status'),
  ('DRVD', 'Dcstudy', 'DERIVED', 'CS', 'Derived'),
  ('CHGD', 'Dcstudy', 'CHANGED', 'CHGD', 'Changed'),
  ('0ZID', 'SchedulerOrder', 'ORDERID', 'IS', 'Order ID'),
  ('0ZNR', 'SchedulerOrder', 'ORDERNUM', 'LO', 'Order Number'),
  ('0LED', 'OperLog', 'LOGEVENTDATE', 'DA', 'Date'),
  ('0LET', 'OperLog', 'LOGEVENTTIME', 'TM', 'Time'),
  ('0LTY', 'OperLog', 'LOGTYPE', 'CS', 'Type'),
  ('0LAC', 'OperLog', 'LOGACTION', 'LO', 'Action'),
  ('0LUI', 'OperLog', 'LOGUSER', 'LO', 'User'),
  ('0LIN', 'OperLog', 'LOGINFO', 'LT', 'Message'),
  ('0LCV', 'OperLog', 'LOGCHANGES', 'LT', 'Changes'),
  ('0LHO', 'OperLog', 'LOGHOST', 'LO', 'Host'),
  ('0LST', 'OperLog', 'LOGSTATE', 'LO', 'State'),
  ('0LDE', 'OperLog', 'LOGDERIVED', 'LO', 'Derived'),
  ('0LPA', 'OperLog', 'LOGPARTIAL', 'LO', 'Partial'),
  ('0LLP', 'OperLog', 'LOGPNAME', 'PN', 'Patient Name'),
  ('0LLA', 'OperLog', 'LOGACCNO', 'LO', 'Accession No'),
  ('0LPD', 'OperLog', 'LOGPID', 'LO', 'Patient ID'),
  ('0LMO', 'OperLog', 'LOGMODALITY', 'CS', 'Modality'),
  ('0LBP', 'OperLog', 'LOGBODYPART', 'LO', 'Body Part'),
  ('0LDS', 'OperLog', 'LOGSTYDESCR', 'LO', 'Study Description'),
  ('0LSD', 'OperLog', 'LOGSTYDATE', 'LO', 'Study Date'),
  ('0LTA', 'OperLog', 'LOGLEVEL', 'CS', 'Level'),
  ('0LTD', 'OperLog', 'LOGTSDIFF', 'xi', 'Time Difference'),
  ('0LTP', 'OperLog', 'LOGTSPARENT', 'LO', 'Time Parent');

-- the sign-in stand-in's user (stubs/realm.properties), with every right
REPLACE INTO Dcaccess (ID, USERNAME, AGROUP, RIGHTS) VALUES ('admin', 'admin', 'Radiologist', 'AOERI');
