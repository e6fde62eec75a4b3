package com.renvalor.heaphero.api;

import com.renvalor.heaphero.reporter.HeapHTMLBuilders;

/**
 * Figures for the API answer that come straight from the analysed heap.
 */
public class JsonBuilderSuper {

    public static int getThreadCount(HeapHTMLBuilders builders) {
        return builders.hs.heap.threadStacksTable.size();
    }
}
