/*
 * Exposes the top-level "data" number through getPKey, returning -1 when it is absent or not
 * numeric.
 */
package com.galvaza.lovelydate.lds;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodLogResponse extends LdsResponse {
    public PeriodLogResponse(JSONObject json) throws JSONException {
        super(json);
    }

    public long getPKey() {
        return super.getDataAsLong(-1);
    }
}
