/*
 * Runs after a user logs in and fills that user's Env with display flags and labels for stock
 * grouping fields, transaction type ids, and a default warehouse and dispatch organisation. It
 * first reads the semicolon-separated group fields of the "LRP_Quant" migration extension. It
 * resets every *_IsShow flag to false, then turns on the flags that are listed. Next it reads
 * LRP_QuantUserDefFields, which needs those flags, and stores a display name only for shown
 * fields. Last it maps transaction type codes to OIDs and looks up the user's default OrgID and
 * DispatchOrgID.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.common.MetaMigrationExtension;
import com.vellelia.yigo.meta.common.MetaMigrationExtensionCollection;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcess;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.env.Env;

/**
 * Used as a service process on the login context; all of its output goes into that context's Env,
 * and process itself returns nothing.
 */
public class AfterLoginServiceProcess implements IServiceProcess<DefaultContext> {

	@Override
	public void process(DefaultContext context) throws Throwable {

		// 获得当前用户的环境
		Env env = context.getVE().getEnv();
		// get all metaMigrationExtensions
		MetaMigrationExtensionCollection ext = context.getVE().getMetaFactory().getCommondDef("")
				.getMigrationExtensionCollection();
		// Writes the status count and the migration extension count to standard output with no
		// separator between them; neither value is used in the Env.
		System.out.print(context.getVE().getMetaFactory().getCommondDef("").getStatusCollection().size());
		System.out.print(context.getVE().getMetaFactory().getCommondDef("").getMigrationExtensionCollection().size());
		// 计算库存管理分组字段环境变量
		String groupField = ((MetaMigrationExtension) ext.get("LRP_Quant")).getGroupFields();
		// Example: "BatchNo;ExpireDate" splits into two names. Matching below is exact and
		// case-sensitive with no trimming, so " BatchNo" with a leading space leaves its flag
		// false.
		String[] groupFields = groupField.split(";");

		// Every flag is set to false first so that each key exists with a Boolean value. The name
		// loop below casts env.get(...) to Boolean and unboxes it, and that depends on these
		// entries.
		env.put("BatchNo_IsShow", false);
		env.put("ManufDate_IsShow", false);
		env.put("ExpireDate_IsShow", false);
		env.put("ProjectId_IsShow", false);

		env.put("StrUserDef1_IsShow", false);
		env.put("StrUserDef2_IsShow", false);
		env.put("StrUserDef3_IsShow", false);
		env.put("StrUserDef4_IsShow", false);
		env.put("StrUserDef5_IsShow", false);

		env.put("DictUserDef1_IsShow", false);
		env.put("DictUserDef2_IsShow", false);
		env.put("DictUserDef3_IsShow", false);
		env.put("DictUserDef4_IsShow", false);
		env.put("DictUserDef5_IsShow", false);

		env.put("DateUserDef1_IsShow", false);
		env.put("DateUserDef2_IsShow", false);

		env.put("NumUserDef1_IsShow", false);
		env.put("NumUserDef2_IsShow", false);
		env.put("NumUserDef3_IsShow", false);

		env.put("RecvDate_IsShow", false);

		// Each name taken from the extension switches on its own flag. Unknown names are ignored,
		// and a duplicate just sets the same flag again.
		for (String f : groupFields) {
			if (f.equals("BatchNo"))
				env.put("BatchNo_IsShow", true);
			if (f.equals("ManufDate"))
				env.put("ManufDate_IsShow", true);
			if (f.equals("ExpireDate"))
				env.put("ExpireDate_IsShow", true);
			if (f.equals("ProjectId"))
				env.put("ProjectId_IsShow", true);

			if (f.equals("StrUserDef1"))
				env.put("StrUserDef1_IsShow", true);
			if (f.equals("StrUserDef2"))
				env.put("StrUserDef2_IsShow", true);
			if (f.equals("StrUserDef3"))
				env.put("StrUserDef3_IsShow", true);
			if (f.equals("StrUserDef4"))
				env.put("StrUserDef4_IsShow", true);
			if (f.equals("StrUserDef5"))
				env.put("StrUserDef5_IsShow", true);

			if (f.equals("DictUserDef1"))
				env.put("DictUserDef1_IsShow", true);
			if (f.equals("DictUserDef2"))
				env.put("DictUserDef2_IsShow", true);
			if (f.equals("DictUserDef3"))
				env.put("DictUserDef3_IsShow", true);
			if (f.equals("DictUserDef4"))
				env.put("DictUserDef4_IsShow", true);
			if (f.equals("DictUserDef5"))
				env.put("DictUserDef5_IsShow", true);

			if (f.equals("DateUserDef1"))
				env.put("DateUserDef1_IsShow", true);
			if (f.equals("DateUserDef2"))
				env.put("DateUserDef2_IsShow", true);

			if (f.equals("NumUserDef1"))
				env.put("NumUserDef1_IsShow", true);
			if (f.equals("NumUserDef2"))
				env.put("NumUserDef2_IsShow", true);
			if (f.equals("NumUserDef3"))
				env.put("NumUserDef3_IsShow", true);

			if (f.equals("RecvDate"))
				env.put("RecvDate_IsShow", true);
		}

		// FieldKey values are snake_case and are paired with the CamelCase flags by hand. For
		// example "expire_date" goes with ExpireDate_IsShow and "project" goes with
		// ProjectId_IsShow.
		String sql = "select FieldKey,DisplayName,IsShow from LRP_QuantUserDefFields";
		DataTable dt = context.getDBManager().execPrepareQuery(sql, new Object[] {});
		for (dt.beforeFirst(); dt.next();) {
			// A *_Name key is written only when its field is shown, so hidden fields have no
			// *_Name entry at all. If two rows share a FieldKey, the later row's DisplayName wins.
			if (dt.getString("FieldKey").equals("batch_no") && (Boolean) env.get("BatchNo_IsShow"))
				env.put("BatchNo_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("manuf_date") && (Boolean) env.get("ManufDate_IsShow"))
				env.put("ManufDate_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("expire_date") && (Boolean) env.get("ExpireDate_IsShow"))
				env.put("ExpireDate_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("project") && (Boolean) env.get("ProjectId_IsShow"))
				env.put("ProjectId_Name", dt.getString("DisplayName"));

			if (dt.getString("FieldKey").equals("str_user_def1") && (Boolean) env.get("StrUserDef1_IsShow"))
				env.put("StrUserDef1_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("str_user_def2") && (Boolean) env.get("StrUserDef2_IsShow"))
				env.put("StrUserDef2_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("str_user_def3") && (Boolean) env.get("StrUserDef3_IsShow"))
				env.put("StrUserDef3_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("str_user_def4") && (Boolean) env.get("StrUserDef4_IsShow"))
				env.put("StrUserDef4_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("str_user_def5") && (Boolean) env.get("StrUserDef5_IsShow"))
				env.put("StrUserDef5_Name", dt.getString("DisplayName"));

			if (dt.getString("FieldKey").equals("dict_user_def1") && (Boolean) env.get("DictUserDef1_IsShow"))
				env.put("DictUserDef1_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("dict_user_def2") && (Boolean) env.get("DictUserDef2_IsShow"))
				env.put("DictUserDef2_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("dict_user_def3") && (Boolean) env.get("DictUserDef3_IsShow"))
				env.put("DictUserDef3_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("dict_user_def4") && (Boolean) env.get("DictUserDef4_IsShow"))
				env.put("DictUserDef4_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("dict_user_def5") && (Boolean) env.get("DictUserDef5_IsShow"))
				env.put("DictUserDef5_Name", dt.getString("DisplayName"));

			if (dt.getString("FieldKey").equals("date_user_def1") && (Boolean) env.get("DateUserDef1_IsShow"))
				env.put("DateUserDef1_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("date_user_def2") && (Boolean) env.get("DateUserDef2_IsShow"))
				env.put("DateUserDef2_Name", dt.getString("DisplayName"));

			if (dt.getString("FieldKey").equals("num_user_def1") && (Boolean) env.get("NumUserDef1_IsShow"))
				env.put("NumUserDef1_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("num_user_def2") && (Boolean) env.get("NumUserDef2_IsShow"))
				env.put("NumUserDef2_Name", dt.getString("DisplayName"));
			if (dt.getString("FieldKey").equals("num_user_def3") && (Boolean) env.get("NumUserDef3_IsShow"))
				env.put("NumUserDef3_Name", dt.getString("DisplayName"));

			if (dt.getString("FieldKey").equals("recv_date") && (Boolean) env.get("RecvDate_IsShow"))
				env.put("RecvDate_Name", dt.getString("DisplayName"));
		}
		// 获取单据类型到环境变量
		sql = "select Code,Name,OID from LRP_WarehouseTxType";
		// Each transaction type becomes the key TxType_<Code> holding its OID as a Long. For
		// example, a row with Code "IN" and OID 7 sets TxType_IN to 7. If Codes repeat, the last
		// row wins.
		dt = context.getDBManager().execPrepareQuery(sql, new Object[] {});
		for (dt.beforeFirst(); dt.next();) {
			String Code = dt.getString("Code");
			env.put("TxType_" + Code, TypeConvertor.toLong(dt.getObject("OID")));
		}
		// 设定登录用户默认仓库和调度组织环境变量，没有默认值时为0
		String sqlWearhouse = "select WarehouseCenterId from LRP_WarehouseCenter_OP where soid=" + env.getUserID()
				+ " and IsDefault=1";
		DataTable dtWearhouse = context.getDBManager().execPrepareQuery(sqlWearhouse, new Object[] {});
		// first() tells whether any row came back; if several rows are flagged default, only the
		// first is used. A found id is stored as a Long, while the fallback is the int 0, so
		// readers should not assume a single boxed type.
		if (dtWearhouse.first()) {
			env.put("OrgID", TypeConvertor.toLong(dtWearhouse.getObject("WarehouseCenterId")));
		} else {
			env.put("OrgID", 0);
		}
		String sqlDispatch = "select DispatchOrgId from LRP_DispatchOrg_OP where soid=" + env.getUserID()
				+ " and IsDefault=1";
		DataTable dtDispatch = context.getDBManager().execPrepareQuery(sqlDispatch, new Object[] {});
		// Same rule as OrgID: the first default dispatch organisation found is stored as a Long,
		// and the int 0 is stored when there is none.
		if (dtDispatch.first()) {
			env.put("DispatchOrgID", TypeConvertor.toLong(dtDispatch.getObject("DispatchOrgId")));
		} else {
			env.put("DispatchOrgID", 0);
		}
	}

}
