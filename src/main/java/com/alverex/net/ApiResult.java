package com.alverex.net;

import com.quickjoy.lib.jkhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server's answer: {"status": true|false, "message": "...", "data": ...}.
 * The constructor throws when the body is not a JSON object.
 */
public class ApiResult<T> {
    private final boolean success;
    private final String message;
    private final T data;

    @SuppressWarnings("unchecked")
    public ApiResult(Response response) throws JSONException {
        JSONObject answer = new JSONObject(response.asString());
        this.success = answer.optBoolean("status");
        this.message = answer.optString("message");
        this.data = (T) answer.opt("data");
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
