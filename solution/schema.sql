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

-- ---- issue 7: payments, points, coupons, promotions, invoices ----
-- (tables other areas also use are made with "if not exists" and extended column by column)
create table if not exists LRP_TransportOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table LRP_TransportOrder_H add column if not exists No varchar(50), add column if not exists OwnerUserId bigint,
  add column if not exists OwnerId bigint, add column if not exists PayStatus int default 0, add column if not exists PayChannel varchar(20);
create table if not exists USER_Operator (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0);
alter table USER_Operator add column if not exists UserLevel int;
alter table LRP_OwnerAccountRecords add column if not exists OwnerUserId bigint, add column if not exists Currency varchar(10),
  add column if not exists Action varchar(50), add column if not exists ExtraMessage varchar(255);
create table if not exists LRP_OwnerPayRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  OwnerUserId bigint, OwnerId bigint, PayType varchar(20), Result int, PayDatetime datetime, Amount decimal(16,2),
  PayNo varchar(64), BillNo varchar(50), ErrorCode varchar(20), ErrorMessage varchar(255)) comment '业主支付记录';
create table if not exists LRP_OwnerRefundRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  OwnerUserId bigint, OwnerId bigint, PayType varchar(20), Result int, RefundDatetime datetime, Amount decimal(16,2),
  PayNo varchar(64), BillNo varchar(50)) comment '业主退款记录';

create table LRP_UserPointsRule_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, OpType varchar(20), EffectiveDate datetime, ExpireDate datetime, FixedValue decimal(16,2), CV decimal(16,4),
  Expire int, ExpireUnit varchar(10)) comment '用户积分规则';
create table LRP_UPR_UserLevel_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  UserLevel int, CV decimal(16,4)) comment '用户积分规则等级系数';
create table LRP_AddRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  UserId bigint, UserPointsRuleId bigint, RefNo varchar(50), Points decimal(16,2), UsedPoints decimal(16,2),
  ExpireDate datetime, Status int, UseStatus varchar(2)) comment '增值积分记录';
create table LRP_UPExchangeItem_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Points decimal(16,2), LimitsPerUser decimal(16,0)) comment '积分兑换商品';
create table LRP_UPEI_Coupon_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  CouponId bigint) comment '兑换商品优惠券';
create table LRP_UPE_Records_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, OwnerUserId bigint, UPEItemId bigint, ExchangeTime datetime, Qty decimal(16,0), Points decimal(16,2))
  comment '积分兑换记录';
create table LRP_UPE_Records_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  UPARId bigint, Points decimal(16,2)) comment '积分兑换使用明细';

create table if not exists LRP_Coupon (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), CalculationMethod int, FaceValue decimal(16,2), Discount decimal(16,4),
  MinusChangeType varchar(10)) comment '优惠券';
create table if not exists LRP_CouponRecords (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, CouponId bigint, CouponName varchar(100), OwnerUserId bigint, DistributeDatetime datetime, UseNo varchar(50),
  UseDatetime datetime) comment '优惠券领取记录';
create table LRP_Promotions_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, No varchar(50), Name varchar(100), ActivityType int, LimitsPerUser int, EffectiveDateTime datetime,
  ExpireDateTime datetime) comment '促销活动';
create table LRP_Promotions_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  CouponId bigint, Qty int) comment '促销活动优惠券';
create table LRP_UserPromotionsLog (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  OwnerUserId bigint, PromotionId bigint, ReceiveTime datetime, DestOwnerUserId bigint) comment '用户活动记录';

create table LRP_InvoiceReceiveable (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  HookMoney decimal(16,2), UnSettleMoney decimal(16,2), HookStatus int, TaxRate decimal(8,4)) comment '应收发票';
create table LRP_InvoicePayable (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  HookMoney decimal(16,2), UnSettleMoney decimal(16,2), HookStatus int, TaxRate decimal(8,4)) comment '应付发票';
create table LRP_IncomeStatement_L_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  StatementMoney decimal(16,2), StatementHookMoney decimal(16,2), StatementUnSettleMoney decimal(16,2)) comment '收入算账明细';
create table LRP_ExpenseStm_L_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  StatementMoney decimal(16,2), StatementHookMoney decimal(16,2), StatementUnSettleMoney decimal(16,2)) comment '支出算账明细';
create table LRP_Receipt (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, ReceiptMoney decimal(16,2)) comment '回款单';
create table LRP_Payment (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, PaymentMoney decimal(16,2)) comment '付款单';
create table LRP_AdvanceReceipt (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int) comment '预收款';
create table LRP_AdvancePayment (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, HookMoney decimal(16,2)) comment '预付款';
create table LRP_Receipt_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  ReceiptMoney decimal(16,2)) comment '预收款明细';
create table LRP_Payment_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  PaymentMoney decimal(16,2)) comment '预付款明细';
create table LRP_InvoiceReceiveable_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  SrcOID bigint, InvoiceOID bigint, InvoiceSumMoney decimal(16,2), InvoiceUnSettleMoney decimal(16,2)) comment '引用应收发票';
create table LRP_InvoicePayable_Show (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  SrcOID bigint, InvoiceOID bigint, InvoiceSumMoney decimal(16,2), InvoiceUnSettleMoney decimal(16,2)) comment '引用应付发票';
