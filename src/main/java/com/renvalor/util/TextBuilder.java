package com.renvalor.util;

import java.util.Map;

public class TextBuilder {

    public static final String START_TOKEN = "@{";
    public static final String END_TOKEN = "}";

    /**
     * Replaces every @{key} of the template with the map's value for key (an empty text for a null
     * value). Placeholders whose key is not in the map are left as they are.
     */
    public static String buildText(String template, Map<String, Object> inputMap) {
        if (template == null || inputMap == null) {
            return template;
        }
        String text = template;
        for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
            Object value = entry.getValue();
            text = text.replace(START_TOKEN + entry.getKey() + END_TOKEN, value == null ? "" : value.toString());
        }
        return text;
    }
}
