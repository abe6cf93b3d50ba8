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
create table LRP_Owner (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '货主';
create table LRP_Material (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), BasicUnit varchar(20), PackingUnit varchar(20), PackingQty decimal(16,4),
  SerialControlMethod int default 0) comment '物料';
create table LRP_MaterialStatus (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '物料状态';
create table LRP_Storearea (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), StoreroomId bigint, IsRecvArea int default 0, IsShipArea int default 0,
  IsSampleTestArea int default 0, IsKittingArea int default 0) comment '库区';
create table LRP_Location (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), StoreroomId bigint, StoreareaId bigint, IsLocked int default 0) comment '储位';
create table LRP_WarehouseKeeper (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Password varchar(100), Enable int default 1) comment '仓管员';
create table LRP_Quant (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  OwnerId bigint, WarehouseCenterId bigint, MaterialId bigint, BatchNo varchar(50), ManufDate date, ExpireDate date,
  ProjectId bigint, RecvDate date, StrUserDef1 varchar(50), StrUserDef2 varchar(50), StrUserDef3 varchar(50),
  StrUserDef4 varchar(50), StrUserDef5 varchar(50), DictUserDef1 bigint, DictUserDef2 bigint, DictUserDef3 bigint,
  DictUserDef4 bigint, DictUserDef5 bigint, DateUserDef1 date, DateUserDef2 date, NumUserDef1 decimal(16,4),
  NumUserDef2 decimal(16,4), NumUserDef3 decimal(16,4), MaterialStatusId bigint, StoreroomId bigint, StoreareaId bigint,
  LocationId bigint, HandingUnitNo varchar(50), RefLineOID bigint, RefSOID bigint, RefOrderNo varchar(50),
  OnhandQty decimal(16,4) default 0, ExpectOutQty decimal(16,4) default 0) comment '库存';
create table LRP_SerialQuant (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  SerialNo varchar(50), MaterialId bigint, Qty decimal(16,4)) comment '库存序列号';
create table LRP_TakeStock_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '盘点单';
create table LRP_TakeStock_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, LocationId bigint, Qty decimal(16,4)) comment '盘点单明细';

create table LRP_InboundNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), WarehouseCenterId bigint) comment '入库通知';
create table LRP_InboundNotic_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, BatchNo varchar(50), Qty decimal(16,4), BasicQty decimal(16,4),
  MaterialUnit varchar(20), RecvQty decimal(16,4) default 0) comment '入库通知明细';
create table LRP_ReturnNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), WarehouseCenterId bigint, NeedExchange int default 0,
  RefOutboundNo varchar(50)) comment '退货通知';
create table LRP_ReturnNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, BatchNo varchar(50), ManufDate date, ExpireDate date, RecvDate date, ProjectId bigint,
  StrUserDef1 varchar(50), StrUserDef2 varchar(50), StrUserDef3 varchar(50), StrUserDef4 varchar(50), StrUserDef5 varchar(50),
  DictUserDef1 bigint, DictUserDef2 bigint, DictUserDef3 bigint, DictUserDef4 bigint, DictUserDef5 bigint,
  DateUserDef1 date, DateUserDef2 date, NumUserDef1 decimal(16,4), NumUserDef2 decimal(16,4), NumUserDef3 decimal(16,4),
  Qty decimal(16,4), BasicQty decimal(16,4), MaterialUnit varchar(20), MaterialStatusId bigint, StoreroomId bigint,
  StoreareaId bigint, LocationId bigint, RecvQty decimal(16,4) default 0) comment '退货通知明细';
create table LRP_CrossDocking_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), WarehouseCenterId bigint) comment '越库单';
create table LRP_CrossDocking_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, BatchNo varchar(50), Qty decimal(16,4), BasicQty decimal(16,4), MaterialUnit varchar(20),
  RecvQty decimal(16,4) default 0, ShipQty decimal(16,4) default 0) comment '越库单明细';
-- outbound notice line attributes: '*', 0 and 1980-01-01 stand for "any" when picks are matched to lines
create table LRP_OutboundNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), WarehouseCenterId bigint, ExpectDateTimeFrom datetime,
  ExpectDateTimeTo datetime, PickAllowLack int default 0, GenMethod int, Remark varchar(200), RecvPartyId bigint,
  RecvPartyName varchar(100), ProvinceId bigint, CityId bigint, DistrictId bigint, Address varchar(200),
  Contactor varchar(50), ContactTel varchar(50), ContactEmail varchar(100), CarrierId bigint, CarrierContactor varchar(50),
  CarrierTel varchar(50), WaybillNo varchar(50), ECOrderType int, ECPrintType int, ECInvoiceType int,
  TotalWeight decimal(16,4), TotalCubage decimal(16,4), IsExchange int default 0, ReturnNoticeNo varchar(50)) comment '出库通知';
create table LRP_OutboundNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, BatchNo varchar(50) default '*', ManufDate date default '1980-01-01',
  ExpireDate date default '1980-01-01', RecvDate date default '1980-01-01', ProjectId bigint default 0,
  StrUserDef1 varchar(50) default '*', StrUserDef2 varchar(50) default '*', StrUserDef3 varchar(50) default '*',
  StrUserDef4 varchar(50) default '*', StrUserDef5 varchar(50) default '*', DictUserDef1 bigint default 0,
  DictUserDef2 bigint default 0, DictUserDef3 bigint default 0, DictUserDef4 bigint default 0, DictUserDef5 bigint default 0,
  DateUserDef1 date default '1980-01-01', DateUserDef2 date default '1980-01-01', NumUserDef1 decimal(16,4) default 0,
  NumUserDef2 decimal(16,4) default 0, NumUserDef3 decimal(16,4) default 0, MaterialStatusId bigint default 0,
  Qty decimal(16,4), BasicQty decimal(16,4), MaterialUnit varchar(20), StoreroomId bigint, StoreareaId bigint,
  LocationId bigint, HandingUnitNo varchar(50), PickQty decimal(16,4) default 0, ShipQty decimal(16,4) default 0) comment '出库通知明细';
create table LRP_BackNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerNo varchar(50)) comment '退厂通知';
create table LRP_KittingNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), WarehouseCenterId bigint) comment '加工通知';
create table LRP_KittingNoticeProduct_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, Qty decimal(16,4), BasicQty decimal(16,4), PutawayQty decimal(16,4) default 0) comment '加工通知成品';
create table LRP_KittingNoticeRaw_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, Qty decimal(16,4), BasicQty decimal(16,4), PickQty decimal(16,4) default 0) comment '加工通知原料';
create table LRP_Wave_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '波次';
create table LRP_Wave_Notice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, NoticeLineSOID bigint) comment '波次通知';

alter table LRP_WMTx_H add column TxTypeCode varchar(10), add column TxTypeId bigint, add column OwnerId bigint,
  add column OwnerNo varchar(50), add column WarehouseCenterId bigint, add column WarehouseKeeperId bigint,
  add column TxDateTime datetime, add column AcceptTaskDateTime datetime, add column NoticeNo varchar(50),
  add column RefNo varchar(50);
alter table LRP_WMTx_L add column MaterialId bigint, add column Qty decimal(16,4), add column BasicQty decimal(16,4),
  add column MaterialUnit varchar(20), add column MapKey varchar(50), add column SrcOID bigint,
  add column SrcRefSOID bigint, add column SrcRefLineOID bigint, add column SrcRefOrderNo varchar(50),
  add column DestRefSOID bigint, add column DestRefLineOID bigint, add column DestRefOrderNo varchar(50),
  add column SrcBatchNo varchar(50), add column SrcManufDate date, add column SrcExpireDate date, add column SrcRecvDate date,
  add column SrcProjectId bigint, add column SrcStrUserDef1 varchar(50), add column SrcStrUserDef2 varchar(50),
  add column SrcStrUserDef3 varchar(50), add column SrcStrUserDef4 varchar(50), add column SrcStrUserDef5 varchar(50),
  add column SrcDictUserDef1 bigint, add column SrcDictUserDef2 bigint, add column SrcDictUserDef3 bigint,
  add column SrcDictUserDef4 bigint, add column SrcDictUserDef5 bigint, add column SrcDateUserDef1 date,
  add column SrcDateUserDef2 date, add column SrcNumUserDef1 decimal(16,4), add column SrcNumUserDef2 decimal(16,4),
  add column SrcNumUserDef3 decimal(16,4), add column SrcMaterialStatusId bigint, add column SrcStoreroomId bigint,
  add column SrcStoreareaId bigint, add column SrcLocationId bigint, add column SrcHandingUnitNo varchar(50),
  add column DestBatchNo varchar(50), add column DestManufDate date, add column DestExpireDate date,
  add column DestRecvDate date, add column DestProjectId bigint, add column DestStrUserDef1 varchar(50),
  add column DestStrUserDef2 varchar(50), add column DestStrUserDef3 varchar(50), add column DestStrUserDef4 varchar(50),
  add column DestStrUserDef5 varchar(50), add column DestDictUserDef1 bigint, add column DestDictUserDef2 bigint,
  add column DestDictUserDef3 bigint, add column DestDictUserDef4 bigint, add column DestDictUserDef5 bigint,
  add column DestDateUserDef1 date, add column DestDateUserDef2 date, add column DestNumUserDef1 decimal(16,4),
  add column DestNumUserDef2 decimal(16,4), add column DestNumUserDef3 decimal(16,4), add column DestMaterialStatusId bigint,
  add column DestStoreroomId bigint, add column DestStoreareaId bigint, add column DestLocationId bigint,
  add column DestHandingUnitNo varchar(50), add column DestLocationName varchar(50), add column DestMaterialStatusCode varchar(50);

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
