/*
 * Validates an expense-term document before it is saved and fills in a charge description for each
 * term line. It reads the head, line and charge-line tables from the context document. Checks run
 * only when the head Status is 100 and its original Status is not "200". It test-runs
 * FilterCondition inside a no-row query against LRP_TransportDispatch_H, requires at least one
 * line, and checks each non-deleted line's header-field reference against the metadata of a
 * dispatch document loaded with OID -1. It then sums up the line's matched charge rows with
 * subZeroAndDot into ChargeDescribe, and any failed check throws CustomUserException with a
 * localized message.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;

public class LRP_PreSave_T_ExpenseTerm extends BaseMidFunctionImpl {

    /**
     * Returns 1 when the checks do not apply and true once every line passes; a failed check
     * throws instead of returning.
     */
    public Object evalImpl(String name, DefaultContext ctx, Object[] params, IExecutor ob) throws Throwable {
        DataTable dtHead = ctx.getDocument().get("LRP_T_ExpenseTerm_H");
        DataTable dtLine = ctx.getDocument().get("LRP_T_ExpenseTerm_L");
        DataTable dtChargeLine = ctx.getDocument().get("LRP_TET_Charge_L");
        // Moves the head table to its first row so that the unindexed getInt and getString calls
        // below read that row.
        dtHead.first();
        int status = dtHead.getInt("Status");
        String errormsg;
        // Only a head whose current Status is 100 is validated; any other status returns 1 and
        // leaves ChargeDescribe untouched.
        if (status != 100) {
            return 1;
        } else {
            // The stored value is compared as text, so a record whose original Status was "200"
            // skips validation even though it now reads 100.
            Object ostatus = dtHead.getOriginalObject("Status");
            if (ostatus.toString().equals("200")) {
                return 1;
            } else {
                String filter = dtHead.getString("FilterCondition");
                if (filter != null && filter.length() > 0) {
                    try {
                        // The 1 = 2 predicate means no rows come back, but the database still has
                        // to parse the filter, so a syntax error or unknown column surfaces as an
                        // exception whose message is appended to the localized error.
                        ctx.getDBManager().execPrepareQuery(new StringBuilder("select OID from LRP_TransportDispatch_H where 1 = 2 and (").append(filter).append(")").toString());
                    } catch (Exception e) {
                        errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0166", "保存失败，过滤条件拼运输订单sql语句时出错。");
                        throw new CustomUserException(1, (new StringBuilder(String.valueOf(errormsg))).append(e.getMessage()).toString());
                    }
                }

                // Loaded with OID -1 in a context derived from ctx; only its head table's metadata
                // is read, to look up FieldName columns and their types.
                LoadData ld = new LoadData("LRP_TransportDispatch", -1L);
                DefaultContext ncxt = new DefaultContext(ctx);
                Document doc = ld.load(ncxt, null);
                DataTable dtOrderH = doc.get("LRP_TransportDispatch_H");
                // size() counts every row, including rows in state 3, so this check fails only
                // when the table has no rows at all.
                int count = dtLine.size();
                if (count <= 0) {
                    errormsg = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0167", "保存失败，条款明细列表不可为空。");
                    throw new CustomUserException(1, errormsg);
                } else {
                    for (int i = 0; i < count; ++i) {
                        // Rows in state 3 are skipped entirely: they get no field checks and no
                        // ChargeDescribe.
                        if (dtLine.getState(i) != 3) {
                            String ChargeBase = dtLine.getString(i, "chargeBase");
                            if (ChargeBase.equalsIgnoreCase("headerfield")) {
                                String fieldName = dtLine.getString(i, "FieldName");
                                String errormsg1;
                                // The empty name is tested before the metadata lookup so it gets
                                // its own message; i + 1 gives the 1-based row number, so a
                                // failure on the third line reports 3.
                                if (fieldName.length() == 0) {
                                    errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0168", "保存失败，第");
                                    String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0169", "条明细计费基础是订单头字段，字段名不可为空。");
                                    throw new CustomUserException(1, (new StringBuilder(String.valueOf(errormsg1))).append(i + 1).append(errormsg2).toString());
                                }

                                if (!dtOrderH.getMetaData().constains(fieldName)) {
                                    errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0170", "保存失败，第");
                                    String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0171", "条明细字段名'");
                                    String errormsg3 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0172", "'在调度单头中不存在。");
                                    throw new CustomUserException(1, (new StringBuilder(String.valueOf(errormsg1))).append(i + 1).append(errormsg2).append(fieldName).append(errormsg3).toString());
                                }

                                int userDataType = dtOrderH.getMetaData().getColumnInfo(fieldName).getDataType();
                                // The referenced head column must have data type 1005; any other
                                // type is rejected with the not-numeric message.
                                if (userDataType != 1005) {
                                    errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0173", "保存失败，第");
                                    String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0174", "条明细字段名'");
                                    String errormsg3 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0175", "'不是数值型字段，不能使用。");
                                    throw new CustomUserException(1, (new StringBuilder(String.valueOf(errormsg1))).append(i + 1).append(errormsg2).append(fieldName).append(errormsg3).toString());
                                }
                            }

                            // A charge row belongs to this line if it is a state-1 row whose
                            // parent bookmark is this line's bookmark, or if its POID equals this
                            // line's OID; the bookmark lets rows added in state 1 count as well as
                            // rows linked by POID.
                            int bookmark = dtLine.getBookmark(i);
                            Long poid = dtLine.getLong(i, "OID");
                            String describe = "";
                            // The cursor is rewound because the whole charge table is scanned
                            // again for every line.
                            dtChargeLine.beforeFirst();

                            while (dtChargeLine.next()) {
                                // 未删除，且为属于本明细的新增行或POID与本明细OID一致
                                if (dtChargeLine.getState() != 3 && (dtChargeLine.getState() == 1 && dtChargeLine.getParentBookmark() == bookmark || dtChargeLine.getLong("POID").compareTo(poid) == 0)) {
                                    // Each matched row appends lower-upper, the PriceType label
                                    // and the price, then the add, min and max amounts only when
                                    // they are above zero, and ends with ';'. For example, Lower
                                    // 0, Upper 10, PriceType 1, Price 5.50, MinPrice 20 and the
                                    // others 0 give "0-10单价5.5最低金额20;".
                                    describe = describe + subZeroAndDot(dtChargeLine.getNumeric("LowerNumber").toString());
                                    describe = describe + "-";
                                    describe = describe + subZeroAndDot(dtChargeLine.getNumeric("UpperNumber").toString());
                                    // A PriceType other than 1, 2 or 3 adds no label, so the price
                                    // follows the upper bound directly.
                                    if (dtChargeLine.getInt("PriceType") == 1) {
                                        describe = describe + "单价";
                                    } else if (dtChargeLine.getInt("PriceType") == 2) {
                                        describe = describe + "总价";
                                    } else if (dtChargeLine.getInt("PriceType") == 3) {
                                        describe = describe + "单价（扣减下限）";
                                    }

                                    describe = describe + subZeroAndDot(dtChargeLine.getNumeric("Price").toString());
                                    if (dtChargeLine.getNumeric("AddPrice").compareTo(BigDecimal.ZERO) > 0) {
                                        describe = describe + "附加金额" + subZeroAndDot(dtChargeLine.getNumeric("AddPrice").toString());
                                    }

                                    if (dtChargeLine.getNumeric("MinPrice").compareTo(BigDecimal.ZERO) > 0) {
                                        describe = describe + "最低金额" + subZeroAndDot(dtChargeLine.getNumeric("MinPrice").toString());
                                    }

                                    if (dtChargeLine.getNumeric("MaxPrice").compareTo(BigDecimal.ZERO) > 0) {
                                        describe = describe + "最高金额" + subZeroAndDot(dtChargeLine.getNumeric("MaxPrice").toString());
                                    }

                                    describe = describe + ";";
                                }
                            }

                            // An empty text means no charge row matched, because every matched row
                            // adds at least '-' and ';'.
                            if (describe.length() == 0) {
                                String errormsg1 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0176", "保存失败，第");
                                String errormsg2 = MultilingualUtil.getLocaleString(ctx, "ErrorMessage", "Error0177", "条明细没有设置对应的计费明细。");
                                throw new CustomUserException(1, (new StringBuilder(String.valueOf(errormsg1))).append(i + 1).append(errormsg2).toString());
                            }

                            // Text over 1000 characters is cut to its first 999 before being
                            // stored.
                            if (describe.length() > 1000) {
                                describe = describe.substring(0, 999);
                            }

                            dtLine.setString(i, "ChargeDescribe", describe);
                        }
                    }

                    return true;
                }
            }
        }
    }

    /**
     * Strips trailing fractional zeros and then a trailing dot: "12.500" becomes "12.5", and
     * "3.000" becomes "3." and then "3". A string with no dot after its first character, such as
     * "100", is returned unchanged, so the zeros of whole numbers are kept.
     */
    public static String subZeroAndDot(String s) {
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");
            s = s.replaceAll("[.]$", "");
        }

        return s;
    }
}
