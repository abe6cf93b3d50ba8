/*
 * Prices each material line of the current transport order from a less-than-truckload quote. doCmd
 * filters LRP_LTLQuote_H by dispatch organization, sender and receiver province and city, and the
 * current time, then picks the first quote whose EndDistrictId text contains the receiving
 * district id. SetQuote loads the chosen quote document and writes Freight, and optionally
 * DeliveryFee and TransferFee, into LRP_TransportMaterial_L. CalculateQuote finds the tier whose
 * bounds hold a quantity and prices it, returning -1 when none fits. The order document is changed
 * in place and returned.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 根据当前运输订单，寻找到对应的零担和干线运费报价单，并根据体积和重量生成相应的费用明细。
 */
public class LRP_LTLQuoteByTransportOrder implements IExtService {

    @Override
    public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {

        DataTable dtHead = context.getDocument().get("LRP_TransportOrder_H");
        DataTable dtDetail = context.getDocument().get("LRP_TransportMaterial_L");
        // 第1步：判断当前运输订单是否选择了“是否自提”
        Integer SelfPick = dtHead.getInt(0, "IsSelfPick");
        boolean IsDeliveryFee = false;
        // Only an IsSelfPick value of exactly 0 turns the delivery fee on.
        if (SelfPick == 0) {
            // 第2步：如果“是否自提”选择了否，那么，在后面的执行过程中，需要给“送货费”赋值。
            IsDeliveryFee = true;
        }
        // 第3步：寻找到零担和干线运费报价单
        String sql = new StringBuilder("select OID,EndDistrictId from LRP_LTLQuote_H where DispatchOrgId=")
                .append(dtHead.getLong(0, "DispatchOrgId")).append(" and StartProvinceId=")
                .append(dtHead.getLong(0, "SendProvinceId")).append(" and StartCityId=")
                .append(dtHead.getLong(0, "SendCityId")).append(" and EndProvinceId=")
                .append(dtHead.getLong(0, "RecvProvinceId")).append(" and EndCityId=")
                .append(dtHead.getLong(0, "RecvCityId")).append(" and ? BETWEEN effectivedate and expiredate").toString();
        // The validity window is checked against the server's current time, not against a date on
        // the order.
        Date OrderDateTime = new Date();
        DataTable dtQuote = context.getDBManager().execPrepareQuery(sql, new Object[] { OrderDateTime });
        // If no quote qualifies at all, pricing stops with a user error before any line is
        // touched.
        if (dtQuote.size() == 0) {
        	String errormsg = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0126", "未能找到符合当前运输订单要求的零担和干线运费报价记录");
			throw new CustomUserException(1,errormsg);
        }
        boolean b = false;
        // Compared as text because EndDistrictId is read as a string. For DistrictId 12, the text
        // "5,12,30" matches, while "112" does not, since the lookarounds reject an adjacent digit.
        String DistrictId = dtHead.getLong(0, "RecvDistrictId").toString();
        for (int i = 0; i < dtQuote.size(); i++) {
            // 第4步：如果有多个符合的零担和干线运费报价单，那么，按照当前运输订单的收货方区县和运费报价单的受限目的地区县进行比较，按查询出来的先后顺序，寻找到“报价单的受限目的地区县”中，“包含”有“运输订单的收货方区县”的那个报价单。
            String EndDistrictId = dtQuote.getString(i, "EndDistrictId");
            // The id matches only as a whole number, not inside a longer one.
            if (Pattern.compile("(?<!\\d)" + Pattern.quote(DistrictId) + "(?!\\d)").matcher(EndDistrictId).find()) {
                Long OID = dtQuote.getLong(i, "OID");
                // 第5步：运输物料明细中，分别对体积进行判断，确定出报价金额，并将报价金额写入“运费”字段。
                SetQuote(context, OID, dtDetail, IsDeliveryFee, false);
                b = true;
                break;
            }
        }
        // With no district match, the first quote in query order is used and the transfer fee is
        // charged as well.
        if (!b) {
            Long OID = dtQuote.getLong(0, "OID");
            SetQuote(context, OID, dtDetail, IsDeliveryFee, true);
        }

        return context.getDocument();
    }

    /**
     * 按报价单计算运输物料明细的运费、送货费和转运费
     */
    private void SetQuote(DefaultContext context, Long OID, DataTable dtDetail, boolean IsDeliveryFee, boolean IsTransferFee)
            throws Throwable {
        // The quote is loaded as a full document through a context built for its OID, which
        // exposes its head and its volume, weight, delivery and transfer tier tables.
        DefaultContext nContext = ContextBuilder.getDefaultContext(context, OID);
        LoadData ld = new LoadData("LRP_LTLQuote", OID);
        Document doc = ld.load(nContext, null);
        DataTable dtHead = doc.get("LRP_LTLQuote_H");
        DataTable dtCubage = doc.get("LRP_LTLQuoteCubage_L");
        DataTable dtWeight = doc.get("LRP_LTLQuoteWeight_L");
        DataTable dtDeliveryFee = doc.get("LRP_LTLQuoteDeliveryFee_L");
        DataTable dtTransferFee = doc.get("LRP_LTLQuoteTransferFee_L");
        for (int i = 0; i < dtDetail.size(); i++) {
            BigDecimal Cubage = dtDetail.getNumeric(i, "Cubage");
            BigDecimal Weight = dtDetail.getNumeric(i, "Weight");
            BigDecimal CubageQuote = CalculateQuote(dtCubage, Cubage);
            BigDecimal WeightQuote = CalculateQuote(dtWeight, Weight);
            // Freight is the larger of the volume price and the weight price: 120 by volume and 95
            // by weight gives 120.
            BigDecimal Quote = CubageQuote;
            if (WeightQuote.compareTo(Quote) > 0) {
                Quote = WeightQuote;
            }
            // Only negative when both lookups returned -1; if just one tier misses, the other
            // price is used.
            if (Quote.compareTo(BigDecimal.ZERO) < 0) {
            	i++;
                String No = dtHead.getString(0, "No");
                String errormsg1 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0230", "单号为");
                String errormsg2 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0231", "的零担和干线运费报价记录，针对当前运输订单的第");
                String errormsg3 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0232", "条物料明细，未能找到符合上下限的体积及重量的计费明细");
                throw new CustomUserException(1,errormsg1 + No + errormsg2 + i + errormsg3);
            }
            // Written into the order's own detail table, so the document returned by doCmd carries
            // the prices.
            dtDetail.setNumeric(i, "Freight", Quote);
            System.out.println("Quote-" + Quote);
            if (IsDeliveryFee) {
                // A basis of 2 prices the delivery fee by weight; any other value prices it by
                // volume.
                Integer DeliveryFeeBasis = dtHead.getInt(0, "DeliveryFeeBasis");
                BigDecimal Qty = Cubage;
                if (DeliveryFeeBasis == 2) {
                    Qty = Weight;
                }
                BigDecimal DeliveryFeeQuote = CalculateQuote(dtDeliveryFee, Qty);
                if (DeliveryFeeQuote.compareTo(BigDecimal.ZERO) < 0) {
                	i++;
                    String No = dtHead.getString(0, "No");
                    String errormsg1 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0233", "单号为");
                    String errormsg2 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0234", "的零担和干线运费报价记录，针对当前运输订单的第");
                    String errormsg3 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0235", "条物料明细，未能找到符合上下限的体积或重量的送货费计费明细");
                    throw new CustomUserException(1,errormsg1 + No + errormsg2 + i + errormsg3);
                }
                dtDetail.setNumeric(i, "DeliveryFee", DeliveryFeeQuote);
                System.out.println("DeliveryFeeQuote-" + DeliveryFeeQuote);
            }
            // Uses the same basis rule as the delivery fee, read from TransferFeeBasis.
            if (IsTransferFee) {
                Integer TransferFeeBasis = dtHead.getInt(0, "TransferFeeBasis");
                BigDecimal Qty = Cubage;
                if (TransferFeeBasis == 2) {
                    Qty = Weight;
                }
                BigDecimal TransferFeeQuote = CalculateQuote(dtTransferFee, Qty);
                if (TransferFeeQuote.compareTo(BigDecimal.ZERO) < 0) {
                	i++;
                    String No = dtHead.getString(0, "No");
                    String errormsg1 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0236", "单号为");
                    String errormsg2 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0237", "的零担和干线运费报价记录，针对当前运输订单的第");
                    String errormsg3 = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0238", "条物料明细，未能找到符合上下限的体积或重量的转运费计费明细");
                    throw new CustomUserException(1,errormsg1 + No + errormsg2 + i + errormsg3);
                }
                dtDetail.setNumeric(i, "TransferFee", TransferFeeQuote);
                System.out.println("TransferFeeQuote-" + TransferFeeQuote);
            }
        }
    }

    /**
     * Scans the tiers in table order and prices the first one whose closed range
     * LowerNumber..UpperNumber holds Qty, so with overlapping tiers the earliest row wins. The
     * initial -1 is returned unchanged when no tier fits.
     */
    private BigDecimal CalculateQuote(DataTable dt, BigDecimal Qty) {
        BigDecimal Quote = new BigDecimal(-1);
        for (int index = 0; index < dt.size(); index++) {
            BigDecimal LowerNumber = dt.getNumeric(index, "LowerNumber");
            BigDecimal UpperNumber = dt.getNumeric(index, "UpperNumber");
            if (LowerNumber.compareTo(Qty) <= 0 && Qty.compareTo(UpperNumber) <= 0) {
                Integer PriceType = dt.getInt(index, "PriceType");
                BigDecimal Price = dt.getNumeric(index, "Price");
                BigDecimal AddPrice = dt.getNumeric(index, "AddPrice");
                BigDecimal MinPrice = dt.getNumeric(index, "MinPrice");
                BigDecimal MaxPrice = dt.getNumeric(index, "MaxPrice");
                // A PriceType other than 1, 2 or 3 leaves the base at zero, so only AddPrice and
                // the min and max bounds apply.
                Quote = BigDecimal.ZERO;
                if (PriceType == 1) {
                    Quote = Price.multiply(Qty);
                }
                if (PriceType == 2) {
                    Quote = Price;
                }
                if (PriceType == 3) {
                    // Type 3 charges only the part above the lower bound: bounds 10..50, Price 2,
                    // AddPrice 5 and Qty 30 give 2×20+5 = 45.
                    Quote = Price.multiply(Qty.subtract(LowerNumber));
                }
                Quote = Quote.add(AddPrice);
                // MinPrice raises the result after AddPrice is added, so it acts as a floor on the
                // total.
                if (MinPrice.compareTo(Quote) > 0) {
                    Quote = MinPrice;
                }
                // A MaxPrice of zero or less means there is no cap.
                if (MaxPrice.compareTo(BigDecimal.ZERO) > 0 && Quote.compareTo(MaxPrice) > 0) {
                    Quote = MaxPrice;
                }
                break;
            }
        }
        return Quote;
    }

}
