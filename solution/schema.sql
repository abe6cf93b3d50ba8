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

-- ---- issue 4: transport orders, segments, jobs, dispatches, bidding, polygons, driver applications, cost apportion ----
create table LRP_TransportOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OperateType int, SendOrgId bigint, DestOrgId bigint, IsSelfSend int, IsSelfPick int,
  OwnerNo varchar(50), OwnerId bigint, OrderType varchar(50), OrderDateTime datetime, Requirement varchar(200),
  ExpectArriveTime datetime, ReceiverPayType varchar(50), PromiseArriveTime datetime, LastArriveTime datetime,
  DeliveryResult varchar(50), DeliveryResultTime datetime, DeliveryMan bigint, AgencyFund decimal(16,2),
  AdvanceMoney decimal(16,2), PayMethod int, MaterialTypeId bigint, Remark varchar(200), BidingTime datetime, CarrierId bigint,
  SendPartyId bigint, SendPartyName varchar(100), SendProvinceId bigint, SendCityId bigint, SendDistrictId bigint,
  SendAddress varchar(200), SendContactor varchar(50), SendContactTel varchar(50), SendContactMobile varchar(50),
  SendContactEmail varchar(100), RecvPartyId bigint, RecvPartyName varchar(100), RecvProvinceId bigint, RecvCityId bigint,
  RecvDistrictId bigint, RecvAddress varchar(200), RecvContactor varchar(50), RecvContactTel varchar(50),
  RecvContactMobile varchar(50), RecvContactEmail varchar(100)) comment '运输订单';
create table LRP_TransportSeg_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, SendOrgId bigint, DestOrgId bigint, DispatchOrgId bigint, Status int, canedit int default 1) comment '运输分段';
create table LRP_TransportMaterial_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialId bigint, MaterialName varchar(100), Qty decimal(16,4), Unit varchar(20), Weight decimal(16,4),
  Cubage decimal(16,4), Package varchar(50)) comment '运输物资';
create table LRP_TransportOrderBiding_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  CarrierId bigint, BidingPrice decimal(16,2), Remark varchar(200), BidingStatus int) comment '竞价明细';
create table LRP_TransportJob_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, SegOid bigint, JobType int, DispatchOrgId bigint, SendOrg bigint, DestOrg bigint,
  OrderNo varchar(50), OwnerNo varchar(50), OwnerId bigint, OrderType varchar(50), OrderDateTime datetime,
  Requirement varchar(200), ExpectArriveTime datetime, ReceiverPayType varchar(50), PromiseArriveTime datetime,
  LastArriveTime datetime, DeliveryResult varchar(50), DeliveryResultTime datetime, DeliveryMan bigint,
  AgencyFund decimal(16,2), AdvanceMoney decimal(16,2), PayMethod int, MaterialTypeId bigint, Remark varchar(200),
  SendPartyId bigint, SendPartyName varchar(100), SendProvinceId bigint, SendCityId bigint, SendDistrictId bigint,
  SendAddress varchar(200), SendContactor varchar(50), SendContactTel varchar(50), SendContactMobile varchar(50),
  SendContactEmail varchar(100), RecvPartyId bigint, RecvPartyName varchar(100), RecvProvinceId bigint, RecvCityId bigint,
  RecvDistrictId bigint, RecvAddress varchar(200), RecvContactor varchar(50), RecvContactTel varchar(50),
  RecvContactMobile varchar(50), RecvContactEmail varchar(100), CREATETIME datetime, MODIFYTIME datetime) comment '运输作业单';
create table LRP_TransportJobMat_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  RefOID bigint, MaterialId bigint, MaterialName varchar(100), MaterialUnit varchar(20), Package varchar(50),
  Qty decimal(16,4), Weight decimal(16,4), Cubage decimal(16,4), ShipQty decimal(16,4), SignQty decimal(16,4),
  RejectQty decimal(16,4), AbnormalQty decimal(16,4), AbnormalCause varchar(200)) comment '作业单物资';
create table LRP_TransportDispatch_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '运输调度单';
create table LRP_TransportDJ_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  TJId bigint) comment '调度作业单明细';
create table LRP_Route_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, NodeType varchar(50), NodeId bigint, PickOrSend int) comment '线路节点';
create table LRP_VehicleTrack (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  TruckId bigint, Latitude decimal(16,6), Longitude decimal(16,6), RecordTime datetime) comment '车辆轨迹';
create table LRP_Truck (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  LicenseNo varchar(50)) comment '车辆';
create table LRP_Polygon_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Region varchar(100), Code varchar(100), Name varchar(100)) comment '区域多边形';
create table LRP_Polygon_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  PointIndex int, PointInfo varchar(100), Longitude decimal(16,6), Latitude decimal(16,6)) comment '多边形顶点';
create table LRP_DriverApply_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, DriverId bigint) comment '司机申请';
create table LRP_DriverApply_DspOrg (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  DispatchOrg bigint) comment '司机申请调度组织';
create table LRP_Driver (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  ApprovalStatus int) comment '司机';
create table LRP_Driver_Org (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  DispatchOrgId bigint) comment '司机调度组织';
create table LRP_ExpenseLine (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  BillOID bigint, BillNo varchar(50), ExpenseId bigint, BizDate datetime, AdjustAmount decimal(16,4),
  CostApportionStatus int default 0) comment '费用明细';
create table LRP_CostApportionLine (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  BizType varchar(50), ExpenseId bigint, BizDate datetime, ApportionMethod varchar(20), SourceAmount decimal(16,4),
  BillOID bigint, BillNo varchar(50), ParentNo varchar(50), SourceExpenseLineId bigint, SourceBillNo varchar(50),
  ApportionQty decimal(16,4), ApportionAmount decimal(16,4), CREATETIME datetime, MODIFYTIME datetime) comment '费用分摊明细';
