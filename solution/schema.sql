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

-- ---- issue 6: shipper app and the map web API ----
-- (tables other areas also use are made with "if not exists" and extended column by column)
create table if not exists LRP_DispatchOrg (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_DispatchOrg add column if not exists Code varchar(50), add column if not exists Name varchar(100),
  add column if not exists DefaultWarehouseCenterId bigint;
create table if not exists LRP_DispatchOrg_City (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_DispatchOrg_City add column if not exists CityId bigint;
create table if not exists LRP_TransportOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_TransportOrder_H add column if not exists No varchar(50), add column if not exists Status int,
  add column if not exists OrderType varchar(50), add column if not exists OperateType int, add column if not exists OrderDateTime datetime,
  add column if not exists ExpectArriveTime datetime, add column if not exists OwnerId bigint, add column if not exists OwnerUserId bigint,
  add column if not exists DispatchOrgId bigint, add column if not exists SendOrgId bigint, add column if not exists DestOrgId bigint,
  add column if not exists BillSource varchar(20), add column if not exists SendPartyName varchar(100),
  add column if not exists SendAddress varchar(200), add column if not exists SendContactor varchar(50),
  add column if not exists SendContactTel varchar(50), add column if not exists SendProvinceId bigint,
  add column if not exists SendCityId bigint, add column if not exists SendDistrictId bigint,
  add column if not exists SendLongitude decimal(16,6), add column if not exists SendLatitude decimal(16,6),
  add column if not exists RecvPartyName varchar(100), add column if not exists RecvAddress varchar(200),
  add column if not exists RecvContactor varchar(50), add column if not exists RecvContactTel varchar(50),
  add column if not exists RecvProvinceId bigint, add column if not exists RecvCityId bigint, add column if not exists RecvDistrictId bigint,
  add column if not exists RecvLongitude decimal(16,6), add column if not exists RecvLatitude decimal(16,6),
  add column if not exists Mileage decimal(16,2), add column if not exists PayMethod int, add column if not exists PayChannel varchar(20),
  add column if not exists Remark varchar(200), add column if not exists RequireTruckTypeId bigint,
  add column if not exists RequireTruckQty decimal(16,2), add column if not exists MaterialTotalQty decimal(16,2),
  add column if not exists TotalWeight decimal(16,4), add column if not exists TotalCubage decimal(16,4),
  add column if not exists TotalAmount decimal(16,2), add column if not exists BidingType int, add column if not exists IsSelfPick int;
create table if not exists LRP_TransportSeg_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_TransportSeg_L add column if not exists SendOrgId bigint, add column if not exists DestOrgId bigint,
  add column if not exists DispatchOrgId bigint;
create table if not exists LRP_TransportMaterial_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_TransportMaterial_L add column if not exists MaterialName varchar(100), add column if not exists Qty decimal(16,4),
  add column if not exists Unit varchar(20), add column if not exists Weight decimal(16,4), add column if not exists Cubage decimal(16,4),
  add column if not exists Freight decimal(16,2), add column if not exists OtherFee decimal(16,2),
  add column if not exists DeliveryFee decimal(16,2), add column if not exists TransferFee decimal(16,2);
create table if not exists LRP_TransportOrderBiding_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0);
create table if not exists LRP_TransportOrderRoute_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_TransportOrderRoute_L add column if not exists AddressName varchar(100), add column if not exists AddressType int,
  add column if not exists ProvinceId bigint, add column if not exists CityId bigint, add column if not exists DistrictId bigint,
  add column if not exists Address varchar(200), add column if not exists Contact varchar(50), add column if not exists Tel varchar(50),
  add column if not exists Longitude decimal(16,6), add column if not exists Latitude decimal(16,6);
create table if not exists LRP_TransportOrderService_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_TransportOrderService_L add column if not exists ServiceId bigint, add column if not exists IncomeId bigint,
  add column if not exists ServiceAmount decimal(16,2);
create table if not exists LRP_TruckType (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_TruckType add column if not exists Code varchar(50), add column if not exists TruckLength decimal(16,2),
  add column if not exists TruckWidth decimal(16,2), add column if not exists TruckHeight decimal(16,2),
  add column if not exists LoadWeight decimal(16,4), add column if not exists LoadCubage decimal(16,4),
  add column if not exists FirstMileage decimal(16,2), add column if not exists FirstPrice decimal(16,2),
  add column if not exists AdditionalMileagePrice decimal(16,2);
create table if not exists LRP_Promotions_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_Promotions_H add column if not exists LimitsPerUser int;
create table if not exists LRP_UserPromotionsLog (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_UserPromotionsLog add column if not exists PromotionId bigint, add column if not exists OwnerUserId bigint;
create table if not exists USER_Operator (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table USER_Operator add column if not exists Code varchar(50), add column if not exists Name varchar(100),
  add column if not exists Password varchar(256), add column if not exists Nickname varchar(50),
  add column if not exists RealName varchar(50), add column if not exists Mobile varchar(20),
  add column if not exists InviteCode varchar(10), add column if not exists BeInvitedCode varchar(10),
  add column if not exists OwnerId bigint, add column if not exists DefaultDispatchOrgId bigint,
  add column if not exists DefaultWarehouseCenterId bigint, add column if not exists OperatorID bigint;
-- the shipper users are operators: the LRP_OwnerUser data object saves into USER_Operator
create view LRP_OwnerUser as select OID, SOID, VERID, DVERID, Code, Name, Password, Nickname, RealName, Mobile, InviteCode,
  BeInvitedCode, OwnerId, DefaultDispatchOrgId, DefaultWarehouseCenterId, OperatorID from USER_Operator;
create table if not exists LRP_Owner (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_Owner add column if not exists Code varchar(50), add column if not exists Name varchar(100);
create table if not exists SYS_Operator (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table SYS_Operator add column if not exists Code varchar(50);
create table if not exists LRP_VerificationCode (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_VerificationCode add column if not exists Mobile varchar(20), add column if not exists Code varchar(10),
  add column if not exists ExpireTime datetime;
create table LRP_LogisticsAppointment_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, OwnerUserId bigint, Contactor varchar(50), ContactTel varchar(50)) comment '物流预约';
create table LRP_LTLQuote_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), DispatchOrgId bigint, StartProvinceId bigint, StartCityId bigint, EndProvinceId bigint, EndCityId bigint,
  EndDistrictId varchar(1000), EffectiveDate datetime, ExpireDate datetime, DeliveryFeeBasis int, TransferFeeBasis int)
  comment '零担和干线运费报价';
create table LRP_LTLQuoteCubage_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  LowerNumber decimal(16,2), UpperNumber decimal(16,2), PriceType int, Price decimal(16,2), AddPrice decimal(16,2),
  MinPrice decimal(16,2), MaxPrice decimal(16,2)) comment '体积计费明细';
create table LRP_LTLQuoteWeight_L like LRP_LTLQuoteCubage_L;
alter table LRP_LTLQuoteWeight_L comment '重量计费明细';
create table LRP_LTLQuoteDeliveryFee_L like LRP_LTLQuoteCubage_L;
alter table LRP_LTLQuoteDeliveryFee_L comment '送货费计费明细';
create table LRP_LTLQuoteTransferFee_L like LRP_LTLQuoteCubage_L;
alter table LRP_LTLQuoteTransferFee_L comment '转运费计费明细';
