/*
 * Holds one message, with field names equal to the SMS provider's columns, so data keyed by those
 * columns maps onto it field by field. It has no setters, and toString lists every field.
 */
package com.weltator.fonego;

/**
 * One message, keyed as the SMS provider's columns.
 */
public class SmsData {
    private String address;
    /**
     * The dates stay strings, as raw_query returns them. FoneService.String2long turns such a
     * string into milliseconds, giving 0 when it is not a number.
     */
    private String date;
    private String date_sent;
    private int read;
    private int type;
    private String body;
    private String service_center;
    private String subject;

    public String getAddress() {
        return address;
    }

    public String getDate() {
        return date;
    }

    public String getDate_sent() {
        return date_sent;
    }

    public int getRead() {
        return read;
    }

    public int getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public String getService_center() {
        return service_center;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public String toString() {
        return "SmsData{address=" + address + ", date=" + date + ", date_sent=" + date_sent + ", read=" + read
                + ", type=" + type + ", body=" + body + ", service_center=" + service_center
                + ", subject=" + subject + '}';
    }
}
