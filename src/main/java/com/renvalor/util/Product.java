/*
 * Groups request URI paths by product and builds three things from them: the list of trial
 * products, a lookup of which paths are API endpoints, and product lists parsed from a
 * comma-separated string. isAPIRequest consults the lazily built apiURIs map. buildAPIURIs fills
 * that map from the GC_API, FT_API and HH_API paths plus four of YC's receiver paths.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Product {
    GC_WEB(new String[]{"/gc-index.jsp", "/gceasy-index.jsp", "/gceasy-s3-index1.jsp", "/diamondGCUpload", "/diamondGCProcess", "/diamondgc-report.jsp", "/gc-easy-progress.jsp",
            "/gc-easy-s3-progress.jsp", "/gc-web-api"}),
    GC_API(new String[]{"/analyzeGC","/std-format-api"}),
    GC_DASHBOARD(new String[]{"/gc-dashboard.jsp","/gc-dashboard-api.jsp"}),
    FT_WEB(new String[]{"/ft-index.jsp", "/ft-s3-index.jsp", "/fastthreadUpload", "/fastthreadProcess", "/ft-thread-report.jsp", "/ft-thread-report-multi.jsp",
            "/fastthreadS3Process", "/ft-web-api"}),
    FT_API(new String[]{"/threaddump-api", "/fastthread-api"}),
    HH_WEB(new String[]{"/heap-index.jsp","/heap-s3-index.jsp","/heap-dump-upload", "/heap-dump-process", "/heap-dump-s3-process", "/my-heap-report", "/heap-report2_0.jsp"}),
    HH_API(new String[]{"/analyze-hd-api"}),
    YC(new String[]{"/ycrash-receiver", "/yc-receiver", "/yc-receiver-heap", "/yc-fin", "/yc-index.jsp", "/yc-dashboard-calendar.jsp",
            "/yc-dashboard-compare.jsp", "/yc-report.jsp"});

    private final static Logger s_logger = LogManager.getLogger(Product.class);

    /**
     * Exact path strings, compared as whole keys in the API lookup.
     */
    private String[] URIs;
    public static String ALL = "ALL";
    public static Map<String, Boolean> apiURIs;

    Product(String[] URIs){
        this.URIs = URIs;
    }

    public String[] getURIs() {
        return URIs;
    }

    /**
     * Drops GC_DASHBOARD. Sizing the array to length minus one relies on that constant appearing
     * exactly once, so the 8 constants yield 7.
     */
    public static Product[] trialProducts() {
        Product[] products = Product.values();
        Product[] trialProducts = new Product[products.length - 1];
        int counter = 0;
        for (Product product : products) {
            if (product != GC_DASHBOARD) {
                trialProducts[counter++] = product;
            }
        }
        return trialProducts;
    }

    /**
     * Matches the whole string exactly. An unlisted path or null gives false.
     */
    public static boolean isAPIRequest(String requestURLLastPart){
        try {
            Boolean isAPI = getAPIURIs().get(requestURLLastPart);
            return isAPI == null ? Boolean.FALSE : isAPI.booleanValue();
        }catch (Exception e){
            s_logger.error("Failed to handle isAPIRequest: "+ ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Built on first use and cached in the public static field, so later changes to that map
     * affect isAPIRequest.
     */
    public static Map<String, Boolean> getAPIURIs() {
        if(apiURIs == null){
            apiURIs = buildAPIURIs();
        }
        return apiURIs;
    }

    public static Map<String, Boolean> buildAPIURIs() {
        Map<String, Boolean> apiURIs = new HashMap<>();
        for(String apiURI : GC_API.getURIs()){
            apiURIs.put(apiURI, Boolean.TRUE);
        }

        for(String apiURI : FT_API.getURIs()){
            apiURIs.put(apiURI, Boolean.TRUE);
        }

        for(String apiURI : HH_API.getURIs()){
            apiURIs.put(apiURI, Boolean.TRUE);
        }

        // Only these four YC paths count as API; YC's report and dashboard pages do not.
        apiURIs.put("/ycrash-receiver", Boolean.TRUE);
        apiURIs.put("/yc-receiver", Boolean.TRUE);
        apiURIs.put("/yc-receiver-heap", Boolean.TRUE);
        apiURIs.put("/yc-fin", Boolean.TRUE);

        return apiURIs;
    }

    /**
     * Null or empty input means every product is missing. Otherwise the result keeps enum order,
     * so [GC_WEB, YC] gives the other six products.
     */
    public static List<Product> findMissingProducts(List<Product> configuredFeatures) {
        List<Product> allFeatures = Arrays.asList(values());
        if(configuredFeatures == null || configuredFeatures.size() == 0){
            return allFeatures;
        }
        List<Product> missingFeatures = new ArrayList<>();
        for(Product aFeature : allFeatures){
            if(configuredFeatures.contains(aFeature)){
                continue;
            }
            missingFeatures.add(aFeature);
        }
        return missingFeatures;
    }

    /**
     * Names must match the constants exactly after trimming, and entries that StringUtil.isValid
     * rejects are skipped. An unknown name makes valueOf throw, so parsing stops there and returns
     * the products read so far: "GC_WEB,foo,YC" yields [GC_WEB]. A null string yields an empty
     * list.
     */
    public static List<Product> getProducts(String rawProductsString) {
        List<Product> features = new ArrayList<>();
        try {
            String[] featuresString = rawProductsString.split(",");
            for (String featureString : featuresString) {
                if (StringUtil.isValid(featureString)) {
                    Product product = Product.valueOf(featureString.trim());
                    if (product != null) {
                        features.add(product);
                    }
                }
            }
        }catch (Exception e){
            s_logger.error("Failed to read features set from license file: "+ ExceptionUtil.getDetails(e));
        }
        return features;
    }
}
