/*
 * Checks a transport order's segment rows before it is saved, and throws a localized
 * CustomUserException at the first rule that fails. It reads the first header row for Status,
 * OperateType and the header send and destination orgs. It then checks a deep clone of the segment
 * table, sorted by Sequence. Operate type 1 needs exactly one segment. Type 2 needs at least two:
 * the first starts at org 0, the last ends at org 1, inner rows chain together, and the header
 * orgs sit at the handoff points.
 */
package com.vellelia.lrp_v3.mid.tms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

public class LRP_TransOrderPreSave extends BaseMidFunctionImpl{

	/**
	 * Returns true when the rule does not apply (Status other than 100, or OperateType 0), null
	 * when the checks pass, and throws otherwise.
	 */
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor object) throws Throwable {
		DataTable dtHead = context.getDocument().get("LRP_TransportOrder_H");
		// Only the first header row is read, so the cursor is placed there before getInt.
		dtHead.first();
		if(dtHead.getInt("Status")!=100){
			return true;
		}
		int iOperateType = dtHead.getInt("OperateType");
		if(iOperateType == 0){
			return true;
		}
		DataTable segDetaildtsrc = context.getDocument().get("LRP_TransportSeg_L");
		// Sorting and cursor walks run on the clone, so the document's segment table keeps its row
		// order and current row.
		DataTable segDetaildt= segDetaildtsrc.deepClone();
		if (iOperateType == 1 ) {
			// A type 1 order with one row skips the type 2 block and reaches the final else,
			// returning null.
			if(segDetaildt.size() != 1){
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0221", "运作类型为直发时，分段明细只能是发货地到收货地，请确认！");	
		    	throw new CustomUserException(1, errormsg);						 
			}
		}
		long sendorg = dtHead.getLong("SendOrgId");
		long destorg = dtHead.getLong("DestOrgId");
		long firstdestorg= 0l;
		long lastsendorg = 0l;
		long secondsendorg = 0l;
		long last2destorg = 0l;
		// tmporg holds the previous inner row's DestOrgId; while it is 0, the chain check below is
		// off.
		long tmporg = 0l;
		if (iOperateType == 2) {
			if (segDetaildt.size() <2) {
				String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0222", "运作类型为多段运输时，分段明细不能小于2段，请确认！");
		    	throw new CustomUserException(1, errormsg);							
			}
			// With three rows, the single middle row is the only inner row, so the tmporg chain
			// check never fires and the header comparisons after the loop link the rows instead.
			if (segDetaildt.size() == 3) {
				segDetaildt.setSort("Sequence", true);	
				segDetaildt.sort();	
				segDetaildt.beforeFirst();
				// rowindex is the 1-based position after sorting and appears in the error text.
				int rowindex=0;
				while (segDetaildt.next()) {	
					rowindex++;
					// The first row must have SendOrgId 0 (Error0013 calls this the shipper side),
					// and its DestOrgId is the first handoff org.
					if(segDetaildt.isFirst()){	
						if(segDetaildt.getLong("SendOrgId") != 0){
							String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0013", "分段明细中第一条明细的发站为发货方。");
							throw new CustomUserException(1, errormsg);
						}
						firstdestorg = segDetaildt.getLong("DestOrgId");
					}else{
						if(segDetaildt.isLast()){
							// The last row must end at DestOrgId 1, and its SendOrgId is the last
							// handoff org.
							if(segDetaildt.getLong("DestOrgId") != 1){
								String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0014", "分段明细中最后一条明细的到站应为收货方。");
								throw new CustomUserException(1, errormsg);
							}
							lastsendorg = segDetaildt.getLong("SendOrgId");
						}else{
							if(segDetaildt.getLong("SendOrgId").compareTo(segDetaildt.getLong("DestOrgId"))==0){
								String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0015", "分段明细中第");
								String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0016", "条明细的发站不能和到站一致。");
								throw new CustomUserException(1, errormsg1+rowindex+errormsg2);
							}
							// For three rows both tests hit the middle row (size-1 is 2), so
							// secondsendorg and last2destorg are its send and destination orgs.
							if(rowindex ==2) secondsendorg = segDetaildt.getLong("SendOrgId");
							if(rowindex == (segDetaildt.size()-1)) last2destorg =  segDetaildt.getLong("DestOrgId");
							if(segDetaildt.getLong("SendOrgId").compareTo(0l)==0){
								String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0017", "分段明细中第");
								String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0018", "条明细的发站不可为空。");
								throw new CustomUserException(1, errormsg1+rowindex+errormsg2);
							}
							if(segDetaildt.getLong("DestOrgId").compareTo(0l)==0){
								String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0019", "分段明细中第");
								String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0020", "条明细的到站不可为空。");
								throw new CustomUserException(1, errormsg1+rowindex+errormsg2);
							}
							// The message names the previous row (rowindex-1), whose destination
							// does not match this row's send org.
							if((tmporg>0) &&(segDetaildt.getLong("SendOrgId").compareTo(tmporg) != 0)){
								String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0021", "分段明细中第");
								String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0022", "条明细的到站和下一条明细的发站不一致。");
								throw new CustomUserException(1, errormsg1+(rowindex-1)+errormsg2);					
							}
							tmporg = segDetaildt.getLong("DestOrgId");
						}
					}		
				}
				// Example: rows 0→A, A→B, B→1 with header send A and destination B give
				// firstdestorg = secondsendorg = A and lastsendorg = last2destorg = B, so the
				// method returns null; a header send of C throws Error0223.
				if((firstdestorg==secondsendorg)&&(sendorg==firstdestorg)&&(firstdestorg==sendorg)) {
					if((lastsendorg==last2destorg)&&(destorg==lastsendorg)&&(last2destorg==destorg)){
						//都一致，不用处理	
						return null;
					}
					else{
						String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0224", "分段明细中最后一条明细的发站和倒数第二条明细的到站必须和单头的到站字段值一致。");	
				    	throw new CustomUserException(1, errormsg);	
					}
				}else{
					String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0223", "分段明细中第一条明细的到站和第二条明细的发站必须和单头的发站字段值一致。");
			    	throw new CustomUserException(1, errormsg);						
				}
			}else{
				// Covers two rows, or four or more. Here the last row also goes through the blank
				// and chain checks, and a row whose send and destination orgs are equal is not
				// rejected.
				segDetaildt.setSort("Sequence", true);	
				segDetaildt.sort();		
				segDetaildt.beforeFirst();
				int rowindex =0;
				while (segDetaildt.next()) {		
					rowindex++;
					if(segDetaildt.isFirst()){	
						if(segDetaildt.getLong("SendOrgId") != 0){
							String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0013", "分段明细中第一条明细的发站为发货方。");
							throw new CustomUserException(1, errormsg);
						}
						firstdestorg = segDetaildt.getLong("DestOrgId");
					}else{
						if(segDetaildt.isLast()){	
							if(segDetaildt.getLong("DestOrgId") != 1){
								String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0014", "分段明细中最后一条明细的到站应为收货方。");
								throw new CustomUserException(1, errormsg);
							}
							lastsendorg = segDetaildt.getLong("SendOrgId");
						}
						// The last row's DestOrgId is already known to be 1, so for that row only
						// SendOrgId can fail these blank checks.
						if(segDetaildt.getLong("SendOrgId").compareTo(0l)==0){
							String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0017", "分段明细中第");
							String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0018", "条明细的发站不可为空。");
							throw new CustomUserException(1, errormsg1+rowindex+errormsg2);
						}
						if(segDetaildt.getLong("DestOrgId").compareTo(0l)==0){
							String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0019", "分段明细中第");
							String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0020", "条明细的到站不可为空。");
							throw new CustomUserException(1, errormsg1+rowindex+errormsg2);
						}
						// tmporg is set only from rows after the first, so the first row is linked
						// to the second only through the header check. Example: rows 0→A, A→B,
						// B→C, C→1 pass because row 3 sends from B and row 4 from C.
						if((tmporg>0) && (segDetaildt.getLong("SendOrgId").compareTo(tmporg) != 0)){
							String errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0021", "分段明细中第");
							String errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0022", "条明细的到站和下一条明细的发站不一致。");
							throw new CustomUserException(1, errormsg1+(rowindex-1)+errormsg2);					
						}
						tmporg = segDetaildt.getLong("DestOrgId");
					}
				}
				// The first segment must end at the header's SendOrg and the last start at its DestOrg.
				if(sendorg==firstdestorg) {
					if(destorg==lastsendorg){
						//都一致，不用处理	
						return null;
					}	
					else{
						String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0224", "分段明细中最后一条明细的发站和倒数第二条明细的到站必须和单头的到站字段值一致。");	
				    	throw new CustomUserException(1, errormsg);	
					}
				}else{
					String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0223", "分段明细中第一条明细的到站和第二条明细的发站必须和单头的发站字段值一致。");
			    	throw new CustomUserException(1, errormsg);						
				}
			}
		}else{
			return null;
		} 
	}

}
