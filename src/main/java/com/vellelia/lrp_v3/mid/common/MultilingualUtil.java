/*
 * Looks up a translated message by group and key in the solution's string table, using the locale
 * of the current environment. It falls back to the given default text when no usable translation
 * exists.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.meta.solution.MetaSolution;
import com.vellelia.yigo.meta.strings.MetaStringTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.env.Env;

public class MultilingualUtil {
	public static String getLocaleString(DefaultContext context, String group, String key, String Default)throws Throwable {
		
        IMetaFactory metaFactory = context.getVE().getMetaFactory();
        MetaSolution solution = metaFactory.getSolution();  
        MetaStringTable strings = solution.getStrings();
        
        Env env = context.getVE().getEnv(); 
        String lang = env.getLocale(); 
        String text =strings.getString(lang,group,key); 
        
        // A null result, an empty string, or the literal text "null" in any letter case counts as
        // missing, and the caller's Default is returned instead.
        if (text == null || text.length()==0 || text.toLowerCase().equals("null")) 
            text = Default; 
       
        return text;
    } 
}
