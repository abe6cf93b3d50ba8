/* Stand-in for the host middleware's base function cluster. Not the host's code. */
package com.vellelia.yigo.parser;

public abstract class BaseFunImplCluster implements IFunImplCluster {
	public abstract Object[][] getImplTable();
}
