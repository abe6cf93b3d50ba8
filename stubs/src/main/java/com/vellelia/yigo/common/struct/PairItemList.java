/* Stand-in for the host middleware's list of pairs offered at login. Not the host's code. */
package com.vellelia.yigo.common.struct;

import java.util.ArrayList;

public class PairItemList extends ArrayList<PairItem> {
	private static final long serialVersionUID = 1L;
}
