package com.weltator.fonego;

import com.google.gson.annotations.SerializedName;

/**
 * One call, keyed as the call log's columns, so that a raw_query backup goes back in.
 */
public class CallData {
    private String number;
    private String date;
    private long duration;
    private int type;
    @SerializedName("new")
    private int NEW;

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public long getDuration() {
        return duration;
    }

    public int getType() {
        return type;
    }

    public int getNEW() {
        return NEW;
    }
}
