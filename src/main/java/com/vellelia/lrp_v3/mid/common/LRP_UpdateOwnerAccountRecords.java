/*
 * Recalculates the before and after amounts on owner account record rows from the stored owner
 * balance, then saves and commits. Values read first from the table decide whether anything is
 * done at all: if either BeforeMoney or the afterMoney column is positive, it returns 0 and writes
 * nothing. Otherwise it reads the balance for each live row with Status 200, writes it as
 * AfterMoney, derives BeforeMoney from the transaction type and amount, and saves the whole
 * document. It commits once at the end and returns 1.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.document.SaveData;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.parser.IExecutor;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.math.BigDecimal;
import java.sql.SQLException;

public class LRP_UpdateOwnerAccountRecords extends BaseMidFunctionImpl {
    @Override
    public Object evalImpl(String funcName, DefaultContext context, Object[] paras, IExecutor executor) throws Throwable {
        // 更新业主账户流水
        Document doc = context.getDocument();
        DataTable dt = doc.get("LRP_OwnerAccountRecords");

        Long ownerId = TypeConvertor.toLong(dt.getObject("OwnerId"));
        int txType = TypeConvertor.toInteger(dt.getObject("TxType"));
        BigDecimal txMoney = TypeConvertor.toBigDecimal(dt.getObject("TxMoney"));
        BigDecimal beforeMoney = TypeConvertor.toBigDecimal(dt.getObject("BeforeMoney"));
        BigDecimal afterMoney = TypeConvertor.toBigDecimal(dt.getObject("afterMoney"));

        // compareTo(...)==1 means greater than zero; a zero or negative value on both lets
        // processing go ahead.
        if (afterMoney.compareTo(BigDecimal.ZERO)==1 || beforeMoney.compareTo(BigDecimal.ZERO)==1) {
            return 0;
        }

        // Resets the cursor so the loop visits every row from the first.
        dt.beforeFirst();
        while (dt.next()) {
            // 已删除或状态不是200的行不需要处理
            if (dt.getState() == 3 || dt.getInt("Status") != 200) {
                continue;
            }

            ownerId = TypeConvertor.toLong(dt.getObject("OwnerId"));
            txType = TypeConvertor.toInteger(dt.getObject("TxType"));
            txMoney = TypeConvertor.toBigDecimal(dt.getObject("TxMoney"));

            String sql = "select Balance from LRP_OwnerAccountBalance where OwnerId = '" + ownerId + "'";

            DataTable balance = null;

            try {
                balance = context.getDBManager().execPrepareQuery(sql);
            } catch (SQLException e) {
                throw e;
            }

            // Takes the first returned balance row as the owner's current balance.
            afterMoney = TypeConvertor.toBigDecimal(balance.getObject(0, "Balance"));

            // For a balance of 500 and TxMoney of 100, type 0 gives BeforeMoney 400 and type 1
            // gives 600; any other type keeps the previous beforeMoney.
            if (txType == 0) {
                beforeMoney = afterMoney.subtract(txMoney);
            }
            if (txType == 1) {
                beforeMoney = afterMoney.add(txMoney);
            }

            dt.setNumeric("AfterMoney", afterMoney);
            dt.setNumeric("BeforeMoney", beforeMoney);

            // Saves the whole document again for each qualifying row, so earlier rows are written
            // again as well.
            SaveData save = new SaveData("LRP_OwnerAccountRecords", null, doc);
            save.save(context);

        }
        // A single commit after the loop covers every save made above.
        context.getDBManager().commit();

        return 1;
    }

}
