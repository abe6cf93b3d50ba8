/*
 * Runs SQL seed scripts at startup against the default data source. invoke resolves the InitData
 * folder under the solution path and fills the shared filelist field through recursive getFiles.
 * It then executes each regular file as a script through Ant's SQLExec. checkIsExe skips a script
 * whose path names one of several known tables once checkDTnum finds rows in that table, so that
 * reference data is loaded only into empty tables. filelist is cleared at the start of each invoke
 * so that paths from an earlier run are not repeated.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yes.base.IStartListener;
import com.vellelia.yes.mid.base.CoreSetting;
import com.vellelia.yes.mid.base.DBDSNItem;
import com.vellelia.yes.mid.base.DSNItemCollection;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.SQLExec;
import org.apache.tools.ant.types.EnumeratedAttribute;

public class LRP_InitData implements IStartListener {

	/**
	 * Holds absolute paths in discovery order, and each directory's own path is added after
	 * everything inside it.
	 */
	ArrayList<String> filelist = new ArrayList<String> ();
	
	private void getFiles(String filePath) {
		File root = new File(filePath);
	    // listFiles returns null when the path is not a readable directory, and the loop below
	    // then throws NullPointerException.
	    File[] files = root.listFiles();
	    for(File file:files){
	       if(!file.isHidden()){
	    	if(file.isDirectory()){
		        getFiles(file.getAbsolutePath());
		        filelist.add(file.getAbsolutePath());
		    }
	    	else {
		    	filelist.add(file.getAbsolutePath());
		    }
	       }
	    }
	}
	
	private SQLExec createdatabaselink(DBDSNItem dsninfo) {
		SQLExec sqlExec = new SQLExec();
		sqlExec.setDriver(dsninfo.getDriver());
		sqlExec.setUrl(dsninfo.getURL());
		sqlExec.setUserid(dsninfo.getUser());
		sqlExec.setPassword(dsninfo.getPassword());
		return sqlExec;
	}
	
	/**
	 * The tests run in order and the first substring hit wins, so a path containing both "city"
	 * and "province" checks lrp_city. Matching is case-sensitive over the whole path, folder names
	 * included, and any unmatched path always runs.
	 */
	private boolean checkIsExe(DefaultContext context,String sql) throws Throwable {
		if(sql.contains("city")) {
			return checkDTnum(context,"lrp_city");
		}
		else if(sql.contains("province")) {
			return checkDTnum(context,"lrp_province");
		}
		else if(sql.contains("district")) {
			return checkDTnum(context,"lrp_district");
		}
		else if(sql.contains("country")) {
			return checkDTnum(context,"bk_country");
		}
		else if(sql.contains("LRP_QuantUserDefFields")) {
			return checkDTnum(context,"lrp_quantuserdeffields");
		}
		else if(sql.contains("LRP_WarehouseTxType")) {
			return checkDTnum(context,"lrp_warehousetxtype");
		}
		return true;
	}
	
	private boolean checkDTnum(DefaultContext context, String tablename) throws Throwable {
		String sql = "select count(OID) as num from "+tablename;
		DataTable dt = context.getDBManager().execPrepareQuery(sql);
		// Returns false, meaning skip, only when a count row exists and is positive; an empty
		// result or a count of 0 means run.
		if(dt.first() && dt.getLong("num")>0) {
			return false;
		}
		else {
		  return true;	
		}
	}
	
	@Override
	public void invoke(DefaultContext context) throws Throwable {
		//获取数据源信息
		DSNItemCollection dsn = CoreSetting.getInstance().getDSNCollection();
		DBDSNItem d = (DBDSNItem)dsn.getDefaultDSN();
		//获取根路径
		String initpath = "";
		// The separator is chosen by whether the solution path already contains a forward slash.
		if(CoreSetting.getInstance().getSolutionPath().contains("/")) {
			initpath = CoreSetting.getInstance().getSolutionPath()+"/InitData"; 
		}
		else {
			initpath = CoreSetting.getInstance().getSolutionPath()+"\\InitData"; 
		}
		filelist.clear();
		//遍历根目录中的文件并写入filelist集合中
		getFiles(initpath);
		for(String  filepath:filelist) {
			// getFiles also collects directories, so they are filtered out here. Each file gets a
			// new SQLExec so that its settings stay separate from other scripts.
			if (new File(filepath).isDirectory() || !checkIsExe(context, filepath)) {
				continue;
			}
			SQLExec exeSQL =  createdatabaselink(d);
			//设置sql文件路径
			exeSQL.setSrc(new File(filepath));
			//设置编码格式
			exeSQL.setEncoding("UTF8");
			//设置遇到错误中止
			exeSQL.setOnerror((SQLExec.OnError) EnumeratedAttribute.getInstance(SQLExec.OnError.class, "abort"));
			//设置打印输出
			exeSQL.setPrint(true);
			//执行
			exeSQL.setProject(new Project());
			exeSQL.execute();
		}
	}
}
