/* Stand-in for the host middleware's provider of the items offered as a session parameter at login. Not the host's code. */
package com.vellelia.yigo.mid.session;

import com.vellelia.yigo.common.struct.PairItemList;
import com.vellelia.yigo.mid.base.DefaultContext;

public interface ISessionParaItemsProvider {
	PairItemList loadItems(DefaultContext context, String username) throws Throwable;
}
