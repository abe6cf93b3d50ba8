/*
 * Supplies one function cluster, a `UIFunction` created anew on each `getClusters` call.
 */
package com.vellelia.lrp_v3.ui.common;

import com.vellelia.yigo.parser.IFunImplCluster;
import com.vellelia.yigo.parser.IFunctionProvider;

public class UIFunctionProvider implements IFunctionProvider {


	@Override
	public IFunImplCluster[] getClusters() {
		return new IFunImplCluster[] { new UIFunction() };
	}

}
