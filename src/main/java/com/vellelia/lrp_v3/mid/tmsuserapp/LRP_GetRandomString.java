/*
 * Returns a six-character invite code made of lowercase letters and digits that no USER_Operator
 * row holds at the moment of the check. doCmd hands off to genCode, which draws a candidate with
 * randomCode and asks checkHasCode whether the database already has it, drawing again until a free
 * one turns up.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IUnsafeExtService;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Random;

/**
 * 生成随机的6位小写字母和数字的邀请码
 */
public class LRP_GetRandomString implements IUnsafeExtService {

    @Override
    public Object doCmd(DefaultContext context, ArrayList<Object> params) throws Throwable {
        String code = genCode(context);
        return code;
    }

    /**
     * Recurses once per code already taken, so the call depth grows with each collision.
     */
    private String genCode(DefaultContext context) throws Throwable {
        String code = randomCode();
        // 如果数据库中以存在此邀请码
        if (checkHasCode(context, code)) {
            // 递归重新生成邀请码
            return genCode(context);
        }
        return code;
    }

    /**
     * 随机的6位小写字母和数字
     */
    public static String randomCode() {
        // 36 symbols give 36 choices per position, so there are 36^6 = 2,176,782,336 possible
        // codes.
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 6; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    private boolean checkHasCode(DefaultContext context, String code) throws Throwable {
        String sqlStr = "select * from USER_Operator where InviteCode = ?";
        DataTable sqlDT = context.getDBManager().execPrepareQuery(sqlStr, new Object[] { code });
        // Any number of matching rows, even one, counts the code as taken.
        if (sqlDT.size() != 0) {
            return true;
        }
        return false;
    }
}
