/*
 * Builds the address of a request to the app's server: a path such as "/service/wei/dayofcoffee"
 * plus its parameters as a URL-encoded query. ApiClient puts the server's base address in front.
 */
package com.seldetor.voice_tool.req;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestBuilder {

    private final String path;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public RequestBuilder(String path) {
        this.path = path;
    }

    public RequestBuilder addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /** The path with its query, e.g. "/service/wei/dayofcoffee?date=20190101". */
    public String build() {
        StringBuilder builder = new StringBuilder(path);
        char separator = path.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, Object> param : params.entrySet()) {
            builder.append(separator).append(encode(param.getKey()))
                    .append('=').append(encode(String.valueOf(param.getValue())));
            separator = '&';
        }
        return builder.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
