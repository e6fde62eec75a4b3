/*
 * Checks where App.getApp finds the app: with nothing set it gives NO_APP; the session's
 * "application" attribute comes next; a base64-encoded "a" parameter overrides the session; and
 * the "app" system property is the default when the request is null or bare.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AppTest {

    @Test
    void appComesFromTheEncodedParameterThenTheSession() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertEquals(App.NO_APP, App.getApp(request));

        request.getSession().setAttribute("application", App.HEAP_HERO);
        assertEquals(App.HEAP_HERO, App.getApp(request));

        // The parameter holds the base64 of the enum's toString, and it wins over the HEAP_HERO
        // still in the session.
        request.setParameter("a", CodecUtil.base64Encode(App.FAST_THREAD.toString()));
        assertEquals(App.FAST_THREAD, App.getApp(request));
    }

    @Test
    void appPropertyIsTheDefault() {
        // The property is saved and restored, or cleared when there was none, so other tests see
        // the original value.
        String saved = System.getProperty("app");
        System.setProperty("app", "gc_easy");
        try {
            assertEquals(App.GC_EASY, App.getApp(null));
            assertEquals(App.GC_EASY, App.getApp(new MockHttpServletRequest()));
        } finally {
            if (saved == null) {
                System.clearProperty("app");
            } else {
                System.setProperty("app", saved);
            }
        }
    }
}
