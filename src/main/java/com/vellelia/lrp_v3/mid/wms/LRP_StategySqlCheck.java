/*
 * Checks that a select, a WHERE fragment and an optional ORDER BY fragment are accepted by the
 * database by running them under a where 1=0 guard, so no rows come back. An SQLException becomes
 * a CustomUserException carrying the caller's message. Three parameters mean select, where,
 * message; four mean select, where, sort, message. Other counts throw Error, and an empty select
 * or where skips the check.
 */
package com.vellelia.lrp_v3.mid.wms;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.sql.SQLException;
import java.util.ArrayList;

public class LRP_StategySqlCheck implements IExtService {
	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> Params) throws Throwable {
		if (Params.size() > 4 || Params.size() < 3) {
			throw new Error("SQL验证公式LRP_StategySqlCheck参数长度不正确，请检查。");
		}
		String checkSql = TypeConvertor.toString(Params.get(0));
		String whereSql = TypeConvertor.toString(Params.get(1));
		String errorMassagse = null;

		if (Params.size() == 3 && checkSql.length() > 0 && whereSql.length() > 0) {
			errorMassagse = TypeConvertor.toString(Params.get(2));
			// For example, select * from T with a=1 becomes select * from T where 1=0 and ( a=1 ),
			// which makes the database parse the fragment while matching nothing.
			String sqlCheck = checkSql + " where 1=0 ";
			sqlCheck += " and ( " + whereSql + " ) ";
			try {
				context.getDBManager().execPrepareQuery(sqlCheck);
			} catch (SQLException e) {
				throw new CustomUserException(1, errorMassagse);
			}
		}
		if (Params.size() == 4 && checkSql.length() > 0 && whereSql.length() > 0) {
			String sortSql = TypeConvertor.toString(Params.get(2));
			errorMassagse = TypeConvertor.toString(Params.get(3));

			String sqlCheck = checkSql + " where 1=0 ";
			sqlCheck += " and ( " + whereSql + " ) ";
			if (sortSql.length() > 0) {
				sqlCheck += " order by " + sortSql;
			}
			try {
				context.getDBManager().execPrepareQuery(sqlCheck);
			} catch (SQLException e) {
				throw new CustomUserException(1, errorMassagse);
			}
		}
		return null;
	}

}
