/*
 * Returns the whole number of days between two dates, first minus second, as a Long. The same
 * calculation serves both as a formula function and as a service command.
 */
package com.vellelia.lrp_v3.mid.common;

import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.parser.BaseMidFunctionImpl;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.parser.IExecutor;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

// 日期差公式：返回第一个日期减去第二个日期的天数
public class LRP_DateDiff extends BaseMidFunctionImpl implements IExtService  {


	@Override
	public Object evalImpl(String name, DefaultContext context, Object[] paras, IExecutor iExecutor) throws Throwable {
		// 公式调用
		Date fromdate = TypeConvertor.toDate(paras[0]);
		Date enddate = TypeConvertor.toDate(paras[1]);
		return getdatediff(fromdate, enddate);
	}

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paras) throws Throwable {
		// 服务调用
		Date fromdate = TypeConvertor.toDate(paras.get(0));
		Date enddate = TypeConvertor.toDate(paras.get(1));
		return getdatediff(fromdate, enddate);
	}

	private Object getdatediff(Date startdate, Date enddate) {
		TimeZone tz = TimeZone.getDefault();
		// Each instant is shifted by the default time zone's offset so the difference follows
		// local time. The millisecond difference is then divided by 86,400,000, truncating toward
		// zero. For example, 11 Jan 00:30 minus 10 Jan 23:30 gives 0, and an earlier first date
		// gives a negative count.
		long days = ((startdate.getTime() + tz.getOffset(startdate.getTime()))
				- (enddate.getTime() + tz.getOffset(enddate.getTime()))) / (1000 * 60 * 60 * 24);
		return days;
	}

}
