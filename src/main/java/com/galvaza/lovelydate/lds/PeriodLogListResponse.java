/*
 * Parses the "data" array into PeriodLog entries, each with the server key, start and end times
 * and an inclusive day count.
 */
package com.galvaza.lovelydate.lds;

import android.content.Context;

import com.galvaza.lovelydate.data.PeriodLog;
import com.galvaza.lovelydate.utils.CalendarUtils;
import com.galvaza.lovelydate.utils.LdsUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriodLogListResponse extends LdsResponse {
    public final ArrayList<PeriodLog> mList;

    public PeriodLogListResponse(Context context, JSONObject json) throws JSONException {
        super(json);
        // A missing or non-array "data" leaves the list empty instead of failing.
        JSONArray list = json.optJSONArray("data");
        mList = new ArrayList<PeriodLog>();
        if (list != null) {
            for (int i = 0, cnt = list.length(); i < cnt; i++) {
                // getJSONObject throws if an element is not an object, aborting the whole
                // constructor.
                PeriodLog log = toPeriodLog(context, list.getJSONObject(i));
                if (log != null) {
                    mList.add(log);
                }
            }
        }
    }

    private PeriodLog toPeriodLog(Context context, JSONObject json) {
        PeriodLog log = new PeriodLog();
        log.mExtId = json.optLong("pkey");
        log.mStartTime = LdsUtils.parseTime(json.optString("start_time"));
        log.mEndTime = LdsUtils.parseTime(json.optString("end_time"));
        // Adding 1 makes the count include the start day; for example, a getDaysBetween result of
        // 4 gives mDays 5.
        log.mDays = CalendarUtils.getDaysBetween(log.mStartTime, log.mEndTime) + 1;
        return log;
    }
}
