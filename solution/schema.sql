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

-- ---- issue 8: charges (contracts, terms, income and expense lines, statements) ----
alter table LRP_WarehouseCenter add column Status int default 0;
alter table LRP_Carrier add column Status int default 0, add column Enable int default 1;
alter table LRP_WMTx_H add column WarehouseCenterId bigint comment '仓储中心', add column OwnerId bigint comment '货主';
alter table LRP_WMTx_L add column Qty decimal(16,4);
create table LRP_DispatchOrg (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Status int default 0, Enable int default 1) comment '调度组织';
create table LRP_Owner (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Status int default 0, Enable int default 1) comment '货主';
create table BK_Customer (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Status int default 0, Enable int default 1) comment '客户';
create table BK_Vendor (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100), Status int default 0, Enable int default 1) comment '供应商';
create table LRP_Income (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '收入项目';
create table LRP_Expense (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Code varchar(50), Name varchar(100)) comment '费用项目';
-- transport bills the transport charges read
create table LRP_TransportOrder_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, OrderDateTime datetime, DispatchOrgId bigint, OwnerId bigint, SendOrgId bigint, DestOrgId bigint,
  SendProvinceId bigint, RecvProvinceId bigint, SendCityId bigint, RecvCityId bigint, SendDistrictId bigint,
  RecvDistrictId bigint, MaterialTypeId bigint, RequireTruckTypeId bigint, RequireTruckQty decimal(16,2),
  TotalWeight decimal(16,4)) comment '运输订单';
create table LRP_TransportMaterial_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, Qty decimal(16,4), Weight decimal(16,4), Cubage decimal(16,4)) comment '物料明细';
create table LRP_TransportDispatch_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, DispatchDate datetime, DispatchOrgId bigint, CarrierId bigint, StartProvinceId bigint,
  EndProvinceId bigint, StartCityId bigint, EndCityId bigint, StartDistrictId bigint, EndDistrictId bigint,
  TruckTypeId bigint) comment '运输调度单';
create table LRP_TransportDJ_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, TJId bigint) comment '调度作业明细';
create table LRP_TransportJob_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int, RecvPartyName varchar(100), RecvAddress varchar(200)) comment '运输作业';
create table LRP_TransportJobMat_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, Qty decimal(16,4), Weight decimal(16,4), Cubage decimal(16,4)) comment '作业物料明细';
-- contracts: head and its terms
create table LRP_T_IncomeContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, DispatchOrgId bigint, OwnerId bigint, SettlementId bigint,
  EffectiveDate datetime, ExpireDate datetime) comment '运输收入合约';
create table LRP_T_IncomeContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, TermId bigint) comment '运输收入合约条款';
create table LRP_T_ExpenseContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, DispatchOrgId bigint, CarrierId bigint, SettlementId bigint,
  EffectiveDate datetime, ExpireDate datetime) comment '运输费用合约';
create table LRP_T_ExpenseContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, TermId bigint) comment '运输费用合约条款';
create table LRP_W_IncomeContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, WarehouseCenterId bigint, OwnerId bigint, SettlementId bigint,
  EffectiveDate datetime, ExpireDate datetime) comment '仓储收入合约';
create table LRP_W_IncomeContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, TermId bigint) comment '仓储收入合约条款';
create table LRP_O_IncomeContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, WarehouseCenterId bigint, DispatchOrgId bigint, OwnerId bigint,
  SettlementId bigint, EffectiveDate datetime, ExpireDate datetime) comment '其他收入合约';
create table LRP_O_IncomeContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, TermId bigint) comment '其他收入合约条款';
create table LRP_O_ExpenseContract_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, WarehouseCenterId bigint, DispatchOrgId bigint, CarrierId bigint,
  SettlementId bigint, EffectiveDate datetime, ExpireDate datetime) comment '其他费用合约';
create table LRP_O_ExpenseContract_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, TermId bigint) comment '其他费用合约条款';
-- transport terms: lines matched on the bill, each with charge tiers
create table LRP_T_IncomeTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, IncomeId bigint, FilterCondition varchar(1000)) comment '运输收入条款';
create table LRP_T_IncomeTerm_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, Name varchar(100), ChargeBase varchar(20), SumDivideType varchar(10), FieldName varchar(100),
  WeightCubageRatio decimal(16,4), Mileage decimal(16,2), SendOrgId bigint, DestOrgId bigint, SendProvinceId bigint,
  DestProvinceId bigint, SendCityId bigint, DestCityId bigint, SendDistrictId bigint, DestDistrictId bigint,
  MaterialTypeId bigint, RequireTruckTypeId bigint, ChargeDescribe varchar(1000)) comment '条款明细';
create table LRP_TIT_Charge_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int, Price decimal(16,4),
  AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0, MaxPrice decimal(16,4) default 0) comment '收费明细';
create table LRP_T_ExpenseTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, ExpenseId bigint, FilterCondition varchar(1000)) comment '运输费用条款';
create table LRP_T_ExpenseTerm_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, Name varchar(100), ChargeBase varchar(20), SumDivideType varchar(10), FieldName varchar(100),
  WeightCubageRatio decimal(16,4), Mileage decimal(16,2), SendProvinceId bigint, DestProvinceId bigint, SendCityId bigint,
  DestCityId bigint, SendDistrictId bigint, DestDistrictId bigint, RequireTruckTypeId bigint,
  ChargeDescribe varchar(1000)) comment '条款明细';
create table LRP_TET_Charge_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int, Price decimal(16,4),
  AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0, MaxPrice decimal(16,4) default 0) comment '收费明细';
-- warehouse and "other" terms: fields of any data object as "Table.Column", charge tiers
create table LRP_W_IncomeTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, IncomeId bigint, DataObjectKey varchar(100), WarehouseIdField varchar(100),
  OwnerIdField varchar(100), OrderDateField varchar(100), QtyField varchar(100), NoField varchar(100)) comment '仓储收入条款';
create table LRP_W_IncomeTerm_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int, Price decimal(16,4),
  AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0, MaxPrice decimal(16,4) default 0) comment '计费明细';
create table LRP_O_IncomeTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, IncomeId bigint, DataObjectKey varchar(100), WarehouseIdField varchar(100),
  DispatchOrgIdField varchar(100), OwnerIdField varchar(100), SettlementIdField varchar(100), OrderDateField varchar(100),
  QtyField varchar(100), NoField varchar(100), AmountType int, PriceField varchar(100), CustomPrice varchar(200),
  AmountField varchar(100), CustomAmount varchar(200), ConditionSql varchar(1000), NeedSummaryApportion int default 0,
  ApportionType varchar(20)) comment '其他收入条款';
create table LRP_O_IncomeTermCond_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int) comment '条件明细';
create table LRP_O_IncomeTermCharge_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int, Price decimal(16,4),
  AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0, MaxPrice decimal(16,4) default 0) comment '计费明细';
create table LRP_O_IncomeTermSum_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, ObjectAttribute varchar(100)) comment '汇总明细';
create table LRP_O_ExpenseTerm_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Name varchar(100), Status int, ExpenseId bigint, DataObjectKey varchar(100), WarehouseIdField varchar(100),
  DispatchOrgIdField varchar(100), CarrierIdField varchar(100), SettlementIdField varchar(100), OrderDateField varchar(100),
  QtyField varchar(100), LoadQtyField varchar(100), SignQtyField varchar(100), NoField varchar(100), AmountType int,
  PriceField varchar(100), CustomPrice varchar(200), AmountField varchar(100), CustomAmount varchar(200),
  ConditionSql varchar(1000), NeedSummaryApportion int default 0, ApportionType varchar(20)) comment '其他费用条款';
create table LRP_O_ExpenseTermCond_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int) comment '条件明细';
create table LRP_O_ExpenseTermCharge_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, LowerNumber decimal(16,4), UpperNumber decimal(16,4), PriceType int, Price decimal(16,4),
  AddPrice decimal(16,4) default 0, MinPrice decimal(16,4) default 0, MaxPrice decimal(16,4) default 0) comment '计费明细';
create table LRP_O_ExpenseTermSum_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, ObjectAttribute varchar(100)) comment '汇总明细';
-- calculated and manual lines, and the statements that hold them
create table LRP_IncomeLine (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, GenMethod int, SourceType varchar(10), ComputeNo varchar(50), DispatchOrgId bigint, WarehouseCenterId bigint,
  OwnerId bigint, SettlementId bigint, IncomeId bigint, BizDate datetime, BizQty decimal(18,6),
  CalculationAmount decimal(18,6), AdjustAmount decimal(18,6), BillOID bigint, BillNo varchar(50), BillDtlOID bigint,
  IncomeContractTermId bigint, IncomeContractTermName varchar(100), TermLineId bigint, TermLineName varchar(100),
  IncomeContractId bigint, IncomeContractName varchar(100)) comment '收入明细';
create table LRP_ExpenseLine (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  Status int, GenMethod int, SourceType varchar(10), ComputeNo varchar(50), DispatchOrgId bigint, WarehouseCenterId bigint,
  CarrierId bigint, SettlementId bigint, ExpenseId bigint, BizDate datetime, BizQty decimal(18,6),
  CalculationAmount decimal(18,6), AdjustAmount decimal(18,6), BillOID bigint, BillNo varchar(50), BillDtlOID bigint,
  ExpenseContractTermId bigint, ExpenseContractTermName varchar(100), TermLineId bigint, TermLineName varchar(100),
  ExpenseContractId bigint, ExpenseContractName varchar(100)) comment '费用明细';
create table LRP_IncomeStatement_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '应收对账单';
create table LRP_IncomeStatement_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, IncomeLineId bigint, AdjustAmount decimal(18,6)) comment '对账明细';
create table LRP_ExpenseStatement_H (OID bigint primary key, SOID bigint, VERID int default 0, DVERID int default 0,
  No varchar(50), Status int) comment '应付对账单';
create table LRP_ExpenseStatement_L (OID bigint primary key, SOID bigint, POID bigint, VERID int default 0, DVERID int default 0,
  Sequence int, ExpenseLineId bigint, AdjustAmount decimal(18,6)) comment '对账明细';
