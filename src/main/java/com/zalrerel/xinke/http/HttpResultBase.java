/*
 * Gson sets these fields through reflection. There are no setters, so values only come from
 * parsing a reply.
 */
package com.zalrerel.xinke.http;

/**
 * 接口返回的公共部分，code为"1"表示成功
 */

public class HttpResultBase {
    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
