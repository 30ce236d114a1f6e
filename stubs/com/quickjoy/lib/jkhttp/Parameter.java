/* Stand-in for the maker's HTTP library: the key/value pairs that a POST sends form-encoded. */
package com.quickjoy.lib.jkhttp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Parameter {
    private final Map<String, String> pairs;

    private Parameter(Map<String, String> pairs) {
        this.pairs = pairs;
    }

    String formEncoded() throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return form.toString();
    }

    public static class Builder {
        private final Map<String, String> pairs = new LinkedHashMap<>();

        public Builder addParameter(String key, String value) {
            pairs.put(key, value);
            return this;
        }

        public Parameter build() {
            return new Parameter(pairs);
        }
    }
}
