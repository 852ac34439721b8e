// Replacement for the treasury base library's kd.tmc.fbp.common.helper.WorkCalendarHelper: work days from the
// work calendars in the store (tbd_workcalendar, entry entitys with workdate and datetype, "1" a work day);
// a day none of the calendars lists is a work day unless it falls on a weekend.
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.fbp.common.util.DateUtils;

public class WorkCalendarHelper {

    public static boolean isWorkDay(Long[] workCalendarIds, Date date) {
        Date day = DateUtils.getDataFormat(date, true);
        for (Long id : workCalendarIds) {
            DynamicObject calendar = Store.load("tbd_workcalendar", id);
            if (calendar == null) {
                continue;
            }
            for (DynamicObject entry : calendar.getDynamicObjectCollection("entitys")) {
                Date workDate = entry.getDate("workdate");
                if (workDate != null && DateUtils.getDataFormat(workDate, true).equals(day)) {
                    return "1".equals(entry.getString("datetype"));
                }
            }
        }
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int weekDay = c.get(Calendar.DAY_OF_WEEK);
        return weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY;
    }
}
