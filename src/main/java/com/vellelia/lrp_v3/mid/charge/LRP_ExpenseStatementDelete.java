/*
 * Before an expense statement is deleted, sets Status 200 on every LRP_ExpenseLine its detail rows
 * reference, then deletes the statement through the V_ExpenseStatement form's data object.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteFormData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

public class LRP_ExpenseStatementDelete implements IExtService{

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		context.getDocument().get("LRP_ExpenseStatement_H");//头表
		DataTable detaildt = context.getDocument().get("LRP_ExpenseStatement_L");//明细表
		ArrayList<String> arSql = new ArrayList<String>();
		for(int i = 0;i < detaildt.size();i++){
			Long id = detaildt.getLong(i,"ExpenseLineId");
			String sql = "update LRP_ExpenseLine set Status=200 where oid="+id;
			arSql.add(sql);
		}
		for(String sql:arSql)
			context.getDBManager().execUpdate(sql);

		// The rebuilt context and its document both switch to the V_ExpenseStatement data object,
		// so DeleteFormData removes the statement under that form's table mapping.
		context = ContextBuilder.getDefaultContext(context,context.getDocument());
		context.setDataObject(context.getVE().getMetaFactory().getMetaForm("V_ExpenseStatement").getDataSource().getDataObject());
		context.getDocument().setMetaDataObject(context.getVE().getMetaFactory().getMetaForm("V_ExpenseStatement").getDataSource().getDataObject());
		DeleteFormData d=new DeleteFormData("V_ExpenseStatement",context.getDocument());
		d.delete(context);
		
		return true;
	}
	
}
