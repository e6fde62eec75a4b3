package com.renvalor.util;

import java.util.Map;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextBuilder {
    private static final Logger s_logger = LogManager.getLogger(TextBuilder.class);

    public static final String START_TOKEN = "@{";
    public static final String END_TOKEN = "}";
    private static final Pattern PROPERTY_KEY = Pattern.compile("@\\{(\\w+)\\.(\\w+)\\}");

    /**
     * Replaces every @{key} of the template with the map's value for key (an empty text for a null
     * value), and every @{key.property} with the value's getter, e.g. getPercentage() for
     * @{data.percentage}. Placeholders whose key is not in the map are left as they are.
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
        return PROPERTY_KEY.matcher(text).replaceAll(match -> Matcher.quoteReplacement(property(match, inputMap)));
    }

    private static String property(MatchResult match, Map<String, Object> inputMap) {
        Object value = inputMap.get(match.group(1));
        if (value == null) {
            return inputMap.containsKey(match.group(1)) ? "" : match.group();
        }
        try {
            return Objects.toString(value.getClass().getMethod("get" + StringUtils.capitalize(match.group(2))).invoke(value), "");
        } catch (Exception e) {
            s_logger.error("Failed to read " + match.group() + " - " + ExceptionUtil.getDetails(e));
            return match.group();
        }
    }
}
