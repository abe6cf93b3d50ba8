/*
 * Rebuilds the unique index i_lrp_quant_migr on lrp_quant from the saved quant user-defined field
 * settings. Six fixed key columns always lead the index. Each settings row with IsShow above zero
 * appends the column for its FieldKey. More than nine shown rows is rejected before the database
 * is touched; otherwise the old index is dropped and the new one is created, and a failed create
 * becomes a user exception carrying the database message.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_QuantUserDefFieldsPreSave extends BaseMidFunctionImpl{
	public Object evalImpl(String name, DefaultContext context, Object[] params, IExecutor executor) throws Throwable {
		DataTable dt=context.getDocument().get("LRP_QuantUserDefFields");
		// The trailing comma lets each appended column carry its own comma. For example, shown
		// batch_no and project give ...RefLineOID,BatchNo,ProjectId) after the final trim.
		String createSql = "CREATE UNIQUE INDEX  i_lrp_quant_migr ON lrp_quant(WarehouseCenterId,OwnerId,MaterialId,LocationId,MaterialStatusId,RefLineOID,";
		int count = 0;
		
		for(int i=0;i<dt.size();i++){
			
			if(dt.getInt(i, "IsShow")>0){
				if(dt.getString(i, "FieldKey").equals("batch_no")){
					createSql += "BatchNo,";
				}
				if(dt.getString(i, "FieldKey").equals("manuf_date")){
					createSql += "ManufDate,";
				}
				if(dt.getString(i, "FieldKey").equals("expire_date")){
					createSql += "ExpireDate,";
				}
				if(dt.getString(i, "FieldKey").equals("project")){
					createSql += "ProjectId,";
				}
				if(dt.getString(i, "FieldKey").equals("str_user_def1")){
					createSql += "StrUserDef1,";
				}
				if(dt.getString(i, "FieldKey").equals("str_user_def2")){
					createSql += "StrUserDef2,";
				}
				if(dt.getString(i, "FieldKey").equals("str_user_def3")){
					createSql += "StrUserDef3,";
				}
				if(dt.getString(i, "FieldKey").equals("str_user_def4")){
					createSql += "StrUserDef4,";
				}
				if(dt.getString(i, "FieldKey").equals("str_user_def5")){
					createSql += "StrUserDef5,";
				}
				if(dt.getString(i, "FieldKey").equals("dict_user_def1")){
					createSql += "DictUserDef1,";
				}
				if(dt.getString(i, "FieldKey").equals("dict_user_def2")){
					createSql += "DictUserDef2,";
				}
				if(dt.getString(i, "FieldKey").equals("dict_user_def3")){
					createSql += "DictUserDef3,";
				}
				if(dt.getString(i, "FieldKey").equals("dict_user_def4")){
					createSql += "DictUserDef4,";
				}
				if(dt.getString(i, "FieldKey").equals("dict_user_def5")){
					createSql += "DictUserDef5,";
				}
				if(dt.getString(i, "FieldKey").equals("date_user_def1")){
					createSql += "DateUserDef1,";
				}
				if(dt.getString(i, "FieldKey").equals("date_user_def2")){
					createSql += "DateUserDef2,";
				}
				if(dt.getString(i, "FieldKey").equals("num_user_def1")){
					createSql += "NumUserDef1,";
				}
				if(dt.getString(i, "FieldKey").equals("num_user_def2")){
					createSql += "NumUserDef2,";
				}
				if(dt.getString(i, "FieldKey").equals("num_user_def3")){
					createSql += "NumUserDef3,";
				}
				if(dt.getString(i, "FieldKey").equals("recv_date")){
					createSql += "RecvDate,";
				}
				// count rises for every shown row, even one whose FieldKey matches none of the
				// keys above. Such a row adds no column but still counts toward the limit.
				count++;
			}
		}
		
		// For example, ten shown rows throw here before the drop, so the existing index is left
		// alone.
		if(count>9){
			String errormsg = MultilingualUtil.getLocaleString(context,
					"ErrorMessage", "Error0203", "库存预留字段使用的数量不能超过9个");
			throw new CustomUserException(1, errormsg);
		}
		
		// 去掉结尾的","
		createSql=createSql.substring(0, createSql.length()-1)+")";
		// 删除原有索引
		String sql = "DROP INDEX i_lrp_quant_migr on lrp_quant";
		// The drop is outside the try, so its failure propagates unchanged and the create is never
		// attempted.
		context.getDBManager().execPrepareUpdate(sql);
		
		try {
			// 创建新索引
			context.getDBManager().execPrepareUpdate(createSql);
			
		} catch (Exception ex) {
			String errormsg = MultilingualUtil.getLocaleString(context,
					"ErrorMessage", "Error0204", "根据新的库存预留字段设置创建索引失败:");
			throw new CustomUserException(1, errormsg+ex.getMessage());
		}
		
		return true;
	}

}
