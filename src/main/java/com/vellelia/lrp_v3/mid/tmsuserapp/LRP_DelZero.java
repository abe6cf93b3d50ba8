/*
 * A formula function that strips trailing zeros from decimal numbers. Called with exactly one
 * argument, it returns that value as a string with the zeros removed. With any other argument
 * count, it rewrites eight numeric columns on every row of the current document's LRP_TruckType
 * table. Each value is turned into text, trimmed by delzero and parsed back, so 12.500 is stored
 * as 12.5.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;

public class LRP_DelZero extends BaseMidFunctionImpl {

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor object) throws Throwable {
		
		if(Params.length == 1) {
			return delzero(TypeConvertor.toString(Params[0]));
		}

		// This path needs a document in the context that contains an LRP_TruckType table.
		DataTable dtType = context.getDocument().get("LRP_TruckType");

		for (int i = 0; i < dtType.size(); i++) {

			BigDecimal truckLength = dtType.getNumeric(i, "TruckLength");
			BigDecimal truckWidth = dtType.getNumeric(i, "TruckWidth");
			BigDecimal truckHeight = dtType.getNumeric(i, "TruckHeight");
			BigDecimal loadWeight = dtType.getNumeric(i, "LoadWeight");
			BigDecimal loadCubage = dtType.getNumeric(i, "LoadCubage");
			BigDecimal firstMileage = dtType.getNumeric(i, "FirstMileage");
			BigDecimal firstPrice = dtType.getNumeric(i, "FirstPrice");
			BigDecimal additionalMileagePrice = dtType.getNumeric(i, "AdditionalMileagePrice");

			String length = delzero(truckLength + "");
			String width = delzero(truckWidth + "");
			String height = delzero(truckHeight + "");
			String weight = delzero(loadWeight + "");
			String cubage = delzero(loadCubage + "");
			String mileage = delzero(firstMileage + "");
			String price = delzero(firstPrice + "");
			String mileagePrice = delzero(additionalMileagePrice + "");

			// Parsing the trimmed text gives a BigDecimal with the smaller scale. For example,
			// "3.50" becomes 3.5 with scale 1, which is what removes the zeros from the stored
			// value.
			dtType.setNumeric(i, "TruckLength", new BigDecimal(length));
			dtType.setNumeric(i, "TruckWidth", new BigDecimal(width));
			dtType.setNumeric(i, "TruckHeight", new BigDecimal(height));
			dtType.setNumeric(i, "LoadWeight", new BigDecimal(weight));
			dtType.setNumeric(i, "LoadCubage", new BigDecimal(cubage));
			dtType.setNumeric(i, "FirstMileage", new BigDecimal(mileage));
			dtType.setNumeric(i, "FirstPrice", new BigDecimal(price));
			dtType.setNumeric(i, "AdditionalMileagePrice", new BigDecimal(mileagePrice));
		}
		// The table is changed in place, so the caller gets only true back.
		return true;
	}

	/**
	 * Trimming runs only when a '.' appears after the first character. Trailing zeros go first,
	 * then a dot left at the end, so "3.500" becomes "3.5" and "4.000" becomes "4". Whole numbers
	 * such as "1200" keep their zeros because they have no dot.
	 */
	public static String delzero(String s) {
		if (s.indexOf(".") > 0) {
			// 去掉多余的0
			s = s.replaceAll("0+?$", "");
			// 如最后一位是.则去掉
			s = s.replaceAll("[.]$", "");
		}

		return s;
	}
}
