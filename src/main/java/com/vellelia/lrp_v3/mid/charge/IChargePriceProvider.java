/*
 * Computes a charge price from a data table within a context; implementations may throw.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.math.BigDecimal;

public interface IChargePriceProvider {
   BigDecimal getChargePrice(DefaultContext context, DataTable table) throws Throwable;
}
