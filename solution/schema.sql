-- MariaDB schema of the tables the plug-in's jobs use: the columns the code reads and writes plus
-- the host's system columns. The stand-in host runs this file when the database has no tables.

create sequence SYS_OIDSequence start with 1000000 increment by 1;

-- ---- regions and reference data (filled by InitData) ----
create table BK_Country (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '国家';
create table LRP_Province (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), CountryId bigint) comment '省份';
create table LRP_City (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), ProvinceId bigint) comment '城市';
create table LRP_District (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), CityId bigint) comment '区县';
create table LRP_QuantUserDefFields (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, FieldKey varchar(50), DisplayName varchar(100), IsShow int default 0) comment '库存自定义字段';
create table LRP_WarehouseTxType (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '库存事务类型';

-- ---- warehouse centres and platforms ----
create table LRP_WarehouseCenter (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Enable int default 1) comment '仓储中心';
create table LRP_Platform (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Enable int default 1, WarehouseCenterId bigint) comment '月台';
create table LRP_Carrier (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '承运商';
create table LRP_PlatformReservation (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, ReservationType int, RefNo varchar(50), RefOID bigint, CarrierId bigint,
  Driver varchar(50), TruckLicenseNo varchar(50), StartTime datetime, EndTime datetime, PlatformId bigint,
  WarehouseCenterId bigint, ReservationDate date) comment '月台预约';

-- ---- warehouse transactions ----
create table LRP_WMTx_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, FinishDateTime datetime) comment '库存事务';
create table LRP_WMTx_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, Status int) comment '库存事务明细';

-- ---- driver points ----
create table LRP_DriverPointsRule_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), AddOrReduce int, PointsType varchar(10), FixedValue decimal(16,2),
  CV decimal(16,4), Expire int, ExpireUnit varchar(10)) comment '司机积分规则';
create table LRP_DPAdjustRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, DriverId bigint, DPRuleId bigint, AddOrReduce int, RefNo varchar(50), Points decimal(16,0),
  ExpireDate datetime) comment '司机积分调整记录';

-- ---- owner accounts ----
create table LRP_OwnerAccountBalance (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  OwnerId bigint, Balance decimal(16,2)) comment '业主账户余额';
create table LRP_OwnerAccountRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, OwnerId bigint, TxType int, TxMoney decimal(16,2), BeforeMoney decimal(16,2), AfterMoney decimal(16,2))
  comment '业主账户流水';

-- ---- issue 9: warehouse (notices, stock, transactions, warehouse app, data maps) ----
-- (tables other areas also use are made with "if not exists" and extended column by column)
create table if not exists LRP_Owner (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '货主';
alter table LRP_Owner add column if not exists Code varchar(50), add column if not exists Name varchar(100);
create table if not exists LRP_Material (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '物料';
alter table LRP_Material add column if not exists Code varchar(50), add column if not exists Name varchar(100),
  add column if not exists BasicUnit varchar(20), add column if not exists PackingUnit varchar(20),
  add column if not exists PackingQty decimal(16,4), add column if not exists SerialControlMethod int default 0;
create table if not exists LRP_MaterialStatus (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '物料状态';
alter table LRP_MaterialStatus add column if not exists Code varchar(50), add column if not exists Name varchar(100);
create table if not exists LRP_Storearea (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '库区';
alter table LRP_Storearea add column if not exists Code varchar(50), add column if not exists Name varchar(100),
  add column if not exists StoreroomId bigint, add column if not exists IsRecvArea int default 0,
  add column if not exists IsShipArea int default 0, add column if not exists IsSampleTestArea int default 0,
  add column if not exists IsKittingArea int default 0;
create table if not exists LRP_Location (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '储位';
alter table LRP_Location add column if not exists Code varchar(50), add column if not exists Name varchar(100),
  add column if not exists StoreroomId bigint, add column if not exists StoreareaId bigint,
  add column if not exists IsLocked int default 0;
create table if not exists LRP_WarehouseKeeper (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '仓管员';
alter table LRP_WarehouseKeeper add column if not exists Code varchar(50), add column if not exists Name varchar(100),
  add column if not exists Password varchar(100), add column if not exists Enable int default 1;
create table if not exists LRP_Quant (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '库存';
alter table LRP_Quant add column if not exists OwnerId bigint, add column if not exists WarehouseCenterId bigint,
  add column if not exists MaterialId bigint, add column if not exists BatchNo varchar(50),
  add column if not exists ManufDate date, add column if not exists ExpireDate date,
  add column if not exists ProjectId bigint, add column if not exists RecvDate date,
  add column if not exists StrUserDef1 varchar(50), add column if not exists StrUserDef2 varchar(50),
  add column if not exists StrUserDef3 varchar(50), add column if not exists StrUserDef4 varchar(50),
  add column if not exists StrUserDef5 varchar(50), add column if not exists DictUserDef1 bigint,
  add column if not exists DictUserDef2 bigint, add column if not exists DictUserDef3 bigint,
  add column if not exists DictUserDef4 bigint, add column if not exists DictUserDef5 bigint,
  add column if not exists DateUserDef1 date, add column if not exists DateUserDef2 date,
  add column if not exists NumUserDef1 decimal(16,4), add column if not exists NumUserDef2 decimal(16,4),
  add column if not exists NumUserDef3 decimal(16,4), add column if not exists MaterialStatusId bigint,
  add column if not exists StoreroomId bigint, add column if not exists StoreareaId bigint,
  add column if not exists LocationId bigint, add column if not exists HandingUnitNo varchar(50),
  add column if not exists RefLineOID bigint, add column if not exists RefSOID bigint,
  add column if not exists RefOrderNo varchar(50), add column if not exists OnhandQty decimal(16,4) default 0,
  add column if not exists ExpectOutQty decimal(16,4) default 0;
create table if not exists LRP_SerialQuant (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '库存序列号';
alter table LRP_SerialQuant add column if not exists SerialNo varchar(50), add column if not exists MaterialId bigint,
  add column if not exists Qty decimal(16,4);
create table LRP_TakeStock_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '盘点单';
create table LRP_TakeStock_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, LocationId bigint, Qty decimal(16,4)) comment '盘点单明细';
create table if not exists LRP_InboundNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '入库通知';
alter table LRP_InboundNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists WarehouseCenterId bigint;
create table if not exists LRP_InboundNotic_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '入库通知明细';
alter table LRP_InboundNotic_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists BatchNo varchar(50), add column if not exists Qty decimal(16,4),
  add column if not exists BasicQty decimal(16,4), add column if not exists MaterialUnit varchar(20),
  add column if not exists RecvQty decimal(16,4) default 0;
create table if not exists LRP_ReturnNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '退货通知';
alter table LRP_ReturnNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists WarehouseCenterId bigint, add column if not exists NeedExchange int default 0,
  add column if not exists RefOutboundNo varchar(50);
create table if not exists LRP_ReturnNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '退货通知明细';
alter table LRP_ReturnNotice_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists BatchNo varchar(50), add column if not exists ManufDate date,
  add column if not exists ExpireDate date, add column if not exists RecvDate date,
  add column if not exists ProjectId bigint, add column if not exists StrUserDef1 varchar(50),
  add column if not exists StrUserDef2 varchar(50), add column if not exists StrUserDef3 varchar(50),
  add column if not exists StrUserDef4 varchar(50), add column if not exists StrUserDef5 varchar(50),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,4),
  add column if not exists NumUserDef2 decimal(16,4), add column if not exists NumUserDef3 decimal(16,4),
  add column if not exists Qty decimal(16,4), add column if not exists BasicQty decimal(16,4),
  add column if not exists MaterialUnit varchar(20), add column if not exists MaterialStatusId bigint,
  add column if not exists StoreroomId bigint, add column if not exists StoreareaId bigint,
  add column if not exists LocationId bigint, add column if not exists RecvQty decimal(16,4) default 0;
create table if not exists LRP_CrossDocking_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '越库单';
alter table LRP_CrossDocking_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists WarehouseCenterId bigint;
create table if not exists LRP_CrossDocking_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '越库单明细';
alter table LRP_CrossDocking_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists BatchNo varchar(50), add column if not exists Qty decimal(16,4),
  add column if not exists BasicQty decimal(16,4), add column if not exists MaterialUnit varchar(20),
  add column if not exists RecvQty decimal(16,4) default 0, add column if not exists ShipQty decimal(16,4) default 0;
create table if not exists LRP_OutboundNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '出库通知';
alter table LRP_OutboundNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists WarehouseCenterId bigint, add column if not exists ExpectDateTimeFrom datetime,
  add column if not exists ExpectDateTimeTo datetime, add column if not exists PickAllowLack int default 0,
  add column if not exists GenMethod int, add column if not exists Remark varchar(200),
  add column if not exists RecvPartyId bigint, add column if not exists RecvPartyName varchar(100),
  add column if not exists ProvinceId bigint, add column if not exists CityId bigint,
  add column if not exists DistrictId bigint, add column if not exists Address varchar(200),
  add column if not exists Contactor varchar(50), add column if not exists ContactTel varchar(50),
  add column if not exists ContactEmail varchar(100), add column if not exists CarrierId bigint,
  add column if not exists CarrierContactor varchar(50), add column if not exists CarrierTel varchar(50),
  add column if not exists WaybillNo varchar(50), add column if not exists ECOrderType int,
  add column if not exists ECPrintType int, add column if not exists ECInvoiceType int,
  add column if not exists TotalWeight decimal(16,4), add column if not exists TotalCubage decimal(16,4),
  add column if not exists IsExchange int default 0, add column if not exists ReturnNoticeNo varchar(50);
create table if not exists LRP_OutboundNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '出库通知明细';
alter table LRP_OutboundNotice_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists BatchNo varchar(50), add column if not exists ManufDate date,
  add column if not exists ExpireDate date, add column if not exists RecvDate date,
  add column if not exists ProjectId bigint, add column if not exists StrUserDef1 varchar(50),
  add column if not exists StrUserDef2 varchar(50), add column if not exists StrUserDef3 varchar(50),
  add column if not exists StrUserDef4 varchar(50), add column if not exists StrUserDef5 varchar(50),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,4),
  add column if not exists NumUserDef2 decimal(16,4), add column if not exists NumUserDef3 decimal(16,4),
  add column if not exists MaterialStatusId bigint, add column if not exists Qty decimal(16,4),
  add column if not exists BasicQty decimal(16,4), add column if not exists MaterialUnit varchar(20),
  add column if not exists StoreroomId bigint, add column if not exists StoreareaId bigint,
  add column if not exists LocationId bigint, add column if not exists HandingUnitNo varchar(50),
  add column if not exists PickQty decimal(16,4) default 0, add column if not exists ShipQty decimal(16,4) default 0;
-- outbound notice line attributes: '*', 0 and 1980-01-01 stand for "any" when picks are matched to lines
alter table LRP_OutboundNotice_L alter column BatchNo set default '*',
  alter column ManufDate set default '1980-01-01', alter column ExpireDate set default '1980-01-01',
  alter column RecvDate set default '1980-01-01', alter column ProjectId set default 0,
  alter column StrUserDef1 set default '*', alter column StrUserDef2 set default '*',
  alter column StrUserDef3 set default '*', alter column StrUserDef4 set default '*',
  alter column StrUserDef5 set default '*', alter column DictUserDef1 set default 0,
  alter column DictUserDef2 set default 0, alter column DictUserDef3 set default 0,
  alter column DictUserDef4 set default 0, alter column DictUserDef5 set default 0,
  alter column DateUserDef1 set default '1980-01-01', alter column DateUserDef2 set default '1980-01-01',
  alter column NumUserDef1 set default 0, alter column NumUserDef2 set default 0,
  alter column NumUserDef3 set default 0, alter column MaterialStatusId set default 0;
create table if not exists LRP_BackNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '退厂通知';
alter table LRP_BackNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerNo varchar(50);
create table if not exists LRP_KittingNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '加工通知';
alter table LRP_KittingNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists WarehouseCenterId bigint;
create table if not exists LRP_KittingNoticeProduct_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '加工通知成品';
alter table LRP_KittingNoticeProduct_L add column if not exists Sequence int,
  add column if not exists MaterialId bigint, add column if not exists Qty decimal(16,4),
  add column if not exists BasicQty decimal(16,4), add column if not exists PutawayQty decimal(16,4) default 0;
create table if not exists LRP_KittingNoticeRaw_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '加工通知原料';
alter table LRP_KittingNoticeRaw_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists Qty decimal(16,4), add column if not exists BasicQty decimal(16,4),
  add column if not exists PickQty decimal(16,4) default 0;
create table if not exists LRP_Wave_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '波次';
alter table LRP_Wave_H add column if not exists No varchar(50), add column if not exists Status int;
create table if not exists LRP_Wave_Notice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '波次通知';
alter table LRP_Wave_Notice_L add column if not exists Sequence int, add column if not exists NoticeLineSOID bigint;
alter table LRP_WMTx_H add column if not exists TxTypeCode varchar(10), add column if not exists TxTypeId bigint,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists WarehouseCenterId bigint, add column if not exists WarehouseKeeperId bigint,
  add column if not exists TxDateTime datetime, add column if not exists AcceptTaskDateTime datetime,
  add column if not exists NoticeNo varchar(50), add column if not exists RefNo varchar(50);
alter table LRP_WMTx_L add column if not exists MaterialId bigint, add column if not exists Qty decimal(16,4),
  add column if not exists BasicQty decimal(16,4), add column if not exists MaterialUnit varchar(20),
  add column if not exists MapKey varchar(50), add column if not exists SrcOID bigint,
  add column if not exists SrcRefSOID bigint, add column if not exists SrcRefLineOID bigint,
  add column if not exists SrcRefOrderNo varchar(50), add column if not exists DestRefSOID bigint,
  add column if not exists DestRefLineOID bigint, add column if not exists DestRefOrderNo varchar(50),
  add column if not exists SrcBatchNo varchar(50), add column if not exists SrcManufDate date,
  add column if not exists SrcExpireDate date, add column if not exists SrcRecvDate date,
  add column if not exists SrcProjectId bigint, add column if not exists SrcStrUserDef1 varchar(50),
  add column if not exists SrcStrUserDef2 varchar(50), add column if not exists SrcStrUserDef3 varchar(50),
  add column if not exists SrcStrUserDef4 varchar(50), add column if not exists SrcStrUserDef5 varchar(50),
  add column if not exists SrcDictUserDef1 bigint, add column if not exists SrcDictUserDef2 bigint,
  add column if not exists SrcDictUserDef3 bigint, add column if not exists SrcDictUserDef4 bigint,
  add column if not exists SrcDictUserDef5 bigint, add column if not exists SrcDateUserDef1 date,
  add column if not exists SrcDateUserDef2 date, add column if not exists SrcNumUserDef1 decimal(16,4),
  add column if not exists SrcNumUserDef2 decimal(16,4), add column if not exists SrcNumUserDef3 decimal(16,4),
  add column if not exists SrcMaterialStatusId bigint, add column if not exists SrcStoreroomId bigint,
  add column if not exists SrcStoreareaId bigint, add column if not exists SrcLocationId bigint,
  add column if not exists SrcHandingUnitNo varchar(50), add column if not exists DestBatchNo varchar(50),
  add column if not exists DestManufDate date, add column if not exists DestExpireDate date,
  add column if not exists DestRecvDate date, add column if not exists DestProjectId bigint,
  add column if not exists DestStrUserDef1 varchar(50), add column if not exists DestStrUserDef2 varchar(50),
  add column if not exists DestStrUserDef3 varchar(50), add column if not exists DestStrUserDef4 varchar(50),
  add column if not exists DestStrUserDef5 varchar(50), add column if not exists DestDictUserDef1 bigint,
  add column if not exists DestDictUserDef2 bigint, add column if not exists DestDictUserDef3 bigint,
  add column if not exists DestDictUserDef4 bigint, add column if not exists DestDictUserDef5 bigint,
  add column if not exists DestDateUserDef1 date, add column if not exists DestDateUserDef2 date,
  add column if not exists DestNumUserDef1 decimal(16,4), add column if not exists DestNumUserDef2 decimal(16,4),
  add column if not exists DestNumUserDef3 decimal(16,4), add column if not exists DestMaterialStatusId bigint,
  add column if not exists DestStoreroomId bigint, add column if not exists DestStoreareaId bigint,
  add column if not exists DestLocationId bigint, add column if not exists DestHandingUnitNo varchar(50),
  add column if not exists DestLocationName varchar(50), add column if not exists DestMaterialStatusCode varchar(50);
-- kitting transaction: its head is a warehouse transaction head (the serial check reads its status there)
create view LRP_WMTx_H1 as select * from LRP_WMTx_H;
create table LRP_WMTx_L1 (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, Qty decimal(16,4), BasicQty decimal(16,4), MaterialUnit varchar(20), Status int) comment '加工原料';
create table LRP_WMTx_L2 (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, Qty decimal(16,4), BasicQty decimal(16,4), MaterialUnit varchar(20), Status int) comment '加工成品';
create table LRP_WMTxSerial_L1 (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  SerialNo varchar(50), Qty decimal(16,4)) comment '加工原料序列号';
create table LRP_WMTxSerial_L2 (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  SerialNo varchar(50), Qty decimal(16,4)) comment '加工成品序列号';
-- the warehouse app's entry tables (form documents the app services read; never saved)
create table LRP_WMTx_TXL (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  MaterialId bigint, Qty decimal(16,4), MaterialUnit varchar(20), DestBatchNo varchar(50), DestStoreareaId bigint) comment '收货录入';
create table LRP_WMTx_LTX (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  LineOID bigint, MaterialId bigint, Qty decimal(16,4), MaterialUnit varchar(20), DestBatchNo varchar(50),
  LocationCode varchar(50), NoticeOID bigint, NoticeDtlOID bigint, LocCode varchar(50)) comment '上架录入';
create table LRP_WMTx_PTX (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  MaterialId bigint, PickQty decimal(16,4)) comment '拣货录入';
