/* Stand-in for the host middleware's solution description (its string table). Not the host's code. */
package com.vellelia.yigo.meta.solution;

import com.vellelia.yigo.meta.strings.MetaStringTable;

public class MetaSolution {
	private final MetaStringTable strings;

	public MetaSolution(MetaStringTable strings) {
		this.strings = strings;
	}

	public MetaStringTable getStrings() {
		return strings;
	}
}
