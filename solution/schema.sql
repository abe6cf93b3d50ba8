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
create table LRP_QuantUserDefFields (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, FieldKey varchar(50), DisplayName varchar(100), IsShow int default 0)
  comment '库存自定义字段';
create table LRP_WarehouseTxType (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '库存事务类型';

-- ---- warehouse centres and platforms ----
create table LRP_WarehouseCenter (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Enable int default 1, Status int default 0) comment '仓储中心';
create table LRP_Platform (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Enable int default 1, WarehouseCenterId bigint) comment '月台';
create table LRP_Carrier (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Status int default 0, Enable int default 1) comment '承运商';
create table LRP_PlatformReservation (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, ReservationType int, RefNo varchar(50), RefOID bigint, CarrierId bigint,
  Driver varchar(50), TruckLicenseNo varchar(50), StartTime datetime, EndTime datetime, PlatformId bigint,
  WarehouseCenterId bigint, ReservationDate date) comment '月台预约';

-- ---- warehouse transactions ----
create table LRP_WMTx_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, FinishDateTime datetime, TxTypeCode varchar(10), NoticeNo varchar(50),
  RefNo varchar(50), CREATETIME datetime, WarehouseCenterId bigint comment '仓储中心', OwnerId bigint comment '货主',
  TxTypeId bigint, OwnerNo varchar(50), WarehouseKeeperId bigint, TxDateTime datetime, AcceptTaskDateTime datetime)
  comment '库存事务';
create table LRP_WMTx_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, Status int, MaterialId bigint, MaterialUnit varchar(20), Qty decimal(16,3), BasicQty decimal(16,3),
  SrcOID bigint, SrcRefSOID bigint, SrcRefLineOID bigint, MapKey varchar(50), SrcRefOrderNo varchar(50),
  DestRefSOID bigint, DestRefLineOID bigint, DestRefOrderNo varchar(50), SrcBatchNo varchar(50), SrcManufDate date,
  SrcExpireDate date, SrcRecvDate date, SrcProjectId bigint, SrcStrUserDef1 varchar(50), SrcStrUserDef2 varchar(50),
  SrcStrUserDef3 varchar(50), SrcStrUserDef4 varchar(50), SrcStrUserDef5 varchar(50), SrcDictUserDef1 bigint,
  SrcDictUserDef2 bigint, SrcDictUserDef3 bigint, SrcDictUserDef4 bigint, SrcDictUserDef5 bigint,
  SrcDateUserDef1 date, SrcDateUserDef2 date, SrcNumUserDef1 decimal(16,4), SrcNumUserDef2 decimal(16,4),
  SrcNumUserDef3 decimal(16,4), SrcMaterialStatusId bigint, SrcStoreroomId bigint, SrcStoreareaId bigint,
  SrcLocationId bigint, SrcHandingUnitNo varchar(50), DestBatchNo varchar(50), DestManufDate date,
  DestExpireDate date, DestRecvDate date, DestProjectId bigint, DestStrUserDef1 varchar(50),
  DestStrUserDef2 varchar(50), DestStrUserDef3 varchar(50), DestStrUserDef4 varchar(50), DestStrUserDef5 varchar(50),
  DestDictUserDef1 bigint, DestDictUserDef2 bigint, DestDictUserDef3 bigint, DestDictUserDef4 bigint,
  DestDictUserDef5 bigint, DestDateUserDef1 date, DestDateUserDef2 date, DestNumUserDef1 decimal(16,4),
  DestNumUserDef2 decimal(16,4), DestNumUserDef3 decimal(16,4), DestMaterialStatusId bigint, DestStoreroomId bigint,
  DestStoreareaId bigint, DestLocationId bigint, DestHandingUnitNo varchar(50), DestLocationName varchar(50),
  DestMaterialStatusCode varchar(50)) comment '库存事务明细';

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
  Status int, OwnerId bigint, TxType int, TxMoney decimal(16,2), BeforeMoney decimal(16,2), AfterMoney decimal(16,2),
  OwnerUserId bigint, Currency varchar(10), Action varchar(50), ExtraMessage varchar(255)) comment '业主账户流水';

-- ---- WeChat official-account handler ----
create table SYS_Operator (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Password varchar(100)) comment '操作员';
insert into SYS_Operator (OID, SOID, Code) values (1, 1, 'Admin');
create table AccountBinding (openId varchar(64), OID bigint, Latitude varchar(32), Longitude varchar(32))
  comment '微信账号绑定';
create table OddInformation (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  NUM varchar(50)) comment '作业单信息';
create table pic (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  pic varchar(255)) comment '作业单图片';
create table CargoLoadHead (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), CON_Source_No varchar(50)) comment '装货单';
create table CargoLoadDetail (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, CLD_Orde_Num decimal(16,2), CLD_Loading_Num decimal(16,2), CLD_Sign_Num decimal(16,2))
  comment '装货单明细';

-- ---- driver app, app login, SMS verification codes ----
create table LRP_VerificationCode (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Mobile varchar(20), Code varchar(10), ExpireTime datetime);
create table SYS_GuestLoginRecord (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  UserID bigint, UserTable varchar(50), LoginTime datetime, LogoutTime datetime) comment '登录记录';
create table USER_Operator (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Password varchar(256), UserLevel int, Name varchar(100), Nickname varchar(50),
  RealName varchar(50), Mobile varchar(20), InviteCode varchar(10), BeInvitedCode varchar(10), OwnerId bigint,
  DefaultDispatchOrgId bigint, DefaultWarehouseCenterId bigint, OperatorID bigint);
create table LRP_Driver (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Mobile varchar(20), IDCardNo varchar(30), ContactAddress varchar(200),
  LicenseNo varchar(50), DriverCity varchar(100), City bigint, District bigint, Password varchar(64),
  IsFranchise int, ApprovalStatus int, Enable int default 1) comment '司机';
create table LRP_WarehouseKeeper (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Password varchar(64), Enable int default 1, Name varchar(100)) comment '仓管员';
create table LRP_WarehouseCenter_OP (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, WarehouseCenterId bigint, IsDefault int default 0) comment '操作员仓储中心';
create table LRP_DispatchOrg_OP (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, DispatchOrgId bigint, IsDefault int default 0) comment '操作员调度组织';
create table LRP_Driver_Org (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, DispatchOrgId bigint) comment '司机调度组织';
create table LRP_DriverApply_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, DriverId bigint, DriverName varchar(100), Mobile varchar(20), IDCardNo varchar(30),
  ContactAddress varchar(200), LicenseNo varchar(50), IsSelfCar int, DrivingLicenseType varchar(10),
  SelfIntroduction varchar(500), DriverCity varchar(100), City bigint, District bigint, ApplyDateTime datetime,
  TruckLicenseNo varchar(50), TruckTypeId bigint, BrandModel varchar(100), EngineNo varchar(50),
  ChassisNo varchar(50), VINNo varchar(50), LoadWeight decimal(16,4), LoadCubage decimal(16,4)) comment '司机申请';
create table LRP_DriverApply_DspOrg (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, DispatchOrg bigint) comment '司机申请调度组织';
create table LRP_DriverApply_Att_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, Url varchar(500)) comment '司机申请附件';
create table LRP_TruckType (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), TruckLength decimal(16,2), TruckWidth decimal(16,2), TruckHeight decimal(16,2),
  LoadWeight decimal(16,4), LoadCubage decimal(16,4), FirstMileage decimal(16,2), FirstPrice decimal(16,2),
  AdditionalMileagePrice decimal(16,2));
create table LRP_TransportOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OrderDateTime datetime, FinishDateTime datetime, LastArriveTime datetime,
  DeliveryResultTime datetime, DispatchOrgId bigint, RequireTruckTypeId bigint, OwnerId bigint, OwnerUserId bigint,
  PayStatus int default 0, SendPartyId bigint, SendPartyName varchar(100), SendProvinceId bigint, SendCityId bigint,
  SendDistrictId bigint, SendAddress varchar(200), SendContactor varchar(50), SendContactTel varchar(50),
  SendContactMobile varchar(50), SendContactEmail varchar(100), RecvPartyId bigint, RecvPartyName varchar(100),
  RecvProvinceId bigint, RecvCityId bigint, RecvDistrictId bigint, RecvAddress varchar(200),
  RecvContactor varchar(50), RecvContactTel varchar(50), RecvContactMobile varchar(50),
  RecvContactEmail varchar(100), PayChannel varchar(20), OrderType varchar(20), OperateType int, BidingType int,
  OwnerNo varchar(50), LogisticsOrderNo varchar(50), LogisticsOrderStepOID bigint, MaterialTypeId bigint,
  SendOrgId bigint, DestOrgId bigint, DeliveryMethod varchar(20), TranSvrLevel bigint, TranSvrType bigint,
  ReturnBillPcs int, IsInvoice int, IsInsure int, ReceiverPayType varchar(20), AdvanceMoney decimal(16,2),
  AgencyFund decimal(16,2), Requirement varchar(200), RequireTruckQty decimal(16,2), IsSelfSend int, IsSelfPick int,
  ExpectArriveTime datetime, PromiseArriveTime datetime, DeliveryResult varchar(50), DeliveryMan bigint,
  PayMethod int, Remark varchar(200), BidingTime datetime, CarrierId bigint, BillSource varchar(20),
  SendLongitude decimal(16,6), SendLatitude decimal(16,6), RecvLongitude decimal(16,6), RecvLatitude decimal(16,6),
  Mileage decimal(16,2), MaterialTotalQty decimal(16,2), TotalWeight decimal(16,4), TotalCubage decimal(16,4),
  TotalAmount decimal(16,2)) comment '运输订单';
create table LRP_TransportSeg_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, SendOrgId bigint, DestOrgId bigint, DispatchOrgId bigint, Status int,
  canedit int default 1) comment '运输订单分段';
create table LRP_TransportOrderBiding_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, CarrierId bigint, BidingPrice decimal(16,2), Remark varchar(200), BidingStatus int)
  comment '竞价明细';
create table LRP_TransportMaterial_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Weight decimal(16,4), Cubage decimal(16,4), MaterialId bigint, MaterialName varchar(100),
  Qty decimal(16,3), Unit varchar(20), Package varchar(50), Freight decimal(16,2), DeliveryFee decimal(16,2),
  OtherFee decimal(16,2), MaterialValue decimal(16,2), Insurance decimal(16,2), PickFee decimal(16,2), Sequence int,
  TransferFee decimal(16,2)) comment '运输订单物料';
create table LRP_TransportJob_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, OrderNo varchar(50), DriverStartTime datetime, LoadDateTime datetime, LastArriveTime datetime,
  FinishDateTime datetime, SendPartyId bigint, SendPartyName varchar(100), SendProvinceId bigint, SendCityId bigint,
  SendDistrictId bigint, SendAddress varchar(200), SendContactor varchar(50), SendContactTel varchar(50),
  SendContactMobile varchar(50), SendContactEmail varchar(100), RecvPartyId bigint, RecvPartyName varchar(100),
  RecvProvinceId bigint, RecvCityId bigint, RecvDistrictId bigint, RecvAddress varchar(200),
  RecvContactor varchar(50), RecvContactTel varchar(50), RecvContactMobile varchar(50),
  RecvContactEmail varchar(100), No varchar(50), SegOid bigint, JobType int, DispatchOrgId bigint, SendOrg bigint,
  DestOrg bigint, OwnerNo varchar(50), OwnerId bigint, OrderType varchar(50), OrderDateTime datetime,
  Requirement varchar(200), ExpectArriveTime datetime, ReceiverPayType varchar(50), PromiseArriveTime datetime,
  DeliveryResult varchar(50), DeliveryResultTime datetime, DeliveryMan bigint, AgencyFund decimal(16,2),
  AdvanceMoney decimal(16,2), PayMethod int, MaterialTypeId bigint, Remark varchar(200), CREATETIME datetime,
  MODIFYTIME datetime) comment '运输作业';
create table LRP_TransportJobMat_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Weight decimal(16,4), Cubage decimal(16,4), RefOID bigint, MaterialId bigint,
  MaterialName varchar(100), MaterialUnit varchar(20), Package varchar(50), Qty decimal(16,4), ShipQty decimal(16,4),
  SignQty decimal(16,4), RejectQty decimal(16,4), AbnormalQty decimal(16,4), AbnormalCause varchar(200),
  Sequence int) comment '作业单物资';
create table LRP_TransportDispatch_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, DriverTaskStatus int, DriverRejectCause varchar(200), No varchar(50), DispatchDate datetime,
  DispatchOrgId bigint, CarrierId bigint, StartProvinceId bigint, EndProvinceId bigint, StartCityId bigint,
  EndCityId bigint, StartDistrictId bigint, EndDistrictId bigint, TruckTypeId bigint) comment '运输调度单';
create table LRP_TransportDJ_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, TJId bigint, Sequence int) comment '调度作业单明细';
create view DriverCurrentOrder as select TDL.OID, TDL.TJId as TJHOID, TDL.SOID as TDHOID from LRP_TransportDJ_L TDL;
create table LRP_FTLQuote_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  DispatchOrgId bigint, TruckTypeId bigint, EffectiveDate datetime, ExpireDate datetime, FirstMileage decimal(16,2),
  FirstPrice decimal(16,2), AdditionalMileagePrice decimal(16,2)) comment '整车报价';
create table LRP_OwnerPayRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  OwnerUserId bigint, OwnerId bigint, PayType varchar(20), Result int, PayDatetime datetime, Amount decimal(16,2),
  PayNo varchar(64), BillNo varchar(50), ErrorCode varchar(20), ErrorMessage varchar(255)) comment '业主支付记录';
create table LRP_OwnerRefundRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  OwnerUserId bigint, OwnerId bigint, PayType varchar(20), Result int, RefundDatetime datetime, Amount decimal(16,2),
  PayNo varchar(64), BillNo varchar(50)) comment '业主退款记录';
create table LRP_CouponRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, UseNo varchar(50), CouponId bigint, CouponName varchar(100), OwnerUserId bigint,
  DistributeDatetime datetime, UseDatetime datetime) comment '优惠券领取记录';
create table LRP_UserPointsRule_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, OpType varchar(20), EffectiveDate datetime, ExpireDate datetime, FixedValue decimal(16,2),
  CV decimal(16,4), Expire int, ExpireUnit varchar(10)) comment '用户积分规则';
create table LRP_UPR_UserLevel_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, UserLevel int, CV decimal(16,4)) comment '用户积分规则等级系数';
create table LRP_AddRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  UserId bigint, UserPointsRuleId bigint, RefNo varchar(50), Points decimal(16,2), UsedPoints decimal(16,2),
  ExpireDate datetime, Status int, UseStatus varchar(2)) comment '增值积分记录';
create table LRP_UPExchangeItem_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Points decimal(16,2), LimitsPerUser decimal(16,0)) comment '积分兑换商品';
create table LRP_UPEI_Coupon_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, CouponId bigint) comment '兑换商品优惠券';
create table LRP_UPE_Records_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, OwnerUserId bigint, UPEItemId bigint, ExchangeTime datetime, Qty decimal(16,0), Points decimal(16,2))
  comment '积分兑换记录';
create table LRP_UPE_Records_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, UPARId bigint, Points decimal(16,2)) comment '积分兑换使用明细';
create table LRP_Coupon (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), CalculationMethod int, FaceValue decimal(16,2), Discount decimal(16,4),
  MinusChangeType varchar(10)) comment '优惠券';
create table LRP_Promotions_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, No varchar(50), Name varchar(100), ActivityType int, LimitsPerUser int, EffectiveDateTime datetime,
  ExpireDateTime datetime) comment '促销活动';
create table LRP_Promotions_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, CouponId bigint, Qty int) comment '促销活动优惠券';
create table LRP_UserPromotionsLog (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  OwnerUserId bigint, PromotionId bigint, ReceiveTime datetime, DestOwnerUserId bigint) comment '用户活动记录';
create table LRP_InvoiceReceiveable (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  HookMoney decimal(16,2), UnSettleMoney decimal(16,2), HookStatus int, TaxRate decimal(8,4)) comment '应收发票';
create table LRP_InvoicePayable (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  HookMoney decimal(16,2), UnSettleMoney decimal(16,2), HookStatus int, TaxRate decimal(8,4)) comment '应付发票';
create table LRP_IncomeStatement_L_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, StatementMoney decimal(16,2), StatementHookMoney decimal(16,2),
  StatementUnSettleMoney decimal(16,2)) comment '收入算账明细';
create table LRP_ExpenseStm_L_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, StatementMoney decimal(16,2), StatementHookMoney decimal(16,2),
  StatementUnSettleMoney decimal(16,2)) comment '支出算账明细';
create table LRP_Receipt (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0, Status int,
  ReceiptMoney decimal(16,2)) comment '回款单';
create table LRP_Payment (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0, Status int,
  PaymentMoney decimal(16,2)) comment '付款单';
create table LRP_AdvanceReceipt (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int) comment '预收款';
create table LRP_AdvancePayment (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, HookMoney decimal(16,2)) comment '预付款';
create table LRP_Receipt_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, ReceiptMoney decimal(16,2)) comment '预收款明细';
create table LRP_Payment_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, PaymentMoney decimal(16,2)) comment '预付款明细';
create table LRP_InvoiceReceiveable_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, SrcOID bigint, InvoiceOID bigint, InvoiceSumMoney decimal(16,2),
  InvoiceUnSettleMoney decimal(16,2)) comment '引用应收发票';
create table LRP_InvoicePayable_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, SrcOID bigint, InvoiceOID bigint, InvoiceSumMoney decimal(16,2),
  InvoiceUnSettleMoney decimal(16,2)) comment '引用应付发票';

-- ---- logistics orders and warehouse bill events ----
create table LRP_LogisticsOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), MaterialTypeId bigint, DeliveryMethod varchar(20),
  TranSvrLevel bigint, ECOrderType int, ECPrintType int, ECInvoiceType int, IsInvoice int, IsInsure int,
  ReturnBillPcs int, ReceiverPayType varchar(20), AdvanceMoney decimal(16,2), AgencyFund decimal(16,2),
  Requirement varchar(200), RequireTruckTypeId bigint, RequireTruckQty decimal(16,2), SendPartyId bigint,
  SendPartyName varchar(100), SendProvinceId bigint, SendCityId bigint, SendDistrictId bigint,
  SendAddress varchar(200), SendContactor varchar(50), SendContactTel varchar(50), SendContactEmail varchar(100),
  RecvPartyId bigint, RecvPartyName varchar(100), RecvProvinceId bigint, RecvCityId bigint, RecvDistrictId bigint,
  RecvAddress varchar(200), RecvContactor varchar(50), RecvContactTel varchar(50), RecvContactEmail varchar(100))
  comment '物流订单';
create table LRP_LogisticsOrderMat_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, MaterialName varchar(100), MaterialUnit varchar(20),
  Qty decimal(16,3), BasicQty decimal(16,3), Weight decimal(16,3), Cubage decimal(16,3), Package varchar(50),
  Freight decimal(16,2), DeliveryFee decimal(16,2), OtherFee decimal(16,2), MaterialValue decimal(16,2),
  Insurance decimal(16,2), PickFee decimal(16,2), BatchNo varchar(50), ManufDate date, ExpireDate date,
  RecvDate date, ProjectId bigint, MaterialStatusId bigint, StrUserDef1 varchar(100), StrUserDef2 varchar(100),
  StrUserDef3 varchar(100), StrUserDef4 varchar(100), StrUserDef5 varchar(100), DictUserDef1 bigint,
  DictUserDef2 bigint, DictUserDef3 bigint, DictUserDef4 bigint, DictUserDef5 bigint, DateUserDef1 date,
  DateUserDef2 date, NumUserDef1 decimal(16,3), NumUserDef2 decimal(16,3), NumUserDef3 decimal(16,3)) comment '物流订单物料';
create table LRP_LogisticsOrderStep_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, StepType varchar(10), WMSOrderType varchar(20), TMSOrderType varchar(20),
  IsQuick int default 0, OrderNo varchar(50), WarehouseCenterId bigint, PickAllowLack int, DispatchOrgId bigint,
  SendOrgId bigint, DestOrgId bigint, TranSvrType bigint) comment '物流订单步骤';
create table LRP_LogisticsOrdeTracks (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, TracksDateTime datetime, Description varchar(200)) comment '物流订单跟踪';
create table LRP_OutboundNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), LogisticsOrderNo varchar(50),
  LogisticsOrderStepOID bigint, WarehouseCenterId bigint, RecvPartyId bigint, RecvPartyName varchar(100),
  ProvinceId bigint, CityId bigint, DistrictId bigint, Address varchar(200), Contactor varchar(50),
  ContactTel varchar(50), ContactEmail varchar(100), ECOrderType int, ECPrintType int, ECInvoiceType int,
  GenMethod int, PickAllowLack int, ReturnNoticeNo varchar(50), ExpectDateTimeFrom datetime,
  ExpectDateTimeTo datetime, Remark varchar(200), CarrierId bigint, CarrierContactor varchar(50),
  CarrierTel varchar(50), WaybillNo varchar(50), TotalWeight decimal(16,4), TotalCubage decimal(16,4),
  IsExchange int default 0) comment '出库通知';
create table LRP_OutboundNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, MaterialUnit varchar(20), Qty decimal(16,3),
  BasicQty decimal(16,3), BatchNo varchar(50) default '*', ManufDate date default '1980-01-01',
  ExpireDate date default '1980-01-01', RecvDate date default '1980-01-01', ProjectId bigint default 0,
  MaterialStatusId bigint default 0, StrUserDef1 varchar(100) default '*', StrUserDef2 varchar(100) default '*',
  StrUserDef3 varchar(100) default '*', StrUserDef4 varchar(100) default '*', StrUserDef5 varchar(100) default '*',
  DictUserDef1 bigint default 0, DictUserDef2 bigint default 0, DictUserDef3 bigint default 0,
  DictUserDef4 bigint default 0, DictUserDef5 bigint default 0, DateUserDef1 date default '1980-01-01',
  DateUserDef2 date default '1980-01-01', NumUserDef1 decimal(16,3) default 0, NumUserDef2 decimal(16,3) default 0,
  NumUserDef3 decimal(16,3) default 0, HandingUnitNo varchar(50) default '*', LogisticsOrderMatOID bigint,
  PickQty decimal(16,3) default 0, ShipQty decimal(16,3) default 0, StoreroomId bigint, StoreareaId bigint,
  LocationId bigint) comment '出库通知明细';
create table LRP_BackNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), LogisticsOrderNo varchar(50),
  LogisticsOrderStepOID bigint, WarehouseCenterId bigint, RecvPartyId bigint, RecvPartyName varchar(100),
  ProvinceId bigint, CityId bigint, DistrictId bigint, Address varchar(200), Contactor varchar(50),
  ContactTel varchar(50), ContactEmail varchar(100)) comment '退厂通知';
create table LRP_BackNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, MaterialUnit varchar(20), Qty decimal(16,3),
  BasicQty decimal(16,3), BatchNo varchar(50), ManufDate date, ExpireDate date, RecvDate date, ProjectId bigint,
  MaterialStatusId bigint, StrUserDef1 varchar(100), StrUserDef2 varchar(100), StrUserDef3 varchar(100),
  StrUserDef4 varchar(100), StrUserDef5 varchar(100), DictUserDef1 bigint, DictUserDef2 bigint, DictUserDef3 bigint,
  DictUserDef4 bigint, DictUserDef5 bigint, DateUserDef1 date, DateUserDef2 date, NumUserDef1 decimal(16,3),
  NumUserDef2 decimal(16,3), NumUserDef3 decimal(16,3), PickQty decimal(16,3) default 0,
  ShipQty decimal(16,3) default 0) comment '退厂通知明细';
create table LRP_InboundNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), LogisticsOrderNo varchar(50),
  LogisticsOrderStepOID bigint, WarehouseCenterId bigint, SendPartyId bigint) comment '入库通知';
create table LRP_InboundNotic_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, MaterialUnit varchar(20), Qty decimal(16,3),
  BasicQty decimal(16,3), BatchNo varchar(50), ManufDate date, ExpireDate date, RecvDate date, ProjectId bigint,
  MaterialStatusId bigint, StrUserDef1 varchar(100), StrUserDef2 varchar(100), StrUserDef3 varchar(100),
  StrUserDef4 varchar(100), StrUserDef5 varchar(100), DictUserDef1 bigint, DictUserDef2 bigint, DictUserDef3 bigint,
  DictUserDef4 bigint, DictUserDef5 bigint, DateUserDef1 date, DateUserDef2 date, NumUserDef1 decimal(16,3),
  NumUserDef2 decimal(16,3), NumUserDef3 decimal(16,3), RecvQty decimal(16,3) default 0) comment '入库通知明细';
create table LRP_ReturnNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), LogisticsOrderNo varchar(50),
  LogisticsOrderStepOID bigint, WarehouseCenterId bigint, SendPartyId bigint, Contactor varchar(50),
  ContactTel varchar(50), NeedExchange int default 0, RefOutboundNo varchar(50)) comment '退货通知';
create table LRP_ReturnNotice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, MaterialUnit varchar(20), Qty decimal(16,3),
  BasicQty decimal(16,3), BatchNo varchar(50), ManufDate date, ExpireDate date, RecvDate date, ProjectId bigint,
  MaterialStatusId bigint, StrUserDef1 varchar(100), StrUserDef2 varchar(100), StrUserDef3 varchar(100),
  StrUserDef4 varchar(100), StrUserDef5 varchar(100), DictUserDef1 bigint, DictUserDef2 bigint, DictUserDef3 bigint,
  DictUserDef4 bigint, DictUserDef5 bigint, DateUserDef1 date, DateUserDef2 date, NumUserDef1 decimal(16,3),
  NumUserDef2 decimal(16,3), NumUserDef3 decimal(16,3), RecvQty decimal(16,3) default 0, StoreroomId bigint,
  StoreareaId bigint, LocationId bigint) comment '退货通知明细';
create table LRP_CrossDocking_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), LogisticsOrderNo varchar(50),
  LogisticsOrderStepOID bigint, WarehouseCenterId bigint, SendPartyId bigint, RecvPartyId bigint,
  RecvPartyName varchar(100), ProvinceId bigint, CityId bigint, DistrictId bigint, Address varchar(200),
  Contactor varchar(50), ContactTel varchar(50), ContactEmail varchar(100)) comment '越库单';
create table LRP_CrossDocking_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, MaterialUnit varchar(20), Qty decimal(16,3),
  BasicQty decimal(16,3), BatchNo varchar(50), ManufDate date, ExpireDate date, RecvDate date, ProjectId bigint,
  MaterialStatusId bigint, StrUserDef1 varchar(100), StrUserDef2 varchar(100), StrUserDef3 varchar(100),
  StrUserDef4 varchar(100), StrUserDef5 varchar(100), DictUserDef1 bigint, DictUserDef2 bigint, DictUserDef3 bigint,
  DictUserDef4 bigint, DictUserDef5 bigint, DateUserDef1 date, DateUserDef2 date, NumUserDef1 decimal(16,3),
  NumUserDef2 decimal(16,3), NumUserDef3 decimal(16,3), RecvQty decimal(16,3) default 0,
  ShipQty decimal(16,3) default 0) comment '越库单明细';
create table LRP_Wave_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, WarehouseCenterId bigint, OwnerId bigint, PickAllowLack int default 0) comment '波次';
create table LRP_Wave_Notice_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, NoticeLineSOID bigint) comment '波次出库订单';
create table LRP_Wave_MaterialSum_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, Qty decimal(16,3), PickQty decimal(16,3) default 0,
  RefLineOID bigint, MaterialUnit varchar(20), BasicQty decimal(16,3)) comment '波次物料汇总';
create table LRP_Quant (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  WarehouseCenterId bigint, OwnerId bigint, MaterialId bigint, LocationId bigint, MaterialStatusId bigint,
  RefLineOID bigint, BatchNo varchar(50), ManufDate date, ExpireDate date, RecvDate date, ProjectId bigint,
  StrUserDef1 varchar(100), StrUserDef2 varchar(100), StrUserDef3 varchar(100), StrUserDef4 varchar(100),
  StrUserDef5 varchar(100), DictUserDef1 bigint, DictUserDef2 bigint, DictUserDef3 bigint, DictUserDef4 bigint,
  DictUserDef5 bigint, DateUserDef1 date, DateUserDef2 date, NumUserDef1 decimal(16,3), NumUserDef2 decimal(16,3),
  NumUserDef3 decimal(16,3), StoreroomId bigint, StoreareaId bigint, HandingUnitNo varchar(50), RefSOID bigint,
  RefOrderNo varchar(50), OnhandQty decimal(16,4) default 0, ExpectOutQty decimal(16,4) default 0,
  ExpectInQty decimal(16,4) default 0, ExpectReplenishQty decimal(16,4) default 0) comment '库存';
create unique index if not exists i_lrp_quant_migr on LRP_Quant (WarehouseCenterId, OwnerId, MaterialId, LocationId,
  MaterialStatusId, RefLineOID, BatchNo);
create table LRP_WMTxSerial_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, SerialNo varchar(100), Qty decimal(16,3)) comment '库存事务序列号';
create table LRP_Material (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), BasicUnit varchar(20), PackingUnit varchar(20), PackingQty decimal(16,3),
  SerialControlMethod int default 0, MaterialTypeId bigint default 0) comment '物料';
create table LRP_SerialQuant (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  SerialNo varchar(100), MaterialId bigint, Qty decimal(16,3)) comment '序列号库存';
create table LRP_KittingNotice_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OwnerId bigint, OwnerNo varchar(50), WarehouseCenterId bigint) comment '组套通知';
create table LRP_KittingNoticeProduct_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, Qty decimal(16,3), PutawayQty decimal(16,3) default 0,
  BasicQty decimal(16,4)) comment '组套通知成品';
create table LRP_KittingNoticeRaw_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, Qty decimal(16,3), PickQty decimal(16,3) default 0,
  BasicQty decimal(16,4)) comment '组套通知原料';
create table LRP_Route_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, NodeType varchar(50), NodeId bigint, PickOrSend int) comment '线路节点';
create table LRP_VehicleTrack (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  TruckId bigint, Latitude decimal(16,6), Longitude decimal(16,6), RecordTime datetime) comment '车辆轨迹';
create table LRP_Truck (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  LicenseNo varchar(50)) comment '车辆';
create table LRP_Polygon_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Region varchar(100), Code varchar(100), Name varchar(100)) comment '区域多边形';
create table LRP_Polygon_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, PointIndex int, PointInfo varchar(100), Longitude decimal(16,6), Latitude decimal(16,6))
  comment '多边形顶点';
create table LRP_ExpenseLine (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  BillOID bigint, BillNo varchar(50), ExpenseId bigint, BizDate datetime, AdjustAmount decimal(18,6),
  CostApportionStatus int default 0, Status int, GenMethod int, SourceType varchar(10), ComputeNo varchar(50),
  DispatchOrgId bigint, WarehouseCenterId bigint, CarrierId bigint, SettlementId bigint, BizQty decimal(18,6),
  CalculationAmount decimal(18,6), BillDtlOID bigint, ExpenseContractTermId bigint,
  ExpenseContractTermName varchar(100), TermLineId bigint, TermLineName varchar(100), ExpenseContractId bigint,
  ExpenseContractName varchar(100)) comment '费用明细';
create table LRP_CostApportionLine (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  BizType varchar(50), ExpenseId bigint, BizDate datetime, ApportionMethod varchar(20), SourceAmount decimal(16,4),
  BillOID bigint, BillNo varchar(50), ParentNo varchar(50), SourceExpenseLineId bigint, SourceBillNo varchar(50),
  ApportionQty decimal(16,4), ApportionAmount decimal(16,4), CREATETIME datetime, MODIFYTIME datetime)
  comment '费用分摊明细';

-- ---- shipper app and the map web API ----
create table LRP_DispatchOrg (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), DefaultWarehouseCenterId bigint, Status int default 0, Enable int default 1)
  comment '调度组织';
create table LRP_DispatchOrg_City (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, CityId bigint);
create table LRP_TransportOrderRoute_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, AddressName varchar(100), AddressType int, ProvinceId bigint, CityId bigint,
  DistrictId bigint, Address varchar(200), Contact varchar(50), Tel varchar(50), Longitude decimal(16,6),
  Latitude decimal(16,6));
create table LRP_TransportOrderService_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, ServiceId bigint, IncomeId bigint, ServiceAmount decimal(16,2));
-- the shipper users are operators: the LRP_OwnerUser data object saves into USER_Operator
create view LRP_OwnerUser as select OID, SOID, VERID, DVERID, Code, Name, Password, Nickname, RealName, Mobile, InviteCode,
  BeInvitedCode, OwnerId, DefaultDispatchOrgId, DefaultWarehouseCenterId, OperatorID from USER_Operator;
create table LRP_Owner (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Status int default 0, Enable int default 1) comment '货主';
create table LRP_LogisticsAppointment_H (OID bigint primary key, SOID bigint, VERID int default 0,
  DVERID int default 0, Status int, OwnerUserId bigint, Contactor varchar(50), ContactTel varchar(50)) comment '物流预约';
create table LRP_LTLQuote_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), DispatchOrgId bigint, StartProvinceId bigint, StartCityId bigint, EndProvinceId bigint,
  EndCityId bigint, EndDistrictId varchar(1000), EffectiveDate datetime, ExpireDate datetime, DeliveryFeeBasis int,
  TransferFeeBasis int) comment '零担和干线运费报价';
create table LRP_LTLQuoteCubage_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, LowerNumber decimal(16,2), UpperNumber decimal(16,2), PriceType int, Price decimal(16,2),
  AddPrice decimal(16,2), MinPrice decimal(16,2), MaxPrice decimal(16,2)) comment '体积计费明细';
create table LRP_LTLQuoteWeight_L like LRP_LTLQuoteCubage_L;
alter table LRP_LTLQuoteWeight_L comment '重量计费明细';
create table LRP_LTLQuoteDeliveryFee_L like LRP_LTLQuoteCubage_L;
alter table LRP_LTLQuoteDeliveryFee_L comment '送货费计费明细';
create table LRP_LTLQuoteTransferFee_L like LRP_LTLQuoteCubage_L;
alter table LRP_LTLQuoteTransferFee_L comment '转运费计费明细';
create table BK_Customer (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Status int default 0, Enable int default 1) comment '客户';
create table BK_Vendor (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Status int default 0, Enable int default 1) comment '供应商';
create table LRP_Income (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '收入项目';
create table LRP_Expense (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '费用项目';
-- contracts: head and its terms
create table LRP_T_IncomeContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, DispatchOrgId bigint, OwnerId bigint, SettlementId bigint,
  EffectiveDate datetime, ExpireDate datetime) comment '运输收入合约';
create table LRP_T_IncomeContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, TermId bigint) comment '运输收入合约条款';
create table LRP_T_ExpenseContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, DispatchOrgId bigint, CarrierId bigint, SettlementId bigint,
  EffectiveDate datetime, ExpireDate datetime) comment '运输费用合约';
create table LRP_T_ExpenseContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, TermId bigint) comment '运输费用合约条款';
create table LRP_W_IncomeContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, WarehouseCenterId bigint, OwnerId bigint, SettlementId bigint,
  EffectiveDate datetime, ExpireDate datetime) comment '仓储收入合约';
create table LRP_W_IncomeContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, TermId bigint) comment '仓储收入合约条款';
create table LRP_O_IncomeContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, WarehouseCenterId bigint, DispatchOrgId bigint, OwnerId bigint,
  SettlementId bigint, EffectiveDate datetime, ExpireDate datetime) comment '其他收入合约';
create table LRP_O_IncomeContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, TermId bigint) comment '其他收入合约条款';
create table LRP_O_ExpenseContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, WarehouseCenterId bigint, DispatchOrgId bigint, CarrierId bigint,
  SettlementId bigint, EffectiveDate datetime, ExpireDate datetime) comment '其他费用合约';
create table LRP_O_ExpenseContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, TermId bigint) comment '其他费用合约条款';
-- transport terms: lines matched on the bill, each with charge tiers
create table LRP_T_IncomeTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, IncomeId bigint, FilterCondition varchar(1000)) comment '运输收入条款';
create table LRP_T_IncomeTerm_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, Name varchar(100), ChargeBase varchar(20), SumDivideType varchar(10),
  FieldName varchar(100), WeightCubageRatio decimal(16,4), Mileage decimal(16,2), SendOrgId bigint, DestOrgId bigint,
  SendProvinceId bigint, DestProvinceId bigint, SendCityId bigint, DestCityId bigint, SendDistrictId bigint,
  DestDistrictId bigint, MaterialTypeId bigint, RequireTruckTypeId bigint, ChargeDescribe varchar(1000))
  comment '条款明细';
create table LRP_TIT_Charge_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int,
  Price decimal(16,4), AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0,
  MaxPrice decimal(16,4) default 0) comment '收费明细';
create table LRP_T_ExpenseTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, ExpenseId bigint, FilterCondition varchar(1000)) comment '运输费用条款';
create table LRP_T_ExpenseTerm_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, Name varchar(100), ChargeBase varchar(20), SumDivideType varchar(10),
  FieldName varchar(100), WeightCubageRatio decimal(16,4), Mileage decimal(16,2), SendProvinceId bigint,
  DestProvinceId bigint, SendCityId bigint, DestCityId bigint, SendDistrictId bigint, DestDistrictId bigint,
  RequireTruckTypeId bigint, ChargeDescribe varchar(1000)) comment '条款明细';
create table LRP_TET_Charge_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int,
  Price decimal(16,4), AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0,
  MaxPrice decimal(16,4) default 0) comment '收费明细';
-- warehouse and "other" terms: fields of any data object as "Table.Column", charge tiers
create table LRP_W_IncomeTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, IncomeId bigint, DataObjectKey varchar(100),
  WarehouseIdField varchar(100), OwnerIdField varchar(100), OrderDateField varchar(100), QtyField varchar(100),
  NoField varchar(100)) comment '仓储收入条款';
create table LRP_W_IncomeTerm_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int,
  Price decimal(16,4), AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0,
  MaxPrice decimal(16,4) default 0) comment '计费明细';
create table LRP_O_IncomeTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, IncomeId bigint, DataObjectKey varchar(100),
  WarehouseIdField varchar(100), DispatchOrgIdField varchar(100), OwnerIdField varchar(100),
  SettlementIdField varchar(100), OrderDateField varchar(100), QtyField varchar(100), NoField varchar(100),
  AmountType int, PriceField varchar(100), CustomPrice varchar(200), AmountField varchar(100),
  CustomAmount varchar(200), ConditionSql varchar(1000), NeedSummaryApportion int default 0,
  ApportionType varchar(20)) comment '其他收入条款';
create table LRP_O_IncomeTermCond_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int) comment '条件明细';
create table LRP_O_IncomeTermCharge_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int,
  Price decimal(16,4), AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0,
  MaxPrice decimal(16,4) default 0) comment '计费明细';
create table LRP_O_IncomeTermSum_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, ObjectAttribute varchar(100)) comment '汇总明细';
create table LRP_O_ExpenseTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, ExpenseId bigint, DataObjectKey varchar(100),
  WarehouseIdField varchar(100), DispatchOrgIdField varchar(100), CarrierIdField varchar(100),
  SettlementIdField varchar(100), OrderDateField varchar(100), QtyField varchar(100), LoadQtyField varchar(100),
  SignQtyField varchar(100), NoField varchar(100), AmountType int, PriceField varchar(100), CustomPrice varchar(200),
  AmountField varchar(100), CustomAmount varchar(200), ConditionSql varchar(1000),
  NeedSummaryApportion int default 0, ApportionType varchar(20)) comment '其他费用条款';
create table LRP_O_ExpenseTermCond_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int) comment '条件明细';
create table LRP_O_ExpenseTermCharge_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int,
  Price decimal(16,4), AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0,
  MaxPrice decimal(16,4) default 0) comment '计费明细';
create table LRP_O_ExpenseTermSum_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, ObjectAttribute varchar(100)) comment '汇总明细';
-- calculated and manual lines, and the statements that hold them
create table LRP_IncomeLine (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, GenMethod int, SourceType varchar(10), ComputeNo varchar(50), DispatchOrgId bigint,
  WarehouseCenterId bigint, OwnerId bigint, SettlementId bigint, IncomeId bigint, BizDate datetime,
  BizQty decimal(18,6), CalculationAmount decimal(18,6), AdjustAmount decimal(18,6), BillOID bigint,
  BillNo varchar(50), BillDtlOID bigint, IncomeContractTermId bigint, IncomeContractTermName varchar(100),
  TermLineId bigint, TermLineName varchar(100), IncomeContractId bigint, IncomeContractName varchar(100))
  comment '收入明细';
create table LRP_IncomeStatement_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '应收对账单';
create table LRP_IncomeStatement_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, IncomeLineId bigint, AdjustAmount decimal(18,6)) comment '对账明细';
create table LRP_ExpenseStatement_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '应付对账单';
create table LRP_ExpenseStatement_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, ExpenseLineId bigint, AdjustAmount decimal(18,6)) comment '对账明细';
create table LRP_MaterialStatus (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '物料状态';
create table LRP_Storearea (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), StoreroomId bigint, IsRecvArea int default 0, IsShipArea int default 0,
  IsSampleTestArea int default 0, IsKittingArea int default 0) comment '库区';
create table LRP_Location (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), StoreroomId bigint, StoreareaId bigint, IsLocked int default 0,
  LocTypeId bigint, SortOrder int default 0, SpecifyMaterialId bigint default 0,
  SpecifyMaterialTypeId bigint default 0, WarehouseCenterId bigint) comment '储位';
create table LRP_TakeStock_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '盘点单';
create table LRP_TakeStock_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, LocationId bigint, Qty decimal(16,4)) comment '盘点单明细';
-- outbound notice line attributes: '*', 0 and 1980-01-01 stand for "any" when picks are matched to lines
-- kitting transaction: its head is a warehouse transaction head (the serial check reads its status there)
create view LRP_WMTx_H1 as select * from LRP_WMTx_H;
create table LRP_WMTx_L1 (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, Qty decimal(16,4), BasicQty decimal(16,4),
  MaterialUnit varchar(20), Status int) comment '加工原料';
create table LRP_WMTx_L2 (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, MaterialId bigint, Qty decimal(16,4), BasicQty decimal(16,4),
  MaterialUnit varchar(20), Status int) comment '加工成品';
create table LRP_WMTxSerial_L1 (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, SerialNo varchar(50), Qty decimal(16,4)) comment '加工原料序列号';
create table LRP_WMTxSerial_L2 (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, SerialNo varchar(50), Qty decimal(16,4)) comment '加工成品序列号';
-- the warehouse app's entry tables (form documents the app services read; never saved)
create table LRP_WMTx_TXL (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  MaterialId bigint, Qty decimal(16,4), MaterialUnit varchar(20), DestBatchNo varchar(50), DestStoreareaId bigint)
  comment '收货录入';
create table LRP_WMTx_LTX (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  LineOID bigint, MaterialId bigint, Qty decimal(16,4), MaterialUnit varchar(20), DestBatchNo varchar(50),
  LocationCode varchar(50), NoticeOID bigint, NoticeDtlOID bigint, LocCode varchar(50)) comment '上架录入';
create table LRP_WMTx_PTX (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  MaterialId bigint, PickQty decimal(16,4)) comment '拣货录入';

-- ---- pick, putaway and replenishment strategies; packing ----
create table LRP_Storeroom (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '库房';
create table LRP_LocType (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '储位类型';
-- material statuses allowed for a warehouse transaction type (SOID: LRP_WarehouseTxType)
create table LRP_WhTxType_MS (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, MaterialStatusId bigint) comment '事务类型物料状态';
-- a material's strategies (StrategyType OP notice pick, WP wave pick, PA putaway, NP replenishment) and location types
create table LRP_MaterialStrategy (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, StrategyType varchar(10), StrategyId bigint, WarehouseCenterId bigint,
  SortOrder int default 0, ReplenishWarningQty decimal(16,4) default 0, MaxWaitQty decimal(16,4) default 0)
  comment '物料策略';
create table LRP_MaterialLocType (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, LocType bigint, Qty decimal(16,4)) comment '物料储位类型容量';
create table LRP_NoticePickStrategy_H (OID bigint primary key, SOID bigint, VERID int default 0,
  DVERID int default 0, No varchar(50), Name varchar(100), StrategyType int default 0, NearExpiredDays int default 0,
  MatchCheckSql varchar(1000) default '', MatchWhereSql varchar(1000) default '',
  QuantCheckSql varchar(1000) default '', QuantWhereSql varchar(1000) default '',
  QuantSortSql varchar(1000) default '', PackQuantWhereSql varchar(1000) default '',
  PackQuantSortSql varchar(1000) default '', ShipLocCheckSql varchar(1000) default '',
  ShipLocWhereSql varchar(1000) default '', ShipLocSortSql varchar(1000) default '') comment '出库拣货策略';
create table LRP_WavePickStrategy_H like LRP_NoticePickStrategy_H;
alter table LRP_WavePickStrategy_H comment '波次拣货策略';
create table LRP_PutawayStrategy_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Name varchar(100), StrategyType int default 0, MatchCheckSql varchar(1000) default '',
  MatchWhereSql varchar(1000) default '', LocWhereSql varchar(1000) default '', LocSortSql varchar(1000) default '')
  comment '上架策略';
create table LRP_PutawayStrategy_NoMix_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, ObjectAttrib varchar(50)) comment '上架策略不混放属性';
create table LRP_ReprenishStrategy_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, WarehouseCenterId bigint, StrategyType int default 0, QuantCheckSql varchar(1000) default '',
  QuantWhereSql varchar(1000) default '', QuantSortSql varchar(1000) default '',
  PickLocCheckSql varchar(1000) default '', PickLocWhereSql varchar(1000) default '',
  PickLocSortSql varchar(1000) default '') comment '补货策略';
-- packing: strategies (packing materials per package), their temperature match, the material-type bill and outbound
create table LRP_PackingMaterial (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Name varchar(100), PreCool int default 0, Discharging int default 0, DischargingOverTime decimal(16,2))
  comment '包装物料';
create table LRP_PackingMaterialQuant (OID bigint primary key, SOID bigint, VERID int default 0,
  DVERID int default 0, MaterialBarCode varchar(50), OnhandQty decimal(16,4) default 0) comment '包装物料库存';
create table LRP_PackingStrategy_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0)
  comment '包装方案';
create table LRP_PackingStrategy_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, PackingMaterialID bigint, Qty decimal(16,4), PackingOrder int) comment '包装方案明细';
create table LRP_PackingStrategyMatch_H (OID bigint primary key, SOID bigint, VERID int default 0,
  DVERID int default 0, Status int, MaterialTypeID bigint default 0) comment '包装方案匹配';
create table LRP_PackingStrategyMatch_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, Sequence int, SrcMinTempLower decimal(16,3) default -9999,
  SrcMinTempUpper decimal(16,3) default -9999, SrcMaxTempLower decimal(16,3) default -9999,
  SrcMaxTempUpper decimal(16,3) default -9999, DestMinTempLower decimal(16,3) default -9999,
  DestMinTempUpper decimal(16,3) default -9999, DestMaxTempLower decimal(16,3) default -9999,
  DestMaxTempUpper decimal(16,3) default -9999, PackingStrategyID bigint) comment '包装方案匹配明细';
create table LRP_PackingMaterialType_H (OID bigint primary key, SOID bigint, VERID int default 0,
  DVERID int default 0, Status int, WarehouseCenterId bigint, OutboundDateTime datetime,
  DischargEndDateTime datetime, Remark varchar(200)) comment '包装物料类型';
create table LRP_PMT_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, MaterialTypeID bigint, OwnerNo varchar(50), SendCityId bigint, DestCityId bigint,
  SendMinTemp decimal(16,3), SendMaxTemp decimal(16,3), DestMinTemp decimal(16,3), DestMaxTemp decimal(16,3),
  MaterialQty decimal(16,4), PackingQty decimal(16,4), PackingUnitQty decimal(16,4), PackingStrategyId bigint)
  comment '物料类型明细';
create table LRP_PMT_Sum_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, MaterialId bigint, Qty decimal(16,4), OutboundQty decimal(16,4)) comment '包装物料汇总';
create table LRP_PMT_OT_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, MaterialId bigint, MaterialBarCode varchar(50), Qty decimal(16,4), StoreroomId bigint,
  StoreareaId bigint, LocationId bigint, InboundDateTime datetime, OutboundDateTime datetime,
  DischargEndDateTime datetime, Status int) comment '包装物料出货明细';
create table LRP_PackingOutbound_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, SourceType int, WarehouseCenterId bigint, OutboundDateTime datetime, DischargEndDateTime datetime,
  Remark varchar(200), MaterialTypeID bigint, OwnerNo varchar(50), SendCityId bigint, DestCityId bigint,
  SendMinTemp decimal(16,3), SendMaxTemp decimal(16,3), DestMinTemp decimal(16,3), DestMaxTemp decimal(16,3),
  MaterialQty decimal(16,4), PackingQty decimal(16,4), PackingUnitQty decimal(16,4), PackingStrategyId bigint)
  comment '包装出库';
create table LRP_PackingOutbound_L like LRP_PMT_OT_L;
alter table LRP_PackingOutbound_L add column SourceType int, comment '包装出库明细';
create table LRP_PackingOutbound_Sum_L like LRP_PMT_Sum_L;
alter table LRP_PackingOutbound_Sum_L comment '包装出库汇总';
create table LRP_POStrategy_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0,
  DVERID int default 0, MaterialId bigint, MaterialName varchar(100), Qty decimal(16,4), PreCool int,
  Discharging int, DischargingOverTime decimal(16,2), FinishQty decimal(16,4)) comment '包装出库方案明细';
