-- The tables that the project's own SQL (DB calls and SqlBuilder texts) reads and writes, with only
-- the columns it names. The host stand-in's DB loads this file once, when the in-memory database is
-- first opened. Flags are CHAR(1) '0'/'1' text; DB binds Boolean parameters that way.

-- Metadata (route meta / sys.meta)
CREATE TABLE t_meta_formdesign (
    fid VARCHAR(50) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fmodeltype VARCHAR(50),
    fbizappid VARCHAR(50),
    fentityid VARCHAR(50)
);

CREATE TABLE t_meta_formdesign_l (
    fid VARCHAR(50) NOT NULL,
    flocaleid VARCHAR(20) NOT NULL,
    fname VARCHAR(200)
);

CREATE TABLE t_meta_entity (
    fid VARCHAR(50) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fdata CLOB
);

CREATE TABLE t_meta_entitydesign (
    fid VARCHAR(50) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fmasterid VARCHAR(50)
);

CREATE TABLE t_meta_mainentityinfo (
    fid VARCHAR(100) NOT NULL PRIMARY KEY,
    ftablename VARCHAR(100),
    fbizappid VARCHAR(50)
);

CREATE TABLE t_meta_bizapp (
    fid VARCHAR(50) NOT NULL PRIMARY KEY,
    fdbroute VARCHAR(50)
);

CREATE TABLE t_meta_opbizruleset (
    fid VARCHAR(50) NOT NULL PRIMARY KEY,
    fobjecttypeid VARCHAR(100),
    fopbizrule VARCHAR(100)
);

CREATE TABLE t_meta_opbizrulesetentry (
    fid VARCHAR(50) NOT NULL,
    foperationkey VARCHAR(100)
);

-- System parameters and organisations (route sys)
CREATE TABLE t_bas_sysparaconsole (
    fid BIGINT NOT NULL PRIMARY KEY,
    fappid VARCHAR(50),
    fformid VARCHAR(100),
    fenabled CHAR(1)
);

CREATE TABLE t_bas_sysparameter (
    fparamid BIGINT,
    forgid BIGINT,
    fviewtypeid VARCHAR(20),
    fdata CLOB
);

CREATE TABLE t_org_structure (
    forgid BIGINT,
    fviewid BIGINT
);

-- Business events
CREATE TABLE t_evt_event (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentity VARCHAR(100),
    fopernumber VARCHAR(100)
);

-- Intelligent accounting schemes (routes gl and fi)
CREATE TABLE t_gl_intellschemasumlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fintelschemaid BIGINT,
    fexecstartdate TIMESTAMP,
    fexecenddate TIMESTAMP,
    fexecstatus CHAR(1),
    fquantity INT DEFAULT 0 NOT NULL,
    ffailsumquantity INT DEFAULT 0 NOT NULL,
    fexecutedetails VARCHAR(4000)
);

CREATE TABLE t_gl_intellopersumlog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbussiness VARCHAR(100),
    foper VARCHAR(100),
    fexecenddate TIMESTAMP,
    fexecstatus CHAR(1),
    fexecdetail VARCHAR(4000),
    fbillqty INT DEFAULT 0 NOT NULL,
    fsuccessbillqty INT DEFAULT 0 NOT NULL,
    ffailbillqty INT DEFAULT 0 NOT NULL
);

CREATE TABLE t_iep_todaycompentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fintelschemaid BIGINT,
    fbusiness VARCHAR(100),
    fbusinessname VARCHAR(200),
    fopernumber VARCHAR(100),
    fopername VARCHAR(200),
    fexeccount INT,
    fexeccomptime TIMESTAMP
);

CREATE TABLE t_bd_paralleljob (
    fid BIGINT NOT NULL PRIMARY KEY,
    fendtime TIMESTAMP
);

CREATE TABLE t_bd_paralleljobentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fstatus VARCHAR(20),
    festarttime TIMESTAMP,
    feendtime TIMESTAMP,
    fetraceid VARCHAR(100),
    ferrormsg VARCHAR(2000),
    fparams_tag CLOB
);

CREATE TABLE t_iep_intellexecdetaillog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fintelschemaid BIGINT,
    fbussiness VARCHAR(100),
    foper VARCHAR(100),
    fschemasumlogid BIGINT,
    fopersumlogid BIGINT,
    fexecstatus CHAR(1),
    fexecnumber INT DEFAULT 0 NOT NULL,
    fexecdetail VARCHAR(4000),
    fsrcbillid BIGINT,
    fsrcbillnumber VARCHAR(100),
    fcreatetime TIMESTAMP,
    flastexectime TIMESTAMP
);

-- General ledger and base data
CREATE TABLE t_gl_openedperiod (
    forgid BIGINT,
    fbooktypeid BIGINT,
    fperiodid BIGINT
);

CREATE TABLE t_gl_voucherentry (
    fid BIGINT
);

CREATE TABLE t_bd_account (
    fid BIGINT NOT NULL PRIMARY KEY,
    fctrlstrategy CHAR(1),
    fstatus CHAR(1)
);

CREATE TABLE t_bd_account_u (
    fdataid BIGINT,
    fuseorgid BIGINT
);

CREATE TABLE t_bd_accountbanks_u (
    fdataid BIGINT,
    fuseorgid BIGINT
);

-- Fixed assets and cost accounting
CREATE TABLE t_fa_card_fin (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    forg BIGINT,
    fdepreuseid BIGINT,
    fhasvoucher CHAR(1) DEFAULT '0'
);

-- Cash bills (route cas)
CREATE TABLE t_cas_recbill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fisvoucher CHAR(1) DEFAULT '0'
);

CREATE TABLE t_cal_calcostrecord (
    fid BIGINT NOT NULL PRIMARY KEY,
    fdischargetype VARCHAR(20)
);

-- A bill's table with its voucher lists <table>_dapn (bills set not to generate vouchers) and
-- <table>_dapw (bills waiting to generate them), on the bill's route; this one for ar_finarbill
CREATE TABLE t_ar_finarbill (
    fid BIGINT NOT NULL PRIMARY KEY,
    fbillstatus CHAR(1)
);

CREATE TABLE t_ar_finarbill_dapn (
    fid BIGINT DEFAULT 0 NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    fsourcebillid BIGINT DEFAULT 0 NOT NULL,
    fsourcebillno VARCHAR(30) DEFAULT ' ' NOT NULL,
    forgid BIGINT DEFAULT 0 NOT NULL,
    fcreatorid BIGINT DEFAULT 0 NOT NULL,
    fbilltype VARCHAR(50) DEFAULT ' ' NOT NULL
);

CREATE TABLE t_ar_finarbill_dapw (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsourcebillid BIGINT,
    forgid BIGINT,
    fcreatetime TIMESTAMP,
    fbilltype VARCHAR(100),
    foper VARCHAR(50)
);

-- Voucher generation (route ai)
CREATE TABLE t_ai_daptracker (
    fsourcebillid BIGINT,
    fbilltype VARCHAR(100),
    fvoucherid BIGINT,
    freoper VARCHAR(100),
    forgid BIGINT,
    fperiodid BIGINT,
    freverseflag CHAR(1) DEFAULT '0'
);

CREATE TABLE t_ai_event (
    fid BIGINT NOT NULL PRIMARY KEY,
    fhasvoucher CHAR(1) DEFAULT '0'
);

CREATE TABLE t_ai_bizvoucher (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsourcebillid BIGINT,
    fglvoucherid BIGINT DEFAULT 0 NOT NULL,
    forgid BIGINT,
    fperiodid BIGINT,
    fbookeddate DATE,
    fbizdate DATE
);

CREATE TABLE t_ai_bizvoucherentry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT
);

CREATE TABLE t_ai_bizvouchersubentry (
    fentryid BIGINT
);

CREATE TABLE t_ai_buildreport (
    fglvoucherid BIGINT,
    fglvoucherno VARCHAR(100),
    fcreatetime TIMESTAMP
);

-- Financial accounting hub (route ai)
CREATE TABLE t_fah_request_task (
    fid BIGINT NOT NULL PRIMARY KEY,
    fstatus CHAR(1),
    ffailbillcnt INT DEFAULT 0 NOT NULL,
    fnogenevtcnt INT DEFAULT 0 NOT NULL,
    ftasktype CHAR(1),
    fbilltypes VARCHAR(1000),
    forgids CLOB,
    fbillcnt INT DEFAULT 0 NOT NULL,
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    fmsg CLOB
);

CREATE TABLE t_fah_task_batch (
    fid BIGINT NOT NULL PRIMARY KEY,
    frequestid BIGINT,
    fbilltype VARCHAR(100)
);

CREATE TABLE t_fah_task_batch_en (
    fid BIGINT,
    fsrcbillid BIGINT
);

CREATE TABLE t_fah_task_noevt_bills (
    frequestid BIGINT,
    fbilltype VARCHAR(100),
    fsrcbillid BIGINT,
    fsrcbillno VARCHAR(100)
);

CREATE TABLE t_fah_task_fail_bills (
    frequestid BIGINT,
    fbilltype VARCHAR(100),
    fsrcbillid BIGINT,
    fmsg VARCHAR(4000)
);

CREATE TABLE t_fah_task_skip_bills (
    frequestid BIGINT,
    fsrcbillid BIGINT,
    fmsg VARCHAR(4000)
);

CREATE TABLE t_fah_event_header (
    fid BIGINT NOT NULL PRIMARY KEY,
    frequestid BIGINT,
    fsrc_billtype VARCHAR(100),
    fsrc_billid BIGINT,
    fstatus CHAR(1),
    fispreview CHAR(1) DEFAULT '0',
    fneedacct CHAR(1),
    fcreatestage CHAR(1),
    fcreatestatus CHAR(1)
);

CREATE TABLE t_fah_ae_headers (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsrc_billtype VARCHAR(100),
    fsrc_billid BIGINT,
    fstatus CHAR(1),
    fvoucherstatus CHAR(1),
    forgid BIGINT,
    fperiodid BIGINT
);

CREATE TABLE t_fah_evt_tracker (
    frequestid BIGINT,
    fsrc_billtype VARCHAR(100),
    fsrc_billid BIGINT,
    fsrc_systype CHAR(1),
    fstatus CHAR(1),
    fxla_header_id BIGINT,
    fgl_header_id BIGINT,
    freverseflag CHAR(1) DEFAULT '0'
);

CREATE TABLE t_fah_evt_disp_scheme (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsourcebill VARCHAR(100),
    fenable CHAR(1)
);

CREATE TABLE t_fah_functionconfig (
    fnumber VARCHAR(100),
    furl VARCHAR(1000)
);
