/* Stand-in for the host middleware's function cluster: rows of {name, implementation}. Not the host's code. */
package com.vellelia.yigo.parser;

public interface IFunImplCluster {
	Object[][] getImplTable();
}
