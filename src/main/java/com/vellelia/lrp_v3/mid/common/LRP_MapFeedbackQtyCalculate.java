/*
 * Computes the quantity to feed back to a source line for the focused row of the document's
 * LRP_WMTx_L table. params[0] names the source table and must pass isTableName before it is put
 * into the SQL text. The row's SrcOID selects the source line. When that line exists and its
 * MaterialUnit differs from the row's unit, the result is derived from the quantities; otherwise
 * the row's own Qty is returned.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.math.MathContext;

public class LRP_MapFeedbackQtyCalculate extends BaseMidFunctionImpl {

	public LRP_MapFeedbackQtyCalculate() {
	}

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable {

		Document doc = context.getDocument();
		DataTable dtDetail = doc.get("LRP_WMTx_H");
		dtDetail = doc.get("LRP_WMTx_L");

		String sourceTableName = (String) params[0];
		if (!isTableName(sourceTableName)) {
			throw new IllegalArgumentException("Invalid table name: " + sourceTableName);
		}
		
		// getPos gives the focused row, so the result depends on which row the caller has
		// selected.
		int i=dtDetail.getPos();
		BigDecimal one = new BigDecimal(1);
		String unit = dtDetail.getString(i, "MaterialUnit");
		BigDecimal baseqty = dtDetail.getNumeric(i, "BasicQty");
		BigDecimal qty = dtDetail.getNumeric(i, "Qty");
		// The ratio keeps 34 significant digits, e.g. 24/2 gives 12. A Qty of zero throws
		// ArithmeticException.
		BigDecimal radio = baseqty.divide(qty, MathContext.DECIMAL128);
		Long srcOID = dtDetail.getLong(i, "SrcOID");
		String sql = "select BasicQty,Qty,MaterialUnit from "+ sourceTableName + " where OID=?";
		DataTable dtQuery = context.getDBManager().execPrepareQuery(sql, srcOID);
		if(dtQuery.size()!=0 && !unit.equals(dtQuery.getString(0,"MaterialUnit"))) {
			BigDecimal srcbaseqty = dtQuery.getNumeric(0, "BasicQty");
			BigDecimal srcqty = dtQuery.getNumeric(0, "Qty");
			BigDecimal srcradio = srcbaseqty.divide(srcqty,BigDecimal.ROUND_DOWN);
			// A ratio of one (compared by value, whatever the scale) turns the base quantity into
			// source units, e.g. 24 / 12 = 2. Otherwise BasicQty is returned.
			if(radio.compareTo(one) == 0) {
				// The result keeps baseqty's scale and rounds toward zero; for example, BasicQty
				// 10 with a source of Qty 12 per BasicQty 24 gives 10 × 12 / 24 = 5.
				qty = baseqty.multiply(srcqty).divide(srcbaseqty, baseqty.scale(), BigDecimal.ROUND_DOWN);
			}else {
				qty = baseqty;
			}
			return qty;
		}else {
			return qty;
		}

	}

	private static boolean isTableName(String tableName) {
		// Accepts a letter or underscore followed by letters, digits or underscores, so
		// "LRP_Inbound_L" passes while "a;b" and null fail.
		return tableName != null && tableName.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

}
