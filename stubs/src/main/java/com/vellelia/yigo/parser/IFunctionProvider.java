/* Stand-in for the host middleware's function provider, loaded from the registry. Not the host's code. */
package com.vellelia.yigo.parser;

public interface IFunctionProvider {
	IFunImplCluster[] getClusters();
}
