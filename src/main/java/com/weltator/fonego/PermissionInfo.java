/*
 * Holds one permission answer as four strings and converts it to and from a JSON object with the
 * keys type, option, result and state.
 */
package com.weltator.fonego;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionInfo {

    private String type; //权限类型
    private String option; //操作
    private String result; //返回结果
    private String state;//状态

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Sets only option; the setting answer uses this, leaving the other three fields null.
     */
    public PermissionInfo(String option) {
        this.option = option;
    }

    public PermissionInfo(String type, String option, String result, String state) {
        this.type = type;
        this.option = option;
        this.result = result;
        this.state = state;
    }

    public PermissionInfo() {
    }

    /**
     * A null field is not written, because JSONObject.put removes the key for a null value. A
     * JSONException is printed, and the object built so far is still returned.
     */
    public static String toJsonStr(PermissionInfo permissionInfo){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type",permissionInfo.getType());
            jsonObject.put("option",permissionInfo.getOption());
            jsonObject.put("result",permissionInfo.getResult());
            jsonObject.put("state",permissionInfo.getState());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Malformed input is printed and yields an object with all four fields null. A missing key
     * also leaves its field null, since opt returns null for it.
     */
    public static PermissionInfo toObject(String jsonStr) {

        PermissionInfo permissionInfo = new PermissionInfo();

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            String type = (String) jsonObject.opt("type"); // toJsonStr leaves out null fields
            String option = (String) jsonObject.opt("option");
            String result = (String) jsonObject.opt("result");
            String state = (String) jsonObject.opt("state");

            permissionInfo.setType(type);
            permissionInfo.setOption(option);
            permissionInfo.setResult(result);
            permissionInfo.setState(state);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return permissionInfo;
    }

    @Override
    public String toString() {
        // Only type is quoted in this text.
        return "PermissionInfo{" +
                "type='" + type + '\'' +
                ", option=" + option +
                ", result=" + result +
                ", state=" + state +
                '}';
    }
}
