/*
 * After a kitting transaction is saved, carries its product quantities onto the kitting notice
 * named by the header's NoticeNo, loaded as a document in a child context. A status change from
 * 100 to 900 adds each product line's BasicQty to the matching notice line's PutawayQty, and a
 * change from 900 to 100 subtracts it. The notice status then becomes 900 if every notice line's
 * PutawayQty equals its BasicQty, or 500 otherwise. The notice is saved even when neither
 * transition occurred.
 */
package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

public class LRP_KittingFinishedPostSave extends BaseMidFunctionImpl {
	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] obj, IExecutor executor)
			throws Throwable {
		DataTable dthead = context.getDocument().get("LRP_WMTx_H1");
		DataTable dtproductdtl = context.getDocument().get("LRP_WMTx_L2");
		dthead.first();
		// getOriginalObject gives Status as it was before this save's edits, so comparing it with
		// the current Status detects the transition.
		int originalstatus = TypeConvertor.toInteger(dthead.getOriginalObject("Status"));
		int status = dthead.getInt("Status");
		String noticeno = dthead.getString("NoticeNo");

		DataTable dtnotice = context.getDBManager().execPrepareQuery("select OID from LRP_KittingNotice_H where no=?",
				new Object[] { noticeno });
		if (dtnotice == null || dtnotice.isEmpty()) {
			throw new CustomUserException(1, "没有单号为:" + noticeno + "的加工通知单，请确认");
		}
		dtnotice.first();
		Long noticeoid = dtnotice.getLong("OID");
		DefaultContext noticecontext = new DefaultContext(context);
		LoadData lData = new LoadData("LRP_KittingNotice", noticeoid);
		Document noticedoc = lData.load(noticecontext, null);
		DataTable dtnoticehead = noticedoc.get("LRP_KittingNotice_H");
		DataTable dtnoticeproductdtl = noticedoc.get("LRP_KittingNoticeProduct_L");

		if (status == 900 && originalstatus == 100) {
			dtproductdtl.beforeFirst();
			while (dtproductdtl.next()) {
				Long matoid = dtproductdtl.getLong("MaterialId");
				// The filter narrows the notice's product lines to this material. A transaction
				// line with no matching notice line is skipped without error.
				dtnoticeproductdtl.setFilter("MaterialId==" + matoid);
				dtnoticeproductdtl.filter();
				if (dtnoticeproductdtl.first()) {
					// compareTo < 1 lets the new total equal the notice BasicQty. For example,
					// PutawayQty 8 plus 2 against BasicQty 10 is accepted, while 8 plus 3 throws.
					if (dtnoticeproductdtl.getNumeric("PutawayQty").add(dtproductdtl.getNumeric("BasicQty"))
							.compareTo(dtnoticeproductdtl.getNumeric("BasicQty")) < 1) {
						dtnoticeproductdtl.setNumeric("PutawayQty",
								dtnoticeproductdtl.getNumeric("PutawayQty").add(dtproductdtl.getNumeric("BasicQty")));
					} else {
						throw new CustomUserException(1, "已完成量大于通知加工量，请确认");
					}
				}
			}
		}
		if (status == 100 && originalstatus == 900) {
			dtproductdtl.beforeFirst();
			while (dtproductdtl.next()) {
				Long matoid = dtproductdtl.getLong("MaterialId");
				dtnoticeproductdtl.setFilter("MaterialId==" + matoid);
				dtnoticeproductdtl.filter();
				if (dtnoticeproductdtl.first()) {
					// Reversal requires PutawayQty to be at least the line's BasicQty, so it never
					// goes negative: 5 minus 5 is allowed, 4 minus 5 throws.
					if (dtnoticeproductdtl.getNumeric("PutawayQty").compareTo(dtproductdtl.getNumeric("BasicQty")) > -1) {
						dtnoticeproductdtl.setNumeric("PutawayQty",
								dtnoticeproductdtl.getNumeric("PutawayQty").subtract(dtproductdtl.getNumeric("BasicQty")));
					} else {
						throw new CustomUserException(1, "已上架量小于撤销完成量,无法撤销，请确认");
					}
				}
			}
		}
		boolean isallfinished = true;
		// The filter must be cleared first; otherwise the completeness scan would only see the
		// last filtered material.
		dtnoticeproductdtl.setFilter("");
		dtnoticeproductdtl.filter();
		dtnoticeproductdtl.beforeFirst();
		while (dtnoticeproductdtl.next()) {
			if (dtnoticeproductdtl.getNumeric("BasicQty")
					.compareTo(dtnoticeproductdtl.getNumeric("PutawayQty")) != 0) {
				isallfinished = false;
				break;
			}
		}
		if (isallfinished) {
			dtnoticehead.first();
			dtnoticehead.setInt("Status", 900);
		} else {
			dtnoticehead.first();
			dtnoticehead.setInt("Status", 500);
		}
		// Any earlier throw skips this save, so PutawayQty changes already made in the loop are
		// not written.
		SaveData saveData = new SaveData("LRP_KittingNotice", null, noticedoc);
		saveData.save(noticecontext);

		return null;
	}

}
