/*
 * Hands the engine this module's functions as a single cluster, creating a new MidFunction on each
 * getClusters call.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.parser.IFunImplCluster;
import com.vellelia.yigo.parser.IFunctionProvider;

public class MidFunctionProvider implements IFunctionProvider {

	public MidFunctionProvider() {
	}

	public IFunImplCluster[] getClusters() {
		return new IFunImplCluster[] { new MidFunction() };
	}

}
