/*
 * Stand-in for the host middleware's scheduled job base: a Quartz job that runs doJob in a root context
 * of the host with the job's data map as its parameters (commit after it returns, rollback after it
 * throws). Not the host's code.
 */
package com.vellelia.yigo.mid.schedule;

import com.vellelia.yigo.host.Host;
import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class DefaultScheduleJob implements Job {
	public abstract void doJob(DefaultContext context, Map<String, Object> params) throws Throwable;

	@Override
	public void execute(JobExecutionContext jobContext) throws JobExecutionException {
		try {
			Host.get().run(context -> {
				doJob(context, jobContext.getMergedJobDataMap().getWrappedMap());
				return null;
			});
		} catch (Throwable e) {
			throw new JobExecutionException(e);
		}
	}
}
