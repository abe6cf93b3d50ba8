/*
 * Pre-save check for a packing strategy: it rejects a strategy with no detail lines and renumbers
 * PackingOrder on each line as 1, 2, 3 in current row order.
 */
package com.vellelia.lrp_v3.mid.packing;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.mid.util.MidI18NUtil;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_PreSave_PackingStrategy extends BaseMidFunctionImpl {
    public Object evalImpl(String name, DefaultContext context, Object[] params,
            IExecutor ob) throws Throwable {
        DataTable dtLine = context.getDocument().get("LRP_PackingStrategy_L");
        if(dtLine.size()<=0){
            String errormsg=MidI18NUtil.getLocaleString(context.getVE(),"Default","该包装方案没有明细行！");
            throw new CustomUserException(1, errormsg);
        }
        // The packing material type pre-save sorts strategy lines by this numbering when it builds
        // outbound summaries.
        for (int i = 0; i < dtLine.size(); i++) {
            dtLine.setInt(i, "PackingOrder", i+1);    
        }
        return 0;
    }
}
