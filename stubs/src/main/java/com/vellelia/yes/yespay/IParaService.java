/* Stand-in for the host payment module's parameter lookup interface. Not the host's code. */
package com.vellelia.yes.yespay;

public interface IParaService {
	String getPara(String key);
}
