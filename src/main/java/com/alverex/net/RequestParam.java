/*
 * One request key and value pair; both fields are public and final, and either may be null.
 */
package com.alverex.net;

public class RequestParam {
    public final String key;
    public final String value;

    public RequestParam(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
