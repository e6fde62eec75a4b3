/*
 * Gates every HTTP request on the state of the product license. init sets a system property, adds
 * the uploadDir folder to the system class loader, builds a map of prohibited URL segments from
 * the license's product feature and reads the user license type; any failure there only clears
 * isInitSuccessful. doFilter then checks, in order, that uploadDir is set, that init succeeded,
 * that the license is valid, that the URL is not prohibited, and finally applies the API or user
 * limit. All state (manager, URL map, products, hostPort) is static, so every filter instance and
 * request shares it.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.license.APILicenseLimit;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.UserErrorUtil;
import com.websina.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LCFilter implements Filter {

    /**
     * Built by initLogger, so it is null if the logger cannot be created.
     */
    public static final Logger s_logger = initLogger();

    /**
     * On failure prints the details, records whether uploadDir is set and returns null instead of
     * throwing.
     */
    public static Logger initLogger() {
        try {
            Logger logger = LogManager.getLogger(LCFilter.class);
            return logger;
        } catch(Throwable e) {
            System.out.println("Failed to initialize filter: " + ExceptionUtil.getDetails(e));
            validateUploadDirSet();
            return null;
        }
    }

    /**
     * Can only turn isUploadDirSet false, never back to true, and returns the flag's current
     * value; once the property is missing, doFilter rejects every request.
     */
    public static boolean validateUploadDirSet() {

        String uploadDirectory = System.getProperty("uploadDir");
        if (!StringUtil.isValid(uploadDirectory)) {
            isUploadDirSet = Boolean.FALSE;
        }
        return isUploadDirSet;
    }

    /**
     * Built once when the class loads, so the support address is read a single time.
     */
    public static final String RENEW_MSG = "To renew please contact: <a id=\"headline_support_email\" href=\"mailto:"+EmailConfig.supportEmail()+"\">"+EmailConfig.supportEmail()+"</a>";
    public static final String LICENSE_ERROR_MSG = "License has expired. "+RENEW_MSG;
    public static final String PROHIBITED_MSG = "Your are trying to use a product which is not covered under the current license. Please reach to "+EmailConfig.supportEmail()+" to get license.";// URL is not part of license


    public static final String UPLOAD_DIR_NOT_SET = "It looks like system property '-DuploadDir' is not set properly. Application will not start.";
    /**
     * Assigned by buildProhibitedURLs; doFilter reads it only after checking isInitSuccessful,
     * because it stays null when the license file is missing.
     */
    private static LicenseManager manager =null;
    private static int ALERT_DAYS = 60;


    /**
     * Keys are the last URL path segment with its leading '/'; a present key means prohibited, and
     * the value is always true.
     */
    private static Map<String, Boolean> s_prohibitedURLs;

    /**
     * Cleared by init on any Throwable; no shown code sets it back.
     */
    public static boolean isInitSuccessful = Boolean.TRUE;
    public static boolean isUploadDirSet     = Boolean.TRUE;

    /**
     * Null until buildProhibitedURLs runs or after resetConfiguredProducts; getConfiguredProducts
     * rebuilds it then.
     */
    private static List<Product> configuredProducts;

    /**
     * The @{location} placeholder is filled by TextBuilder in licenseMissingErrorMsg.
     */
    public static final String INIT_FAILED =
            "Sorry, unable to find license file.<br/><br/>Place 'license.lic' file in the folder @{location} & restart the application.<br/>";
    public static final String REMOTE_INIT_FAILED =
            "Sorry, unable to find license file.<br/><br/>Place 'license.lic' file in the folder @{location} or in the remote storage & restart the application.<br/>";


    /**
     * Each call replaces both the map and the manager. If the feature equals Product.ALL (any
     * case), every product is configured and the map stays empty. Otherwise the feature is parsed
     * into products and each URI of every missing product is marked prohibited. Example: if a
     * missing product has URIs "/a" and "/b", the map becomes {"/a": true, "/b": true}.
     */
    public static Map<String, Boolean> buildProhibitedURLs() {
        s_prohibitedURLs = new HashMap<String, Boolean>();
        manager = LicenseManager.getInstance();
        // Throwing here leaves the fresh map empty and configuredProducts unchanged; init catches
        // it and marks initialization failed.
        if(!manager.isLicenseFileFound()) {
            throw new IllegalStateException("Failed to load license.lic");
        }
        String rawProductsString = manager.getFeature(AppOffering.FEATURE_2);
        if(StringUtil.isValid(rawProductsString) &&
                rawProductsString.equalsIgnoreCase(Product.ALL)) {
            //all URLs are allowed, all products are configured
            configuredProducts = Arrays.asList(Product.values());
            return s_prohibitedURLs;
        } else {
            //make the list of configured products
            configuredProducts = Product.getProducts(rawProductsString);
        }
        List<Product> missingProducts = Product.findMissingProducts(configuredProducts);
        if(missingProducts == null || missingProducts.size() == 0) {
            //all URLs are allowed
            return s_prohibitedURLs;
        }
        for(Product missingProduct : missingProducts) {
            for(String URL : missingProduct.getURIs()) {
                s_prohibitedURLs.put(URL, true); //all URLs of missing product are prohibited
            }
        }
        return s_prohibitedURLs;
    }

    public static String licenseMissingErrorMsg() {

        // The check uses FileUtil.getUploadDir, but the location shown is read from the uploadDir
        // system property.
        if (StringUtil.isValid(FileUtil.getUploadDir())) {
            String licenseLocation = "where you installed app";
            // If canonicalizing fails, for example because the property is null, the generic
            // location text is kept and the exception is dropped.
            try {
                licenseLocation = new File(System.getProperty("uploadDir")).getCanonicalPath();
                licenseLocation = "<b>"+licenseLocation+"</b>";
            } catch(Exception e) {
            }
            Map<String, Object> inputMap = new HashMap<String, Object>();
            inputMap.put("location", licenseLocation);
            String errMsg = INIT_FAILED;
            // With S3 storage configured, the message also mentions remote storage.
            if(StorageConfigurations.isS3Configured()){
                errMsg = REMOTE_INIT_FAILED;
            }
            return TextBuilder.buildText(errMsg, inputMap);

        } else {
            return UPLOAD_DIR_NOT_SET;
        }
    }

    /**
     * Prefers a non-empty initialization message from UserLicenseLimit over the generic
     * missing-license text.
     */
    private static String getErrorMessage() throws IllegalAccessException{
        String errMessage = UserLicenseLimit.getInitializationErrMessage();
        if(StringUtil.isValid(errMessage)){
            return errMessage;
        }else {
            return licenseMissingErrorMsg();
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        if(!isUploadDirSet) {
            UserErrorUtil.routeToErrorPage(UPLOAD_DIR_NOT_SET,
                    request.getServletContext(), (HttpServletRequest) request, (HttpServletResponse) response, App.NO_APP);
            return;
        }
        String requestURLLastPart = null;
        // Replacing '-' with '.' in the host keeps the joining '-' as the only dash; host "app-01"
        // on port 8080 gives "app.01-8080". It is updated on every request that passes the
        // uploadDir check.
        hostPort = request.getLocalName().replace('-', '.') + "-" + request.getLocalPort();
        try {
            String requestedURL = ((HttpServletRequest)request).getRequestURL().toString();
            int startIndex = requestedURL.lastIndexOf('/');
            requestURLLastPart = requestedURL.substring(startIndex);

            // Must come before manager.isValid, since manager may be null when init failed.
            if(!isInitSuccessful) {
                // load error page.
                handleLicenseError(getErrorMessage(),
                        request, response, requestURLLastPart);
                return;
            }

            if(!manager.isValid()) {
                handleLicenseError(LICENSE_ERROR_MSG,
                        request, response, requestURLLastPart);
                return;
            }

            // Matches only the exact last segment, so URL paths that differ but share it are
            // treated alike.
            if((s_prohibitedURLs.get(requestURLLastPart))!=null) {
                handleLicenseError(PROHIBITED_MSG,request, response, requestURLLastPart);
                return;
            }

            // Either limit may throw IllegalAccessException, which becomes a license error
            // carrying that exception's message.
            boolean accepted = Product.isAPIRequest(requestURLLastPart)?
                    APILicenseLimit.accept((HttpServletRequest)request):
                    UserLicenseLimit.accept((HttpServletRequest)request, (HttpServletResponse)response);
        } catch(IllegalAccessException ia) {
            handleLicenseError(ia.getMessage(),
                    request, response, requestURLLastPart);
            return;
        } catch(Exception e) {
            s_logger.error("Error in validating license:" +ExceptionUtil.getDetails(e));
            //allow the request to pass through
        }
        filterChain.doFilter(request, response);
    }

    /**
     * API requests get a body in the client's accepted format with root name "gceasyResponse";
     * other requests are sent to an error page for the app resolved from the request.
     */
    public void handleLicenseError(String errorMessage, ServletRequest request, ServletResponse response, String requestURLLastPart) throws IOException, ServletException {
        s_logger.error("License error: " + errorMessage + ", requestURLLastPart: " + requestURLLastPart);
        if(Product.isAPIRequest(requestURLLastPart)) {
            AcceptType acceptType = BaseAPIServlet.acceptType((HttpServletRequest)request);
            String json = (String) APIResponseBuilder.buildErrorResponse(errorMessage, acceptType, "gceasyResponse");
            HttpResponseUtil.writeResponse((HttpServletResponse) response, json, acceptType);
        } else {
            UserErrorUtil.routeToTestFriendlyErrorPage(errorMessage, (HttpServletRequest) request,
                    (HttpServletResponse) response, App.getApp((HttpServletRequest) request));
        }
    }

    public void destroy() {

    }
    
    /**
     * Calls the protected URLClassLoader.addURL by reflection on the system class loader. The cast
     * throws ClassCastException when that loader is not a URLClassLoader; this and every other
     * exception is caught and only printed, so init continues.
     */
    public void addUploadDirToClasspath() {
        try {
            System.out.println("adding uploadDirectory to classpath");

            if (validateUploadDirSet()) {
                String uploadDirectory = System.getProperty("uploadDir");

                File f = new File(uploadDirectory);
                URL u = f.toURL();

                URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
                Class urlClass = URLClassLoader.class;
                Method method = urlClass.getDeclaredMethod("addURL", new Class[]{URL.class});
                method.setAccessible(true);
                method.invoke(urlClassLoader, new Object[]{u});

                System.out.println(uploadDirectory + " added to classpath");

            } else {
                System.out.println("uploadDir not configured");
            }

        } catch (Exception e) {
            System.out.println("Failed to add upload dir to classpath");
        }
    }

    /**
     * Steps run in order and the first Throwable skips the rest; the filter still serves requests,
     * and doFilter shows the error message.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            initSystemProperties();
            addUploadDirToClasspath();
            buildProhibitedURLs();
            UserLicenseLimit.getUserLicenseType();
        } catch(Throwable e) {
            isInitSuccessful = Boolean.FALSE;
            s_logger.error("Failed to initialize: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Static, so the property is set at most once per JVM even if several filter instances are
     * initialized.
     */
    private static boolean isSystemPropertiesInitialized = Boolean.FALSE;
    private void initSystemProperties() {
        if(!isSystemPropertiesInitialized) {
            Properties props = System.getProperties();
            props.setProperty("javax.accessibility.assistive_technologies", "");
            isSystemPropertiesInitialized = Boolean.TRUE;
        }

    }

    private static String hostPort;

    /**
     * host-port this server answered the last request on (a file name token: one '-', no ':'); the host
     * name and port 0 until a request came.
     */
    public static String getHostPort() {
        try {
            // Before any request, the local host name gets the same dash replacement and port 0;
            // host "build-7" gives "build.7-0".
            return hostPort != null ? hostPort : InetAddress.getLocalHost().getHostName().replace('-', '.') + "-0";
        } catch (Exception e) {
            return "localhost-0";
        }
    }

    /**
     * The lazy build can throw IllegalStateException when the license file is missing, and as a
     * side effect it also replaces the prohibited map and manager.
     */
    public static List<Product> getConfiguredProducts() {
        if(configuredProducts ==  null) {
            buildProhibitedURLs();
        }
        return configuredProducts;
    }

    /**
     * Makes the next getConfiguredProducts call rebuild the products from the license.
     */
    public static void resetConfiguredProducts() {
        configuredProducts = null;
    }

    /**
     * Overrides the product list without changing the prohibited URL map.
     */
    public static void setConfiguredProducts(List<Product> products) {
        configuredProducts = products;
    }
}
