/*
 * Checks that TextBuilder.buildText fills @{name} placeholders from a map.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TextBuilderTest {

    @Test
    void placeholdersAreFilledFromTheMap() {
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("email", "a@b.example");
        inputMap.put("count", 3);
        inputMap.put("empty", null);
        // Integers print as text, a repeated name is filled each time, a null value becomes empty,
        // and an absent key stays as written.
        assertEquals("Sent 3 to a@b.example, a@b.example.[] @{missing}",
                TextBuilder.buildText("Sent @{count} to @{email}, @{email}.[@{empty}] @{missing}", inputMap));
    }
}
