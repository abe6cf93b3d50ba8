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

-- ---- issue 3: logistics orders and warehouse bill events ----
-- (tables other areas also use are made with "if not exists" and extended column by column)
create table if not exists LRP_LogisticsOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '物流订单';
alter table LRP_LogisticsOrder_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists MaterialTypeId bigint, add column if not exists DeliveryMethod varchar(20),
  add column if not exists TranSvrLevel bigint, add column if not exists ECOrderType int,
  add column if not exists ECPrintType int, add column if not exists ECInvoiceType int,
  add column if not exists IsInvoice int, add column if not exists IsInsure int,
  add column if not exists ReturnBillPcs int, add column if not exists ReceiverPayType varchar(20),
  add column if not exists AdvanceMoney decimal(16,2), add column if not exists AgencyFund decimal(16,2),
  add column if not exists Requirement varchar(200), add column if not exists RequireTruckTypeId bigint,
  add column if not exists RequireTruckQty decimal(16,2), add column if not exists SendPartyId bigint,
  add column if not exists SendPartyName varchar(100), add column if not exists SendProvinceId bigint,
  add column if not exists SendCityId bigint, add column if not exists SendDistrictId bigint,
  add column if not exists SendAddress varchar(200), add column if not exists SendContactor varchar(50),
  add column if not exists SendContactTel varchar(50), add column if not exists SendContactEmail varchar(100),
  add column if not exists RecvPartyId bigint, add column if not exists RecvPartyName varchar(100),
  add column if not exists RecvProvinceId bigint, add column if not exists RecvCityId bigint,
  add column if not exists RecvDistrictId bigint, add column if not exists RecvAddress varchar(200),
  add column if not exists RecvContactor varchar(50), add column if not exists RecvContactTel varchar(50),
  add column if not exists RecvContactEmail varchar(100);
create table if not exists LRP_LogisticsOrderMat_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '物流订单物料';
alter table LRP_LogisticsOrderMat_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists MaterialName varchar(100), add column if not exists MaterialUnit varchar(20),
  add column if not exists Qty decimal(16,3), add column if not exists BasicQty decimal(16,3),
  add column if not exists Weight decimal(16,3), add column if not exists Cubage decimal(16,3),
  add column if not exists Package varchar(50), add column if not exists Freight decimal(16,2),
  add column if not exists DeliveryFee decimal(16,2), add column if not exists OtherFee decimal(16,2),
  add column if not exists MaterialValue decimal(16,2), add column if not exists Insurance decimal(16,2),
  add column if not exists PickFee decimal(16,2), add column if not exists BatchNo varchar(50),
  add column if not exists ManufDate date, add column if not exists ExpireDate date,
  add column if not exists RecvDate date, add column if not exists ProjectId bigint,
  add column if not exists MaterialStatusId bigint, add column if not exists StrUserDef1 varchar(100),
  add column if not exists StrUserDef2 varchar(100), add column if not exists StrUserDef3 varchar(100),
  add column if not exists StrUserDef4 varchar(100), add column if not exists StrUserDef5 varchar(100),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,3),
  add column if not exists NumUserDef2 decimal(16,3), add column if not exists NumUserDef3 decimal(16,3);
create table if not exists LRP_LogisticsOrderStep_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '物流订单步骤';
alter table LRP_LogisticsOrderStep_L add column if not exists Sequence int,
  add column if not exists StepType varchar(10), add column if not exists WMSOrderType varchar(20),
  add column if not exists TMSOrderType varchar(20), add column if not exists IsQuick int default 0,
  add column if not exists OrderNo varchar(50), add column if not exists WarehouseCenterId bigint,
  add column if not exists PickAllowLack int, add column if not exists DispatchOrgId bigint,
  add column if not exists SendOrgId bigint, add column if not exists DestOrgId bigint,
  add column if not exists TranSvrType bigint;
create table if not exists LRP_LogisticsOrdeTracks (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '物流订单跟踪';
alter table LRP_LogisticsOrdeTracks add column if not exists TracksDateTime datetime,
  add column if not exists Description varchar(200);
create table if not exists LRP_OutboundNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '出库通知';
alter table LRP_OutboundNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists LogisticsOrderNo varchar(50), add column if not exists LogisticsOrderStepOID bigint,
  add column if not exists WarehouseCenterId bigint, add column if not exists RecvPartyId bigint,
  add column if not exists RecvPartyName varchar(100), add column if not exists ProvinceId bigint,
  add column if not exists CityId bigint, add column if not exists DistrictId bigint,
  add column if not exists Address varchar(200), add column if not exists Contactor varchar(50),
  add column if not exists ContactTel varchar(50), add column if not exists ContactEmail varchar(100),
  add column if not exists ECOrderType int, add column if not exists ECPrintType int,
  add column if not exists ECInvoiceType int, add column if not exists GenMethod int,
  add column if not exists PickAllowLack int, add column if not exists ReturnNoticeNo varchar(50);
create table if not exists LRP_OutboundNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '出库通知明细';
alter table LRP_OutboundNotice_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists MaterialUnit varchar(20), add column if not exists Qty decimal(16,3),
  add column if not exists BasicQty decimal(16,3), add column if not exists BatchNo varchar(50),
  add column if not exists ManufDate date, add column if not exists ExpireDate date,
  add column if not exists RecvDate date, add column if not exists ProjectId bigint,
  add column if not exists MaterialStatusId bigint, add column if not exists StrUserDef1 varchar(100),
  add column if not exists StrUserDef2 varchar(100), add column if not exists StrUserDef3 varchar(100),
  add column if not exists StrUserDef4 varchar(100), add column if not exists StrUserDef5 varchar(100),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,3),
  add column if not exists NumUserDef2 decimal(16,3), add column if not exists NumUserDef3 decimal(16,3),
  add column if not exists HandingUnitNo varchar(50), add column if not exists LogisticsOrderMatOID bigint,
  add column if not exists PickQty decimal(16,3) default 0, add column if not exists ShipQty decimal(16,3) default 0;
create table if not exists LRP_BackNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '退厂通知';
alter table LRP_BackNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists LogisticsOrderNo varchar(50), add column if not exists LogisticsOrderStepOID bigint,
  add column if not exists WarehouseCenterId bigint, add column if not exists RecvPartyId bigint,
  add column if not exists RecvPartyName varchar(100), add column if not exists ProvinceId bigint,
  add column if not exists CityId bigint, add column if not exists DistrictId bigint,
  add column if not exists Address varchar(200), add column if not exists Contactor varchar(50),
  add column if not exists ContactTel varchar(50), add column if not exists ContactEmail varchar(100);
create table if not exists LRP_BackNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '退厂通知明细';
alter table LRP_BackNotice_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists MaterialUnit varchar(20), add column if not exists Qty decimal(16,3),
  add column if not exists BasicQty decimal(16,3), add column if not exists BatchNo varchar(50),
  add column if not exists ManufDate date, add column if not exists ExpireDate date,
  add column if not exists RecvDate date, add column if not exists ProjectId bigint,
  add column if not exists MaterialStatusId bigint, add column if not exists StrUserDef1 varchar(100),
  add column if not exists StrUserDef2 varchar(100), add column if not exists StrUserDef3 varchar(100),
  add column if not exists StrUserDef4 varchar(100), add column if not exists StrUserDef5 varchar(100),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,3),
  add column if not exists NumUserDef2 decimal(16,3), add column if not exists NumUserDef3 decimal(16,3),
  add column if not exists PickQty decimal(16,3) default 0, add column if not exists ShipQty decimal(16,3) default 0;
create table if not exists LRP_InboundNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '入库通知';
alter table LRP_InboundNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists LogisticsOrderNo varchar(50), add column if not exists LogisticsOrderStepOID bigint,
  add column if not exists WarehouseCenterId bigint, add column if not exists SendPartyId bigint;
create table if not exists LRP_InboundNotic_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '入库通知明细';
alter table LRP_InboundNotic_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists MaterialUnit varchar(20), add column if not exists Qty decimal(16,3),
  add column if not exists BasicQty decimal(16,3), add column if not exists BatchNo varchar(50),
  add column if not exists ManufDate date, add column if not exists ExpireDate date,
  add column if not exists RecvDate date, add column if not exists ProjectId bigint,
  add column if not exists MaterialStatusId bigint, add column if not exists StrUserDef1 varchar(100),
  add column if not exists StrUserDef2 varchar(100), add column if not exists StrUserDef3 varchar(100),
  add column if not exists StrUserDef4 varchar(100), add column if not exists StrUserDef5 varchar(100),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,3),
  add column if not exists NumUserDef2 decimal(16,3), add column if not exists NumUserDef3 decimal(16,3),
  add column if not exists RecvQty decimal(16,3) default 0;
create table if not exists LRP_ReturnNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '退货通知';
alter table LRP_ReturnNotice_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists LogisticsOrderNo varchar(50), add column if not exists LogisticsOrderStepOID bigint,
  add column if not exists WarehouseCenterId bigint, add column if not exists SendPartyId bigint,
  add column if not exists Contactor varchar(50), add column if not exists ContactTel varchar(50),
  add column if not exists NeedExchange int default 0, add column if not exists RefOutboundNo varchar(50);
create table if not exists LRP_ReturnNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '退货通知明细';
alter table LRP_ReturnNotice_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists MaterialUnit varchar(20), add column if not exists Qty decimal(16,3),
  add column if not exists BasicQty decimal(16,3), add column if not exists BatchNo varchar(50),
  add column if not exists ManufDate date, add column if not exists ExpireDate date,
  add column if not exists RecvDate date, add column if not exists ProjectId bigint,
  add column if not exists MaterialStatusId bigint, add column if not exists StrUserDef1 varchar(100),
  add column if not exists StrUserDef2 varchar(100), add column if not exists StrUserDef3 varchar(100),
  add column if not exists StrUserDef4 varchar(100), add column if not exists StrUserDef5 varchar(100),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,3),
  add column if not exists NumUserDef2 decimal(16,3), add column if not exists NumUserDef3 decimal(16,3),
  add column if not exists RecvQty decimal(16,3) default 0;
create table if not exists LRP_CrossDocking_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '越库单';
alter table LRP_CrossDocking_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OwnerId bigint, add column if not exists OwnerNo varchar(50),
  add column if not exists LogisticsOrderNo varchar(50), add column if not exists LogisticsOrderStepOID bigint,
  add column if not exists WarehouseCenterId bigint, add column if not exists SendPartyId bigint,
  add column if not exists RecvPartyId bigint, add column if not exists RecvPartyName varchar(100),
  add column if not exists ProvinceId bigint, add column if not exists CityId bigint,
  add column if not exists DistrictId bigint, add column if not exists Address varchar(200),
  add column if not exists Contactor varchar(50), add column if not exists ContactTel varchar(50),
  add column if not exists ContactEmail varchar(100);
create table if not exists LRP_CrossDocking_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '越库单明细';
alter table LRP_CrossDocking_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists MaterialUnit varchar(20), add column if not exists Qty decimal(16,3),
  add column if not exists BasicQty decimal(16,3), add column if not exists BatchNo varchar(50),
  add column if not exists ManufDate date, add column if not exists ExpireDate date,
  add column if not exists RecvDate date, add column if not exists ProjectId bigint,
  add column if not exists MaterialStatusId bigint, add column if not exists StrUserDef1 varchar(100),
  add column if not exists StrUserDef2 varchar(100), add column if not exists StrUserDef3 varchar(100),
  add column if not exists StrUserDef4 varchar(100), add column if not exists StrUserDef5 varchar(100),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,3),
  add column if not exists NumUserDef2 decimal(16,3), add column if not exists NumUserDef3 decimal(16,3),
  add column if not exists RecvQty decimal(16,3) default 0, add column if not exists ShipQty decimal(16,3) default 0;
create table if not exists LRP_TransportOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '运输订单';
alter table LRP_TransportOrder_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OrderDateTime datetime, add column if not exists FinishDateTime datetime,
  add column if not exists OrderType varchar(20), add column if not exists OperateType int,
  add column if not exists BidingType int, add column if not exists OwnerId bigint,
  add column if not exists OwnerNo varchar(50), add column if not exists LogisticsOrderNo varchar(50),
  add column if not exists LogisticsOrderStepOID bigint, add column if not exists MaterialTypeId bigint,
  add column if not exists DispatchOrgId bigint, add column if not exists SendOrgId bigint,
  add column if not exists DestOrgId bigint, add column if not exists DeliveryMethod varchar(20),
  add column if not exists TranSvrLevel bigint, add column if not exists TranSvrType bigint,
  add column if not exists ReturnBillPcs int, add column if not exists IsInvoice int,
  add column if not exists IsInsure int, add column if not exists ReceiverPayType varchar(20),
  add column if not exists AdvanceMoney decimal(16,2), add column if not exists AgencyFund decimal(16,2),
  add column if not exists Requirement varchar(200), add column if not exists RequireTruckTypeId bigint,
  add column if not exists RequireTruckQty decimal(16,2), add column if not exists SendPartyId bigint,
  add column if not exists SendPartyName varchar(100), add column if not exists SendProvinceId bigint,
  add column if not exists SendCityId bigint, add column if not exists SendDistrictId bigint,
  add column if not exists SendAddress varchar(200), add column if not exists SendContactor varchar(50),
  add column if not exists SendContactTel varchar(50), add column if not exists SendContactEmail varchar(100),
  add column if not exists RecvPartyId bigint, add column if not exists RecvPartyName varchar(100),
  add column if not exists RecvProvinceId bigint, add column if not exists RecvCityId bigint,
  add column if not exists RecvDistrictId bigint, add column if not exists RecvAddress varchar(200),
  add column if not exists RecvContactor varchar(50), add column if not exists RecvContactTel varchar(50),
  add column if not exists RecvContactEmail varchar(100);
create table if not exists LRP_TransportMaterial_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '运输订单物料';
alter table LRP_TransportMaterial_L add column if not exists MaterialId bigint,
  add column if not exists MaterialName varchar(100), add column if not exists Qty decimal(16,3),
  add column if not exists Unit varchar(20), add column if not exists Weight decimal(16,3),
  add column if not exists Cubage decimal(16,3), add column if not exists Package varchar(50),
  add column if not exists Freight decimal(16,2), add column if not exists DeliveryFee decimal(16,2),
  add column if not exists OtherFee decimal(16,2), add column if not exists MaterialValue decimal(16,2),
  add column if not exists Insurance decimal(16,2), add column if not exists PickFee decimal(16,2);
create table if not exists LRP_TransportSeg_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '运输订单分段';
alter table LRP_TransportSeg_L add column if not exists Sequence int, add column if not exists SendOrgId bigint,
  add column if not exists DestOrgId bigint, add column if not exists DispatchOrgId bigint;
alter table LRP_WMTx_H add column if not exists TxTypeCode varchar(10), add column if not exists NoticeNo varchar(50),
  add column if not exists RefNo varchar(50), add column if not exists CREATETIME datetime;
create table if not exists LRP_TransportJob_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '运输作业';
alter table LRP_TransportJob_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OrderNo varchar(50), add column if not exists LoadDateTime datetime,
  add column if not exists FinishDateTime datetime;
create table if not exists LRP_Wave_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '波次';
alter table LRP_Wave_H add column if not exists No varchar(50), add column if not exists Status int;
create table if not exists LRP_Wave_Notice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '波次出库订单';
alter table LRP_Wave_Notice_L add column if not exists Sequence int, add column if not exists NoticeLineSOID bigint;
create table if not exists LRP_Wave_MaterialSum_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '波次物料汇总';
alter table LRP_Wave_MaterialSum_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists Qty decimal(16,3), add column if not exists PickQty decimal(16,3) default 0;
create table if not exists LRP_Quant (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '库存';
alter table LRP_Quant add column if not exists WarehouseCenterId bigint, add column if not exists OwnerId bigint,
  add column if not exists MaterialId bigint, add column if not exists LocationId bigint,
  add column if not exists MaterialStatusId bigint, add column if not exists RefLineOID bigint,
  add column if not exists BatchNo varchar(50), add column if not exists ManufDate date,
  add column if not exists ExpireDate date, add column if not exists RecvDate date,
  add column if not exists ProjectId bigint, add column if not exists StrUserDef1 varchar(100),
  add column if not exists StrUserDef2 varchar(100), add column if not exists StrUserDef3 varchar(100),
  add column if not exists StrUserDef4 varchar(100), add column if not exists StrUserDef5 varchar(100),
  add column if not exists DictUserDef1 bigint, add column if not exists DictUserDef2 bigint,
  add column if not exists DictUserDef3 bigint, add column if not exists DictUserDef4 bigint,
  add column if not exists DictUserDef5 bigint, add column if not exists DateUserDef1 date,
  add column if not exists DateUserDef2 date, add column if not exists NumUserDef1 decimal(16,3),
  add column if not exists NumUserDef2 decimal(16,3), add column if not exists NumUserDef3 decimal(16,3);
create unique index if not exists i_lrp_quant_migr on LRP_Quant (WarehouseCenterId, OwnerId, MaterialId, LocationId,
  MaterialStatusId, RefLineOID, BatchNo);
create table if not exists LRP_WarehouseCenter_OP (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '操作员仓储中心';
alter table LRP_WarehouseCenter_OP add column if not exists WarehouseCenterId bigint,
  add column if not exists IsDefault int default 0;
create table if not exists LRP_DispatchOrg_OP (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '操作员调度组织';
alter table LRP_DispatchOrg_OP add column if not exists DispatchOrgId bigint,
  add column if not exists IsDefault int default 0;
alter table LRP_WMTx_L add column if not exists MaterialId bigint, add column if not exists MaterialUnit varchar(20),
  add column if not exists Qty decimal(16,3), add column if not exists BasicQty decimal(16,3),
  add column if not exists SrcOID bigint, add column if not exists SrcRefSOID bigint,
  add column if not exists SrcRefLineOID bigint, add column if not exists MapKey varchar(50);
create table if not exists LRP_WMTxSerial_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '库存事务序列号';
alter table LRP_WMTxSerial_L add column if not exists SerialNo varchar(100), add column if not exists Qty decimal(16,3);
create table if not exists LRP_Material (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '物料';
alter table LRP_Material add column if not exists Code varchar(50), add column if not exists Name varchar(100),
  add column if not exists BasicUnit varchar(20), add column if not exists PackingUnit varchar(20),
  add column if not exists PackingQty decimal(16,3), add column if not exists SerialControlMethod int default 0;
create table if not exists LRP_SerialQuant (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '序列号库存';
alter table LRP_SerialQuant add column if not exists SerialNo varchar(100), add column if not exists MaterialId bigint,
  add column if not exists Qty decimal(16,3);
create table if not exists LRP_KittingNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '组套通知';
alter table LRP_KittingNotice_H add column if not exists No varchar(50), add column if not exists Status int;
create table if not exists LRP_KittingNoticeProduct_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '组套通知成品';
alter table LRP_KittingNoticeProduct_L add column if not exists Sequence int,
  add column if not exists MaterialId bigint, add column if not exists Qty decimal(16,3),
  add column if not exists PutawayQty decimal(16,3) default 0;
create table if not exists LRP_KittingNoticeRaw_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0)
  comment '组套通知原料';
alter table LRP_KittingNoticeRaw_L add column if not exists Sequence int, add column if not exists MaterialId bigint,
  add column if not exists Qty decimal(16,3), add column if not exists PickQty decimal(16,3) default 0;
