package com.renvalor.util;

import java.util.UUID;

import org.apache.logging.log4j.ThreadContext;

import com.renvalor.framework.servlet.TxnInitFilter;

public class BaseUserErrorUtil {

    /**
     * The id users quote to support: the request's transaction id, which every log line of the
     * request carries (TxnInitFilter), else a new one.
     */
    public static String getIncidentId() {
        String txnId = ThreadContext.get(TxnInitFilter.TXN_ID);
        return StringUtil.isValid(txnId) ? txnId : UUID.randomUUID().toString();
    }
}
