/*
 * Validates the serial numbers entered on a kitting transaction's two line groups, but only when
 * the save keeps status 100. The before-status comes from the stored header, or counts as 100 when
 * there is no stored row. evalImpl calls checkSerialIsExist on the first line group and its
 * serials with bIsIn false, then on the second with bIsIn true. Each call rejects case-insensitive
 * duplicates and requires serial-controlled lines to have serial quantities matching BasicQty. It
 * then looks the serials up in LRP_SerialQuant rows with positive Qty: with bIsIn true none may be
 * found, with bIsIn false each must be found under its line's material. Failures are thrown as
 * CustomUserException with a localized message.
 */
package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LRP_KittingSerialPreSave extends BaseMidFunctionImpl {
	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] Params, IExecutor executor)
			throws Throwable {
		DataTable headdt = context.getDocument().get("LRP_WMTx_H1");
		DataTable detaildt1 = context.getDocument().get("LRP_WMTx_L1");
		DataTable detaildt2 = context.getDocument().get("LRP_WMTx_L2");
		DataTable serialdt1 = context.getDocument().get("LRP_WMTxSerial_L1");
		DataTable serialdt2 = context.getDocument().get("LRP_WMTxSerial_L2");
		String sql;

		// 单据保存前后的状态
		int beforeStatus = 0;
		int afterStatus = 0;
		Long oid = TypeConvertor.toLong(headdt.getObject(0, "OID"));
		afterStatus = headdt.getInt(0, "Status");
		// A header with no stored row yields an empty result, which is treated as status 100.
		sql = "select Status from LRP_WMTx_H where OID = " + oid;

		DataTable dtStatus = context.getDBManager().execPrepareQuery(sql, new Object[0]);
		if (dtStatus.size() > 0) {
			beforeStatus = TypeConvertor.toInteger(dtStatus.getObject("Status")).intValue();
		} else {
			beforeStatus = 100;
		}

		// Any other status pair skips all serial checks and still returns true.
		if (beforeStatus == 100 && afterStatus == 100) {
			// 检查输入的序列号是否有重复的
			checkSerialIsExist(context, detaildt1, serialdt1, false);
			checkSerialIsExist(context, detaildt2, serialdt2, true);
		}
		return true;
	}

	/**
	 * Serial rows belong to a detail line when their POID equals that line's OID. Serials matching
	 * no detail line take no part in the duplicate check or the stock lookup.
	 */
	public void checkSerialIsExist(DefaultContext context, DataTable detaildt, DataTable serialdt, boolean bIsIn) throws Throwable {
		ArrayList<String> arSerials = new ArrayList<String>();
		ArrayList<List<Object>> allSerials = new ArrayList<List<Object>>();
		String errorSerials = "";
		List<Object> serials = new ArrayList<Object>();
		int count = 0;
		boolean b;
		String sql;

		String serial = "";
		// 检查输入的序列号有没有重复的
		// 按照200个序列号分组,便于后面查询
		for (int i = 0; i < detaildt.size(); i++) {
			for (int j = 0; j < serialdt.size(); j++) {
				if (TypeConvertor.toLong(serialdt.getObject(j, "POID")).equals(TypeConvertor.toLong(detaildt.getObject(i, "OID")))) {
					serial = serialdt.getString(j, "SerialNo");
					// Each serial is compared with all earlier ones, ignoring case. A serial
					// entered three times is therefore listed twice in the error.
					for (String eSerial : arSerials) {
						if (eSerial.equalsIgnoreCase(serial)) {
							errorSerials += serial + ",";
							break;
						}
					}

					arSerials.add(serial);

					serials.add(String.valueOf(serial));
					count++;
					// Batches hold at most 200 serials, so each later IN query has at most 200
					// placeholders. For example, 450 serials give batches of 200, 200 and 50; the
					// last partial batch is added after the loop.
					if (count == 200) {
						allSerials.add(serials);
						serials = new ArrayList<Object>();
						count = 0;
					}
				}
			}
		}
		if (serials.size() > 0) {
			allSerials.add(serials);
		}

		if (errorSerials.length() > 0) {
			errorSerials = errorSerials.substring(0, errorSerials.length() - 1);
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0023", "保存失败，输入的以下序列号存在重复：");
			throw new CustomUserException(1, errormsg + errorSerials);
		}

		// 需要检查每个物料对应有多少个序列号输入，如果比此物料在此单据中的单据数要少，则需要提示用户，此物料有没有输入序列号的。

		DataTable dtMaterials = null;
		String mIDs = "";

		// 从明细中获取相应的物料
		for (int i1 = 0; i1 < detaildt.size(); i1++) {
			mIDs += TypeConvertor.toLong(detaildt.getObject(i1, "MaterialId")) + ",";
		}
		if (mIDs.length() > 0) {
			mIDs = mIDs.substring(0, mIDs.length() - 1);

			sql = "select OID,SerialControlMethod from LRP_Material where OID in (" + mIDs + ")";

			dtMaterials = context.getDBManager().execPrepareQuery(sql, new Object[0]);
		}
		String errormsg1;
		String errormsg2;
		String errorDetail2 = "";
		List<Long> serialControlMtlIDs = new ArrayList<Long>();
		Map<String, Long> allSerialsMap = new HashMap<String, Long>();
		for (int index = 0; index < detaildt.size(); index++) {
			b = false;
			int serialControlMethod = 0;
			Double serialCount = 0.0;

			if (dtMaterials != null) {
				for (int i2 = 0; i2 < dtMaterials.size(); i2++) {
					if (TypeConvertor.toLong(dtMaterials.getObject(i2, "OID")).equals(TypeConvertor.toLong(detaildt.getObject(index, "MaterialId")))) {
						serialControlMethod = dtMaterials.getInt(i2, "SerialControlMethod");

						Long MaterialId = TypeConvertor.toLong(detaildt.getObject(index, "MaterialId"));
						// Only SerialControlMethod values 1 and 2 make a line subject to the count
						// check. Any other value, or a material the query did not return, leaves b
						// false.
						if (serialControlMethod == 2 || serialControlMethod == 1) {
							b = true;
							serialControlMtlIDs.add(MaterialId);
						}
						break;
					}
				}

				// serialControlMtlIDs grows by one for each controlled line seen so far, so this
				// throws once that count exceeds the total number of serial rows.
				if ((serialControlMethod == 2 || serialControlMethod == 1) && serialdt.size() < serialControlMtlIDs.size()) {
					// 物料受序列号管控，但没有输入序列号
					String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0024", "受序列号管控的物料,序列号明细不能为空,请检查！");
					throw new CustomUserException(1, errormsg);
				}

				for (int j = 0; j < serialdt.size(); j++) {
					if (TypeConvertor.toLong(serialdt.getObject(j, "POID")).equals(TypeConvertor.toLong(detaildt.getObject(index, "OID")))) {
						// 输入的数量
						serialCount += serialdt.getNumeric(j, "Qty").abs().doubleValue();
						for (String serialList : arSerials) {
							if (serialList.equalsIgnoreCase(serialdt.getString(j, "SerialNo"))) {
								// Maps each serial of this line to the line's material; the
								// outgoing stock check relies on this map.
								allSerialsMap.put(serialList, TypeConvertor.toLong(detaildt.getObject(index, "MaterialId")));
							}
						}
					}
				}
			}

			// 要求：受序列号管控的物料必须输入序列号，并且输入的序列号数量与基本单位量一致

			if (b == true && serialCount != detaildt.getNumeric(index, "BasicQty").doubleValue()) {
				// 物料受序列号管控且序列号数量不一致
				errorDetail2 += (index + 1) + ",";
			}
		}
		if (errorDetail2.length() > 0) {
			errorDetail2 = errorDetail2.substring(0, errorDetail2.length() - 1);
			errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0025", "保存失败，第");
			errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0026", "条明细中物料基本单位量与输入的序列号数量不一致");
			throw new CustomUserException(1, errormsg1 + errorDetail2 + errormsg2);
		}

		// 检查序列号是否在序列号表中
		if (allSerials.size() > 0) {
			DataTable dtSerials = null;
			for (List<Object> eSerial : allSerials) {
				StringBuilder holders = new StringBuilder();
				for (int k = 0; k < eSerial.size(); k++) {
					if (k > 0) {
						holders.append(",");
					}
					holders.append("?");
				}
				// Each batch is bound as parameters. Rows from later batches are appended onto the
				// first batch's table, copying only SerialNo and MaterialId.
				sql = "select SerialNo, MaterialId from LRP_SerialQuant where SerialNo in (" + holders + ")" +
						" and Qty > 0";
				DataTable dtCache = context.getDBManager().execPrepareQuery(sql, eSerial.toArray());
				if (dtSerials == null) {
					dtSerials = dtCache;
				} else {
					for (int i = 0; i < dtCache.size(); i++) {
						int index = dtSerials.append();
						dtSerials.setString(index, "SerialNo", dtCache.getString(i, "SerialNo"));
						dtSerials.setLong(index, "MaterialId", TypeConvertor.toLong(dtCache.getObject(i, "MaterialId")));
					}
				}
			}

			// 若是入库的单据，直接提示不可以输入已经存在库存的序列号
			if (bIsIn) {
				// With bIsIn true, any entered serial already held with positive Qty fails the
				// save, and every such serial is listed.
				if (dtSerials.size() > 0) {
					errorSerials = "";
					for (int i = 0; i < dtSerials.size(); i++) {
						errorSerials += dtSerials.getString(i, "SerialNo") + ",";
					}
					errorSerials = errorSerials.substring(0, errorSerials.length() - 1);
					String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0027", "保存失败，输入的以下序列号已经存在于库存序列号表中：");
					throw new CustomUserException(1, errormsg + errorSerials);
				}
			} else {
				// With bIsIn false, each mapped serial must appear in stock under exactly its
				// line's material. SerialNo is compared case-sensitively here, unlike in the
				// duplicate check.
				errorSerials = "";
				for (String eSerial : allSerialsMap.keySet()) {
					b = false;
					for (int i = 0; i < dtSerials.size(); i++) {
						if (dtSerials.getString(i, "SerialNo").equals(eSerial) &&
								TypeConvertor.toLong(dtSerials.getObject(i, "MaterialId")).equals(allSerialsMap.get(eSerial))) {
							b = true;
							break;
						}
					}

					if (b == false) {
						errorSerials += eSerial + ",";
					}
				}

				if (errorSerials != "") {
					errorSerials = errorSerials.substring(0, errorSerials.length() - 1);
					errormsg1 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0028", "对应物料序列号'");
					errormsg2 = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0029", "'在库存中不存在。");
					throw new CustomUserException(1, errormsg1 + errorSerials + errormsg2);
				}
			}
		}
	}
}
