/*
 * Runs after a transport order loads and marks each segment line that has a job above status 200
 * by setting canedit to 0; other lines keep the canedit value they were loaded with.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_TransOrderPostLoad extends BaseMidFunctionImpl {

	public LRP_TransOrderPostLoad() {
	}

	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor executor) throws Throwable {
		// 获取运输订单的分段明细
		DataTable dtSegsrc = context.getDocument().get("LRP_TransportSeg_L");				
		
		// 循环分段明细，分段明细OID，到作业单里去查找有无对应该OID的作业单，如果有，不可编辑。
		dtSegsrc.beforeFirst();
		while(dtSegsrc.next()) {
			Long oid = dtSegsrc.getLong("OID");
			String sql = "select Status from LRP_TransportJob_h where segoid=? ";
			DataTable dtJob = context.getDBManager().execPrepareQuery(sql, oid);
			
			// 是否存在状态高于200的作业单，存在则不可编辑
			dtJob.beforeFirst();
			Boolean ok = true;
			
			while(dtJob.next()) {
				Integer status = dtJob.getInt("Status");
				// Jobs at exactly 200 leave the segment editable; a single job at 201 or more is
				// enough, so the scan stops there.
				if( status > 200) {					
					ok =  false;
					break;
				}
			}
			if(!ok) {
				dtSegsrc.setInt("canedit", 0);
			}
		}
		return true;
	}

}
