/*
 * Marks a transport order as paid, PayStatus 2, by its bill number, without writing any pay
 * record. The order header is looked up by the exact bill number. Any positive status is rejected,
 * and the loaded document's status must still be 0 before it is saved. The method returns true on
 * success and throws when the bill number matches no order.
 */
package com.vellelia.lrp_v3.mid.pay;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.util.ArrayList;

public class LRP_UpadtePayStatus implements IExtService {

    @Override
    public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
    	if (paras.size() != 1){
        	throw new CustomUserException(1, MultilingualUtil.getLocaleString(
					context, "ErrorMessage", "Error0062", "参数错误，请确认！"));
    	}
    	
    	String billno = TypeConvertor.toString(paras.get(0));

        long OrderID = 0;
    	int paystatus = -1;
    	// The bill number is matched whole, with no hyphen-suffix stripping, so "TO123-2" does not
    	// find order "TO123".
    	String sql ="select * from LRP_TransportOrder_H where no=?";
    	DataTable dtbill = context.getDBManager().execPrepareQuery(sql,billno);
    	if (dtbill.first()){
    		OrderID = dtbill.getLong("OID");
    		paystatus = dtbill.getInt("PayStatus");
    		// Statuses 1 and 2, set by the balance and cash payments, stop here with Error0076. A
    		// negative status passes this check but fails the one below.
    		if (paystatus >0)
        		throw new CustomUserException(1, MultilingualUtil.getLocaleString(
    					context, "ErrorMessage", "Error0076", "单据已支付"));
    		
            DefaultContext cContext = ContextBuilder.getDefaultContext(context, OrderID);
            LoadData ld = new LoadData("LRP_TransportOrder", OrderID);
            Document doc = ld.load(cContext, null);
        	// The status is checked again on the document loaded for this OID. Any value other
        	// than 0 throws Error0070 before the save.
        	if (doc.get(0).getInt("PayStatus") != 0){
        		throw new CustomUserException(1, MultilingualUtil.getLocaleString(
    					context, "ErrorMessage", "Error0070", "单据不是未付状态,请确认!"));
        	}
            doc.get(0).setInt("PayStatus", 2);

    	    SaveData sa = new SaveData("LRP_TransportOrder",null,doc);
    	    sa.save(cContext);
    	    // The method returns true only after the order is saved.
    	    return true;
    	    
    	}else{
    		// No header row matched, so the localized prefix and suffix are joined around the bill
    		// number.
    		String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0074", "支付单据号:");
    		String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0075", "未找到！");
    		throw new CustomUserException(1,errormsg1+billno+errormsg2);
    	}
    	
	}

}
