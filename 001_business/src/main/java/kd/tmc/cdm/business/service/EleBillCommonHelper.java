/*
 * Shared checks for electronic draft bills: whether an endorsement chain is continuous, whether
 * now falls on a work day within configured working hours, and whether a named party is an
 * internal unit. isCorrectTimeToEB first looks for an enabled tbd_workcalendar for the current
 * year; if one exists the day must be a work day, then isWorkTime compares the time of day in
 * seconds with the cdm app's start and end parameters. On rejection every NoteResult in the
 * caller's list is set to ERROR with a message. second2Time, time2Second and setDateToHHMMSS
 * convert times for that comparison.
 */
package kd.tmc.cdm.business.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

public class EleBillCommonHelper {
	private static final Log logger = LogFactory.getLog(EleBillCommonHelper.class);
	/**
	 * Resolved once when the class loads; isInternalUnit looks the app id up again instead of
	 * using it.
	 */
	public static final String appId = AppMetadataCache.getAppInfo("cdm").getId();

	/**
	 * 判断背书是否连续
	 */
	public static boolean isBackInfoSeries(DynamicObjectCollection sideInfos) {
		// Rows with business code 02 or 17 are skipped and do not update the chain. For every
		// other row at index above 0, its endorsee must equal the endorser of the last row
		// counted, e.g. row 0 with endorser B, then row 1 with endorsee B passes; any mismatch
		// returns false at once. A first counted row past index 0 is compared with the empty start
		// value.
		String preEndorser = "";
		for (int i = 0; i < sideInfos.size(); i++) {
			if (!"02".equals(sideInfos.get(i).getString("businesscode"))
					&& !"17".equals(sideInfos.get(i).getString("businesscode"))) {
				String endorse = sideInfos.get(i).getString("endorsee");
				if (i > 0 && !endorse.equals(preEndorser)) {
					return Boolean.FALSE;
				}
				preEndorser = sideInfos.get(i).getString("endorser");
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * 判断当前是否为工作日历中的工作日且处于电子汇票工作时间内
	 */
	public static boolean isCorrectTimeToEB(List<NoteResult> result, Long companyId) {
		// Only NumberFormatException, which Integer.parseInt in isWorkTime throws for a
		// non-numeric parameter, is caught, logged and rethrown; other exceptions pass through
		// unlogged.
		try {
			//当前日期
			Date rightNowDate = new Date();
			int year = DateUtils.getYear(rightNowDate);
			//工作日日历是否存在
			boolean isExist = existCalendar(year);
			if (isExist) {
				//工作日历有效期内
				ORM orm = ORM.create();
				QFilter[] qf = new QFilter[]{new QFilter("entitys.year", QCP.equals, year), new QFilter("enable", QCP.equals, Boolean.TRUE)};
				String selectFields = "id,number,name,entitys.id,entitys.year,entitys.workdate,entitys.datetype";
				String orderBys = "id desc";
				DynamicObjectCollection workCalendar = orm.query("tbd_workcalendar", selectFields, qf, orderBys);
				// The query returns one row per calendar entry, so the same calendar id repeats;
				// collecting into a set keeps each id once.
				Set<Long> wcIds = workCalendar.stream().distinct().map(o -> o.getLong("id")).collect(Collectors.toSet());
				//获取日期对应的工作日信息
				if(WorkCalendarHelper.isWorkDay(wcIds.toArray(new Long[0]), DateUtils.getDataFormat(rightNowDate, true))){
					return isWorkTime(companyId, rightNowDate, result);
				}else{
					// Every result in the caller's list gets the same error, since the whole batch
					// is refused on a non-work day.
					for (NoteResult noteResult : result) {
						noteResult.setStatusCode(EBResultStatusCode.ERROR);
						noteResult.setErrMsg(ResManager.loadKDString("请在工作时间操作。", "EleBillCommonHelper_1", "tmc-cdm-business"));
					}
				}
				//非工作日
				return Boolean.FALSE;
			} else {
				// Without an enabled calendar for this year, any day is accepted and only the
				// working hours are checked.
				return isWorkTime(companyId, rightNowDate, result);
			}
		} catch (NumberFormatException e) {
			logger.error("EleBillCommonHelper.isCorrectTimeToEB Exception :", e);
			throw e;
		}
	}

	/**
	 * Both parameters are read as seconds after midnight. If either is negative the check is off
	 * and true is returned; otherwise the bounds are inclusive. Example: start 32400 and end 61200
	 * show as 09:00:00 ~ 17:00:00, and 12:30:00 is 45000 seconds, which lies between them, so true
	 * is returned.
	 */
	private static boolean isWorkTime(Long companyId, Date rightNowDate, List<NoteResult> result) {
		//计算工作时间
		Object eleBillWorkTimeS = SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "elebillworktime_start");// elebillworktime电子汇票工作时间
		Object eleBillWorkTimeE = SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "elebillworktime_end");// elebillworktime电子汇票工作时间
		int eleBillWorkTimeIntS = Integer.parseInt(eleBillWorkTimeS.toString());
		int eleBillWorkTimeIntE = Integer.parseInt(eleBillWorkTimeE.toString());

		//计时开始
		long startTime = System.currentTimeMillis();
		if (eleBillWorkTimeIntS > -1 && eleBillWorkTimeIntE > -1) {
			//转换工作时间和当前时间
			String eleBillWorkTimeSS = second2Time(Integer.parseInt(eleBillWorkTimeS.toString()));
			String eleBillWorkTimeSE = second2Time(Integer.parseInt(eleBillWorkTimeE.toString()));
			String rightNowTime = setDateToHHMMSS(rightNowDate);
			int rightNowTimeToSeconds = time2Second(rightNowTime);
			//当前时间是否在工作时间内
			if (!(eleBillWorkTimeIntS > rightNowTimeToSeconds || rightNowTimeToSeconds > eleBillWorkTimeIntE)) {
				long endTime = System.currentTimeMillis();
				costTime(startTime, endTime);
				return Boolean.TRUE;
			} else {
				// Results are flagged in place; the boolean returned tells the caller whether to
				// go on.
				for (NoteResult noteResult : result) {
					noteResult.setStatusCode(EBResultStatusCode.ERROR);
					noteResult.setErrMsg(String.format(ResManager.loadKDString("请在工作时间 %1$s ~ %2$s 操作。", "EleBillCommonHelper_0", "tmc-cdm-business"),
							eleBillWorkTimeSS, eleBillWorkTimeSE));
				}
				long endTime = System.currentTimeMillis();
				costTime(startTime, endTime);
				return Boolean.FALSE;
			}
		} else {
			long endTime = System.currentTimeMillis();
			costTime(startTime, endTime);
			return Boolean.TRUE;
		}
	}

	public static boolean existCalendar(int year) {
		QFilter[] qf = new QFilter[]{new QFilter("entitys.year", QCP.equals, year), new QFilter("enable", QCP.equals, Boolean.TRUE)};
		return QueryServiceHelper.exists("tbd_workcalendar", qf);
	}


	/**
	 * 将秒数换成时分秒
	 */
	public static String second2Time(Integer seconds) {
		// Hours are not wrapped at 24, so 90000 gives 25:00:00; 3725 gives 3725/3600 = 1 hour,
		// 125/60 = 2 minutes and 5 seconds, which is 01:02:05.
		if (seconds == null || seconds < 0) {
			return "00:00:00";
		}
		int hour = seconds / 3600;
		int minute = (seconds % 3600) / 60;
		int second = (seconds % 3600) % 60;
		String timeFormat = (hour < 10 ? "0" + hour : hour) + ":";
		timeFormat += ((minute < 10 ? "0" + minute : minute) + ":");
		timeFormat += (second < 10 ? "0" + second : second);
		return timeFormat;
	}

	/**
	 * 将时分秒转换为int秒数
	 */
	public static int time2Second(String timeFormat) {
		// Expects two colons; for 08:30:15 it returns 8*3600 + 30*60 + 15 = 30615. Input without
		// two colons makes substring or parseInt throw.
		int index1 = timeFormat.indexOf(":");
		int index2 = timeFormat.indexOf(":", index1 + 1);
		int hh = Integer.parseInt(timeFormat.substring(0, index1));
		int mi = Integer.parseInt(timeFormat.substring(index1 + 1, index2));
		int ss = Integer.parseInt(timeFormat.substring(index2 + 1));
		return hh * 60 * 60 + mi * 60 + ss;
	}

	/**
	 * 将日期转换成 HH:mm:ss 格式的字符串
	 */
	public static String setDateToHHMMSS(java.util.Date newDate) {
		// A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; the
		// first 11 characters, yyyy-MM-dd plus the space, are cut off to leave HH:mm:ss.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String newDateStr = dateFormat.format(newDate);
		return newDateStr.substring(11);
	}

	private static void costTime(long startTime, long endTime) {
		logger.info("EleBillCommonHelper.isCorrectTimeToEB start time ={}", startTime);
		logger.info("EleBillCommonHelper.isCorrectTimeToEB end time ={}", endTime);
		logger.info("EleBillCommonHelper.isCorrectTimeToEB cost time ={}", endTime - startTime);
	}

	
	/**
	 * 判断票据的承兑人、背书单位是否是内部单位
	 * @param value 名称
	 * @param company 公司
	 * @return 是否是内部单位
	 */
	public static boolean isInternalUnit(String value, DynamicObject company){
		// A null company looks the isautosignin parameter up with org id 0. When auto sign-in is
		// off, no lookup is made and false is returned.
		long orgId = company == null ? 0 : company.getLong("id");
		boolean isAutoSignIn = (boolean) SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(),"08",orgId,"isautosignin");
		if(!isAutoSignIn){
			return Boolean.FALSE;
		}
		// The same filter, exact name with status C, is applied to customers, then suppliers, then
		// organisations, stopping at the first internal match.
		QFilter nameQFilter = new QFilter("name", QCP.equals, value);
		nameQFilter.and(new QFilter("status", QCP.equals, "C"));
		// 根据名称在客户、供应商、组织中查找同名单位
		DynamicObject[] customerArr = TmcDataServiceHelper.load("bd_customer", "id,internal_company",new QFilter[]{nameQFilter});
		// Only the first customer with this name is checked; a later same-named customer linked to
		// an internal company is not considered.
		if (customerArr.length > 0) {
			//内部客商
			DynamicObject internalCompany = customerArr[0].getDynamicObject("internal_company");
			if (!ObjectUtils.isEmpty(internalCompany)) {
				return Boolean.TRUE;
			}
		}
		DynamicObject[] supplierArr = TmcDataServiceHelper.load("bd_supplier", "id,internal_company",new QFilter[]{nameQFilter});
		if (supplierArr.length > 0) {
			//内部供应商
			DynamicObject internalCompany = supplierArr[0].getDynamicObject("internal_company");
			if (!ObjectUtils.isEmpty(internalCompany)) {
				return Boolean.TRUE;
			}
		}
		// Any organisation with this exact name counts as internal, with no further field checked.
		DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org", "id",new QFilter[]{nameQFilter});
		if (orgArr.length > 0) {
			//内部组织
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
