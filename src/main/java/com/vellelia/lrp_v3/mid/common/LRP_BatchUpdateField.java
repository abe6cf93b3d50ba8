/*
 * Loads one document, writes values into one of its tables, and saves it. The params are: data
 * object key, OID, table key, then parallel semicolon-separated field keys and values. The i-th
 * value goes into the i-th field through the setters that take no row index, converted according
 * to that column's data type code. An empty or mismatched list throws a CustomUserException with a
 * localized message and saves nothing.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yes.common.util.DateUtil;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;

public class LRP_BatchUpdateField implements IExtService {

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> Params) throws Throwable {

		String dataObjectKey = TypeConvertor.toString(Params.get(0));
		Long oid = TypeConvertor.toLong(Params.get(1));
		String tablekey = TypeConvertor.toString(Params.get(2));
		String fieldkey = TypeConvertor.toString(Params.get(3));
		String value = TypeConvertor.toString(Params.get(4));

		IMetaFactory metaDataObject = context.getVE().getMetaFactory();
		MetaDataObject dataObject = metaDataObject.getDataObject(dataObjectKey);

		// 加载单据
		LoadData load = new LoadData(dataObjectKey, oid.longValue());

		Document doc = load.load(context, null);

		DataTable dt = doc.get(tablekey);

		// 分割字段

		String[] fieldkeys = StringUtil.split(fieldkey, ";");
		String[] values = StringUtil.split(value, ";");
		String temp = null;

		// Example: fields "A;B" with values "x" fail this check and nothing is written. Fields
		// "A;B" with values "x;y" write A=x and B=y, then save once.
		if (fieldkeys.length > 0 && fieldkeys.length == values.length) {

			for (int i = 0; i < fieldkeys.length; i++) {

				String field = fieldkeys[i];
				Object val = values[i];
				// The column's data type code, looked up by field key in the loaded table, selects
				// the conversion used below.
				int columnType = dt.getMetaData().getColumnInfo(field).getDataType();
				// 按列的数据类型写入字段值
				switch (columnType) {
					case 1001:
						// Code 1001: numeric text is written with setInt, and anything else falls
						// back to setString.
						if (StringUtil.isNumeric(val)) {
							dt.setInt(field, TypeConvertor.toInteger(val));
							break;
						}
						dt.setString(field, TypeConvertor.toString(val));
						break;
					case 1002:
						// A null value makes the method return the text '' at once, without
						// saving.
						if (val == null)
							return "''";
						dt.setString(field, TypeConvertor.toString(val));
						break;
					// Codes 1003 and 1004 work the same way. Text "null" in any case becomes an
					// empty string; other values are parsed and reformatted, to yyyy-MM-dd (10
					// chars) for 1003 or yyyy-MM-dd HH:mm:ss (19 chars) for 1004. The result is
					// cut to that length and parsed back for setDateTime.
					case 1003:

						if (val != null
								&& !"null".equalsIgnoreCase(val + "")) {
							if (val instanceof Date)
								temp = DateUtil.getDateFormatText((Date) val, "yyyy-MM-dd");
							else
								temp = DateUtil.getDateFormatText(TypeConvertor.toDate(val), "yyyy-MM-dd");
						}

						else {
							temp = "";
						}

						if (temp.length() > 10) {
							temp = temp.substring(0, 10);
						}
						dt.setDateTime(field, TypeConvertor.toDate(temp));
						break;
					case 1004:
						if (val != null
								&& !"null".equalsIgnoreCase(val + "")) {
							if (val instanceof Date)
								temp = DateUtil.getDateFormatText((Date) val, "yyyy-MM-dd HH:mm:ss");
							else
								temp = DateUtil.getDateFormatText(TypeConvertor.toDate(val), "yyyy-MM-dd HH:mm:ss");
						} else {
							temp = "";
						}

						if (temp.length() > 19) {
							temp = temp.substring(0, 19);
						}
						dt.setDateTime(field, TypeConvertor.toDate(temp));
						break;
					case 1005:
					case 1006:
					case 1007:
						// Codes 1005–1007 round half-up to the column scale taken from the data
						// object metadata. For example, "2.345" with scale 2 becomes 2.35.
						int columnScale = dataObject.findColumn(tablekey, field).getScale();
						val = new BigDecimal(val.toString()).setScale(columnScale,
								RoundingMode.HALF_UP);
						dt.setNumeric(field, TypeConvertor.toBigDecimal(val));

						break;
					case 1010:
						dt.setLong(field, TypeConvertor.toLong(val));
						break;

					default:
						dt.setString(field, val.toString());
						break;
				}
			}
			// All fields are set before one single save, so nothing is persisted unless every
			// conversion above succeeded.
			SaveData save = new SaveData(dataObjectKey, null, doc);
			save.save(context);
			return true;
		} else {
			String errormsg = MultilingualUtil.getLocaleString(context, "ErrorMessage", "Error0049", "参数不正确，请检查");
			CustomUserException userexception = new CustomUserException(CustomUserException.BASE_ERROR, errormsg);
			throw userexception;
		}

	}

}
