/*
 * Generic reply with its payload. Gson fills data from the reply's data member and leaves it null
 * when the reply has none.
 */
package com.zalrerel.xinke.http;

/**
 * {"code":"1","message":"...","data":{...}}
 */

public class HttpResult<T> extends HttpResultBase {
    private T data;

    public T getData() {
        return data;
    }
}
