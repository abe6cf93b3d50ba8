/*
 * Declares a function implementation cluster whose implementation table is an empty array with no
 * entries.
 */
package com.vellelia.lrp_v3.ui.common;

import com.vellelia.yigo.parser.BaseFunImplCluster;

public class UIFunction  extends BaseFunImplCluster {

	@Override
	public Object[][] getImplTable() {
		return new Object[][]{
		};

	}
	
}
