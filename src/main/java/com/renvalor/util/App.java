package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The applications served by this program. toString() is the display name: it is shown in mails,
 * names the S3 trial templates, is stored as the product of bills, trials, quotes and reset keys,
 * and matches the Stripe product names. The request parameter "a" carries it base64-encoded.
 * <p>
 * Pages a caller forwards to through the ServletContext (errorPage, pricingPage) begin with "/";
 * the others are relative to the page that links them ("./x.jsp"); fwdFriendlyURL makes any of them
 * context-relative.
 */
public enum App {
    GC_EASY("GCTool", "gc-"),
    FAST_THREAD("ThreadTool", "ft-"),
    HEAP_HERO("HeapTool", "heap-"),
    YC("YCTool", "yc-"),
    RUN_METRICS("RunMetrics", "run-"),
    NO_APP("Renvalor", "");

    private static final Logger s_logger = LogManager.getLogger(App.class);

    public static final String APP_PARAM = "a";
    public static final String APP_SESSION_ATTRIBUTE = "application";
    public static final String APP_PROPERTY = "app";

    private final String displayName;
    private final String prefix;

    App(String displayName, String prefix) {
        this.displayName = displayName;
        this.prefix = prefix;
    }

    @Override
    public String toString() {
        return displayName;
    }

    /**
     * The app of the request: the parameter "a" (base64 of the display name), else the session's
     * "application", else the system property -Dapp, else NO_APP. A null request reads only -Dapp.
     */
    public static App getApp(HttpServletRequest request) {
        App app = null;
        if (request != null) {
            String param = request.getParameter(APP_PARAM);
            if (StringUtil.isValid(param)) {
                try {
                    app = lineantValueOf(CodecUtil.base64Decode(param.trim()));
                } catch (Exception e) {
                    s_logger.debug("Parameter a is not base64: " + param);
                }
                if (app == null) {
                    app = lineantValueOf(param);
                }
            }
            if (app == null) {
                HttpSession session = request.getSession(false);
                Object sessionApp = session != null ? session.getAttribute(APP_SESSION_ATTRIBUTE) : null;
                if (sessionApp instanceof App) {
                    app = (App) sessionApp;
                }
            }
        }
        if (app == null) {
            app = lineantValueOf(System.getProperty(APP_PROPERTY));
        }
        return app != null ? app : NO_APP;
    }

    /**
     * Case-insensitive lookup by display name or constant name (spaces, '-' and '_' ignored), as
     * stored in the DB or named by Stripe products. Null when nothing matches.
     */
    public static App lineantValueOf(String name) {
        if (!StringUtil.isValid(name)) {
            return null;
        }
        String key = normalize(name);
        for (App app : values()) {
            if (normalize(app.displayName).equals(key) || normalize(app.name()).equals(key)) {
                return app;
            }
        }
        return null;
    }

    private static String normalize(String name) {
        return name.trim().replaceAll("[\\s_-]", "").toLowerCase();
    }

    /** "./x.jsp", "../x.jsp" or "x.jsp" become "/x.jsp", as RequestDispatcher of the context needs. */
    public static String fwdFriendlyURL(String url) {
        if (url == null) {
            return null;
        }
        String path = url.trim();
        while (path.startsWith("./") || path.startsWith("../")) {
            path = path.substring(path.indexOf('/') + 1);
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    public String errorPage() {
        return "/" + prefix + "error.jsp";
    }

    public String indexPage() {
        return "./" + prefix + "index.jsp";
    }

    /** GC and the apps without a page of their own share pricing.jsp. */
    public String pricingPage() {
        switch (this) {
            case FAST_THREAD:
                return "/ft-pricing.jsp";
            case HEAP_HERO:
                return "/heap-pricing.jsp";
            default:
                return "/pricing.jsp";
        }
    }

    /** The quote form sits on the pricing page, which shows the outcome. */
    public String quotePage() {
        return pricingPage();
    }

    /** The plans page; HeapTool sells its plans on its pricing page. */
    public String subscriptionPage() {
        switch (this) {
            case FAST_THREAD:
                return "./ft-subscription.jsp";
            case HEAP_HERO:
                return "./heap-pricing.jsp";
            default:
                return "./gc-subscription.jsp";
        }
    }

    public String paymentHistoryPage() {
        return this == FAST_THREAD ? "./ft-payment-history.jsp" : "./gc-payment-history.jsp";
    }

    public String trialRegistrationPage() {
        return "./" + (this == NO_APP ? GC_EASY.prefix : prefix) + "trial-registration.jsp";
    }

    public String thankyouPage() {
        return "./" + prefix + "thank-you.jsp";
    }

    /** The signed-in user's first page; an app without a dashboard shows its index page. */
    public String dashboardPage() {
        switch (this) {
            case GC_EASY:
            case FAST_THREAD:
                return "./" + prefix + "dashboard.jsp";
            case YC:
                return "./yc-dashboard-calendar.jsp";
            default:
                return indexPage();
        }
    }

    public String getMenu() {
        return prefix + "menu.jsp";
    }

    public String getFooter() {
        return prefix + "footer.jsp";
    }

    public String getFavIcn() {
        return "assets/img/" + prefix + "favicon.ico";
    }
}
