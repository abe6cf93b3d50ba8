/*
 * Supplies a charge price that is always BigDecimal.TEN, whatever context and data table are
 * passed.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;

public class LRP_GetChargePrice implements IChargePriceProvider {

	@Override
	public BigDecimal getChargePrice(DefaultContext ctx, DataTable dt)
			throws Throwable {
		BigDecimal price=BigDecimal.TEN;
		return price;
	}

}
