/*
 * Changes the calling user's password after two checks. All three parameters arrive RSA-encrypted
 * and are decrypted with the PrivateKey system parameter. The old password must pass
 * GuestUtil.checkPassword for the current guest user, and the new password must equal its
 * confirmation; otherwise a localized CustomUserException stops the call before changePassword
 * runs. Returns true on success.
 */
package com.vellelia.lrp_v3.mid.tmsuserapp;

import com.vellelia.lrp_v3.mid.common.CustomUserException;
import com.vellelia.lrp_v3.mid.common.MultilingualUtil;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.auth.GuestUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAClientUtil;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;

/**
 * 修改当前用户密码，传入的密码均经过RSA加密
 */
public class LRP_ModifyPassword implements IExtService {

    @Override
    public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
        String orgPassword = TypeConvertor.toString(paras.get(0));
        String newPassword = TypeConvertor.toString(paras.get(1));
        String confirmPassword = TypeConvertor.toString(paras.get(2));
        
        String privateKey = SysPara.getInstance().get( "PrivateKey");
        // The old password is decrypted and checked first, so a wrong old password fails before
        // the other two are decrypted.
        orgPassword = RSAClientUtil.decryptByPrivate(privateKey, orgPassword);
        
        long guestOID = context.getEnv().getGuestUserID();
        GuestUtil util = new GuestUtil();
        if (!util.checkPassword(context, guestOID, orgPassword)) {
        	String errormsg = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0053", "输入的旧密码错误");
			throw new CustomUserException(1,errormsg);
        }
        
        newPassword = RSAClientUtil.decryptByPrivate(privateKey, newPassword);
        confirmPassword = RSAClientUtil.decryptByPrivate(privateKey, confirmPassword);
        // Compared after decryption, and String.equals requires an exact, case-sensitive match.
        if (!newPassword.equals(confirmPassword )) {
        	String errormsg = MultilingualUtil.getLocaleString( context, "ErrorMessage", "Error0100", "两次输入的密码不一致");
			throw new CustomUserException(1,errormsg);
        }
        
        util.changePassword(context, guestOID, newPassword);
        return true;
    }
    
}
