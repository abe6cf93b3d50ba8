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
create table LRP_DispatchOrg (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), DefaultWarehouseCenterId bigint) comment '调度组织';
create table LRP_DispatchOrg_City (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, CityId bigint) comment '调度组织服务城市';
create table LRP_TransportOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OrderType varchar(10), OperateType int, OrderDateTime datetime, ExpectArriveTime datetime,
  OwnerId bigint, OwnerUserId bigint, DispatchOrgId bigint, SendOrgId bigint, DestOrgId bigint, BillSource varchar(20),
  SendPartyName varchar(100), SendAddress varchar(200), SendContactor varchar(50), SendContactTel varchar(50),
  SendProvinceId bigint, SendCityId bigint, SendDistrictId bigint, SendLongitude decimal(16,6), SendLatitude decimal(16,6),
  RecvPartyName varchar(100), RecvAddress varchar(200), RecvContactor varchar(50), RecvContactTel varchar(50),
  RecvProvinceId bigint, RecvCityId bigint, RecvDistrictId bigint, RecvLongitude decimal(16,6), RecvLatitude decimal(16,6),
  Mileage decimal(16,2), PayMethod int, PayChannel varchar(20), Remark varchar(200), RequireTruckTypeId bigint,
  RequireTruckQty decimal(16,2), MaterialTotalQty decimal(16,2), TotalWeight decimal(16,2), TotalCubage decimal(16,2),
  TotalAmount decimal(16,2), BidingType int, IsSelfPick int default 0) comment '运输订单';
create table LRP_TransportMaterial_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  MaterialName varchar(100), Qty decimal(16,2), Unit varchar(20), Weight decimal(16,2), Cubage decimal(16,2),
  Freight decimal(16,2), OtherFee decimal(16,2), DeliveryFee decimal(16,2), TransferFee decimal(16,2)) comment '运输物料明细';
create table LRP_TransportSeg_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  SendOrgId bigint, DestOrgId bigint, DispatchOrgId bigint) comment '物流段';
create table LRP_TransportOrderRoute_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  AddressName varchar(100), AddressType int, ProvinceId bigint, CityId bigint, DistrictId bigint, Address varchar(200),
  Contact varchar(50), Tel varchar(50), Longitude decimal(16,6), Latitude decimal(16,6)) comment '运输路径';
create table LRP_TransportOrderService_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  ServiceId bigint, IncomeId bigint, ServiceAmount decimal(16,2)) comment '增值服务';
create table LRP_TruckType (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), TruckLength decimal(16,2), TruckWidth decimal(16,2), TruckHeight decimal(16,2),
  LoadWeight decimal(16,2), LoadCubage decimal(16,2), FirstMileage decimal(16,2), FirstPrice decimal(16,2),
  AdditionalMileagePrice decimal(16,2)) comment '车型';
create table LRP_Promotions_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), LimitsPerUser int) comment '促销活动';
create table LRP_UserPromotionsLog (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  PromotionId bigint, OwnerUserId bigint) comment '用户促销使用记录';
create table USER_Operator (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Password varchar(1000), Nickname varchar(50), RealName varchar(50), Mobile varchar(50),
  InviteCode varchar(10), BeInvitedCode varchar(10), OwnerId bigint, DefaultDispatchOrgId bigint,
  DefaultWarehouseCenterId bigint, OperatorID bigint, UserLevel int) comment '用户';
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
