/*
 * Computes how many days a bill's expiry date must move forward to reach a working day.
 * getDiffDayForWorkcalendar steps one day at a time, checking the company's enabled work
 * calendars, or every enabled calendar when the company has none. The other two public methods
 * only choose which expiry date and company to pass in: one draft's own values, or the latest
 * expiry among the selected drafts.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 贴现调整天数：票据到期日遇法定节假日或休息日时，计息天数顺延至下一工作日，顺延的天数即调整天数
 */
public class TradeBillWorkcalendarHelper {

    /** 最多顺延的天数（一个长假加周末也不会超过） */
    private static final int MAX_DAYS = 31;

    /**
     * 到期日顺延到下一工作日的天数（到期日本身为工作日时为0）
     *
     * @param expireDate 票据到期日
     * @param company    资金组织，取其工作日历；没有组织的日历时取启用的全部工作日历
     */
    public static Integer getDiffDayForWorkcalendar(Date expireDate, DynamicObject company) {
        if (expireDate == null) {
            return 0;
        }
        // Enabled calendars are queried on every call.
        Long[] calendarIds = calendarIds(company);
        Date day = DateUtils.getDataFormat(expireDate, true);
        int days = 0;
        // For example, a Saturday expiry with Sunday off and Monday working gives 2; an expiry
        // that is already a working day gives 0.
        while (days < MAX_DAYS && !WorkCalendarHelper.isWorkDay(calendarIds, day)) {
            day = DateUtils.getNextDay(day, 1);
            days++;
        }
        return days;
    }

    /**
     * 贴现分录一张票据的调整天数：按票据自己的到期日及所属组织计算
     *
     * @param draftBill 票据（draftbillexpiredate、company）
     */
    public static int buildDraftBillDyForDisDays(DynamicObject draftBill) {
        return getDiffDayForWorkcalendar(draftBill.getDate("draftbillexpiredate"), draftBill.getDynamicObject("company"));
    }

    /**
     * 不编辑贴现分录时表头的调整天数：取所选票据中最晚的到期日计算
     *
     * @param model      业务处理单的数据模型（company、entrys.draftbill）
     * @param returnData 选票列表返回的行（ListSelectedRowCollection）；为空时取单据分录中的票据
     */
    public static Integer getDiscountDayScountentryOff(IDataModel model, Object returnData) {
        List<Object> draftIds = new ArrayList<>();
        // Rows returned from the selection list take priority; any other object, null included,
        // falls back to the model's entries.
        if (returnData instanceof ListSelectedRowCollection) {
            for (ListSelectedRow row : (ListSelectedRowCollection) returnData) {
                draftIds.add(row.getPrimaryKeyValue());
            }
        } else {
            DynamicObjectCollection entrys = model.getDataEntity(true).getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                DynamicObject draft = entry.getDynamicObject("draftbill");
                if (draft != null) {
                    draftIds.add(draft.getPkValue());
                }
            }
        }
        if (draftIds.isEmpty()) {
            return 0;
        }
        Date maxDate = null;
        // Only the latest expiry is used, and drafts without one are ignored. If none has a date,
        // maxDate stays null and the result is 0.
        for (DynamicObject draft : QueryServiceHelper.query("cdm_draftbillf7", "id,draftbillexpiredate",
                new QFilter[]{new QFilter("id", "in", draftIds)})) {
            Date expireDate = draft.getDate("draftbillexpiredate");
            if (expireDate != null && (maxDate == null || expireDate.after(maxDate))) {
                maxDate = expireDate;
            }
        }
        return getDiffDayForWorkcalendar(maxDate, model.getDataEntity(true).getDynamicObject("company"));
    }

    /** 组织的工作日历，没有时为启用的全部工作日历 */
    private static Long[] calendarIds(DynamicObject company) {
        List<Long> all = new ArrayList<>();
        List<Long> own = new ArrayList<>();
        for (DynamicObject calendar : QueryServiceHelper.query("tbd_workcalendar", "id,org",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)})) {
            all.add(calendar.getLong("id"));
            // Compares the calendar's org id with the company id. Own calendars win; otherwise all
            // enabled ones are used, and if none is enabled the array is empty.
            if (company != null && calendar.getLong("org") == company.getLong("id")) {
                own.add(calendar.getLong("id"));
            }
        }
        List<Long> ids = own.isEmpty() ? all : own;
        return ids.toArray(new Long[0]);
    }
}
