/*
 * In the enterprise offering, forwards each request to an app page instead of passing it down the
 * filter chain. When App.getApp(null) yields NO_APP, the target is the GC_EASY pricing page;
 * otherwise it is the app's index page in forward-friendly form. Outside enterprise, or when
 * resolving or forwarding throws, the request continues through the chain.
 */
package com.renvalor.framework.servlet;

import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HPFilter implements Filter {

    public static final Logger s_logger = initLogger();

    /**
     * If the logger cannot be created, prints the cause to stdout, runs the upload-dir check in
     * LCFilter and leaves the logger null.
     */
    public static Logger initLogger() {
        try {
            Logger logger = LogManager.getLogger(HPFilter.class);
            return logger;
        } catch(Throwable e) {
            System.out.println("Failed to initialize filter: " + ExceptionUtil.getDetails(e));
            LCFilter.validateUploadDirSet();
            return null;
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        try {
            s_logger.info("HPFilter invoked");
            if(AppOffering.isEnterprise()) {
                App app = App.getApp(null);
                String redirectPage = app == App.NO_APP ? App.GC_EASY.pricingPage() : getRedirectPage(app);
                s_logger.info(redirectPage + " invoked");
                request.getServletContext().getRequestDispatcher(redirectPage).forward(request, response);
                // Returning here keeps the rest of the chain from running after the forward has
                // produced the response.
                return;
            }
        } catch(Exception e) {
            s_logger.error("Error in HP Filter:" + ExceptionUtil.getDetails(e));
        }
        filterChain.doFilter(request, response);
    }

    public String getRedirectPage(App app){
        String indexPage = app.indexPage();
        return App.fwdFriendlyURL(indexPage);
    }

    public void destroy() {

    }

    public void init(FilterConfig filterConfig) throws ServletException {

    }
}
