/* Stand-in for the host middleware's scheduled job base (Quartz job run in a context). Not the host's code. */
package com.vellelia.yigo.mid.schedule;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

public abstract class DefaultScheduleJob {
	public abstract void doJob(DefaultContext context, Map<String, Object> params) throws Throwable;
}
