/*
 * Receives the reply of an ApiClient request on the main thread. The reply's JSON is parsed into
 * T, the type argument the subclass gives (e.g. ResponseCallback<Configs>), found by reflection.
 */
package com.seldetor.voice_tool.req;

import com.seldetor.utils.Logger;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ResponseCallback<T> {

    public abstract void onSuccess(T result);

    /** error: the HTTP status, or -1 when the request or the parsing failed. */
    public void onError(int error, String msg) {
        Logger.warn("request failed, " + error + ": " + msg);
    }

    /** The T of the subclass' generic superclass ResponseCallback<T>. */
    Type getResultType() {
        Class<?> clazz = getClass();
        while (clazz.getSuperclass() != ResponseCallback.class) {
            clazz = clazz.getSuperclass();
        }
        Type superclass = clazz.getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            return ((ParameterizedType) superclass).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
