/*
 * Deletes an income statement. It first sets Status 200 on every income line referenced by the
 * statement's detail rows, then deletes the document through the data object of form
 * V_IncomeStatement.
 */
package com.vellelia.lrp_v3.mid.charge;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.DeleteFormData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;

public class LRP_IncomeStatementDelete implements IExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras)
			throws Throwable {

		context.getDocument().get("LRP_IncomeStatement_H");
		DataTable detaildt = context.getDocument().get("LRP_IncomeStatement_L");
		// The status updates are collected first and all run before the delete starts.
		ArrayList<String> arSql=new ArrayList<String>();
		for (int i=0;i<detaildt.size();i++)
		{
			Long id=detaildt.getLong(i,"IncomeLineId");
			String sql="update LRP_IncomeLine set Status=200 where oid="+id;
			arSql.add(sql);
		}
		for (String sql:arSql)
		{
			context.getDBManager().execUpdate(sql);
		}
		// Builds a context on the same document and binds both the context and the document to the
		// V_IncomeStatement data object, so the delete runs against that definition.
		DefaultContext d=ContextBuilder.getDefaultContext(context,context.getDocument());
		d.setDataObject(d.getVE().getMetaFactory().getMetaForm("V_IncomeStatement").getDataSource().getDataObject());
		d.getDocument().setMetaDataObject(d.getVE().getMetaFactory().getMetaForm("V_IncomeStatement").getDataSource().getDataObject());		
		DeleteFormData dd = new DeleteFormData("V_IncomeStatement",d.getDocument());
		dd.delete(d);
		return true;
	}

}
