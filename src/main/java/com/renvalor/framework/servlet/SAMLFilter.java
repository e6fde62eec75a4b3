/*
 * Enforces SAML single sign-on when saml.xml sets auth.saml to true. A request from a session
 * without the isSSODone flag starts a OneLogin Auth login whose relay state carries the requested
 * URL, and that request is not passed down the chain. The static helpers work on the SAML response
 * side: printRequestContents decodes the Base64 SAMLResponse, and getAuthenticatedUser pulls the
 * e-mail NameID out of it. initializeSession sets the flag that later lets requests through, and
 * computeForwardURL turns the relay state back into a local forward target. The enabled flag and
 * the SAML settings are cached in static fields that resetIsSAMLEnabled clears.
 */
package com.renvalor.framework.servlet;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.settings.Saml2Settings;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.URLBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class SAMLFilter implements Filter {

    private static final Logger s_logger = LCFilter.initLogger();

    public static final String AUTH_SAML = "auth.saml";
    public static final String SSO_FAILED = "Sorry, we are unable to authenticate you. Please check with your administrator.";

    // static is fine since the config is the same for all samlfilter instances
    private static Boolean s_isSAMLEnabled;
    private static Saml2Settings s_SAMLSettings;
    private static File s_samlConfigFile;

    public static final String RETURN_TO = "returnTo=";

    /**
     * Null means not yet computed; once computed, the answer is reused until resetIsSAMLEnabled
     * sets it back to null.
     */
    public static boolean isSAMLEnabled() {
        if (s_isSAMLEnabled != null) {
            return s_isSAMLEnabled;
        }

        s_isSAMLEnabled = computeIsSAMLEnabled();
        return s_isSAMLEnabled;
    }

    /**
     * Settings come from SAMLSettingsLoader using the first request that asks, and are then reused
     * for every later request until resetIsSAMLEnabled.
     */
    public static Saml2Settings getSAMLSettings(HttpServletRequest request) {
        if (s_SAMLSettings == null) {
            s_SAMLSettings = SAMLSettingsLoader.loadSAMLSettings(request);
        }

        return s_SAMLSettings;
    }

    /**
     * Enabled only when auth.saml is present and Boolean.valueOf reads it as true, ignoring case.
     * For example, "TRUE" enables it, "yes" or a missing key disables it, and any exception also
     * gives false.
     */
    private static Boolean computeIsSAMLEnabled() {
        try {
            Properties samlProperties = SAMLFileLoader.getSamlProperties();
            if (samlProperties == null) {
                return Boolean.FALSE;
            }

            String isSamlAuthString = samlProperties.getProperty(AUTH_SAML);
            if (!StringUtil.isValid(isSamlAuthString)) {
                s_logger.error("auth.saml is not configured in saml.xml file.");
                return Boolean.FALSE;
            }

            boolean isSamlAuth = Boolean.valueOf(isSamlAuthString);
            if (isSamlAuth) {
                s_logger.error("SAML auth is enabled");
                return Boolean.TRUE;
            } else {
                s_logger.error("SAML auth is not enabled");
                return Boolean.FALSE;
            }

        } catch (Exception e) {
            s_logger.error(
                    "Failed to load SAML Config from location: " + s_samlConfigFile + ", because: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    public static Auth buildAuthObject(ServletRequest request, ServletResponse response) throws SettingsException {
        return new Auth(getSAMLSettings((HttpServletRequest) request), (HttpServletRequest) request, (HttpServletResponse) response);
    }

    /**
     * Length of "returnTo=", which is 9; computeForwardURL uses it to skip past the marker.
     */
    public static final int RETURN_TO_LEN = RETURN_TO.length();
    public static final String IS_SSO_DONE = "isSSODone";
    public static final String DEFAULT_FWD_URL = "index.jsp";

    public static final String RELAY_STATE = "RelayState";
    public static final String NAME_ID = "NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">";

    /**
     * Returns the suffix built by URLBuilder.urlSuffix, or an empty string on any exception, in
     * which case no relay state is sent.
     */
    public static String getRequestURL(ServletRequest request) {
        try {
            return URLBuilder.urlSuffix((HttpServletRequest) request);
        } catch (Exception e) {
            s_logger.info("Failed to retrieve the URL: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Returns true only when the session already carries isSSODone. Otherwise it starts a login
     * through Auth.login and returns false, so doFilter does not continue the chain and the
     * response is left to the login redirect.
     */
    private boolean isSAMLAuthenticated(HttpServletRequest request, ServletResponse response) {
        try {
            // Passing true creates a session when one is missing, so a first visit still has a
            // session id to log.
            HttpSession session = request.getSession(Boolean.TRUE);
            s_logger.info("Reading '"+IS_SSO_DONE+"' in the session id: " + session.getId());
            Boolean isSSODone = (Boolean) session.getAttribute(IS_SSO_DONE);
            if (isSSODone != null && isSSODone) {
                return Boolean.TRUE;
            }

            // Get an AuthN request
            Auth auth = buildAuthObject(request, response);
            String relayState = "";
            // the URL the user originally asked for
            String redirectURL = getRequestURL(request);
            if (StringUtil.isValid(redirectURL)) {
                // carried through the relay state so the user can be sent back after login
                relayState = RETURN_TO + redirectURL;
            }

            s_logger.error("SAML Login started. Redirect URL: " + redirectURL);
            auth.login(relayState);
            s_logger.error("SAML Login completed");
        } catch (Exception e) {
            // On failure false is still returned, so the chain is not continued.
            s_logger.error("Failed to authenticate user: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Logs the error state, the last request and response XML, and every attribute except those
     * whose name contains "cert", one line per attribute in the form "name: value, value, ". Any
     * exception is only logged.
     */
    public static void printSAMLAttributes(Auth auth) {
        try {
            boolean isErrors = auth.getErrors() != null && auth.getErrors().size() != 0;
            s_logger.error("SAML isError: " + isErrors);
            s_logger.error("SAML Error Reason: " + auth.getLastErrorReason());
            s_logger.error("SAML Request XML: " + auth.getLastRequestXML());
            s_logger.error("SAML Response XML: " + auth.getLastResponseXML());

            List<String> attributeNames = auth.getAttributesName();
            if (attributeNames == null || attributeNames.size() == 0) {
                return;
            }

            StringBuilder builder = new StringBuilder();
            for (String aName : attributeNames) {
                if (aName.contains("cert")) {
                    continue;
                }

                builder.append(aName + ": ");
                List<String> values = (List<String>) auth.getAttributes().get(aName);
                for (String value : values) {
                    builder.append(value + ", ");
                }
                builder.append("\n");
            }

            s_logger.error("SAML Attributes: " + builder);
        } catch (Exception e) {
            s_logger.error("Failed to print attributes: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
            throws IOException, ServletException {
        // When SAML is disabled the check is skipped; when it is enabled and the session is not
        // yet authenticated, the chain stops here.
        if (!isSAMLEnabled() || isSAMLAuthenticated((HttpServletRequest) request, response)) {
            filterChain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void destroy() {

    }

    /**
     * Clears both cached values and the loaded properties, so the next isSAMLEnabled or
     * getSAMLSettings call reloads from saml.xml.
     */
    public static void resetIsSAMLEnabled() {
        s_isSAMLEnabled = null;
        s_SAMLSettings = null;
        SAMLFileLoader.reset();
    }

    /**
     * Takes SAMLResponse from the parameters, falling back to a request attribute when the
     * parameter is empty, and Base64-decodes it into a UTF-8 string; returns null if anything
     * throws.
     */
    public static String printRequestContents(HttpServletRequest request) {
        try {
            String samlResponse = request.getParameter("SAMLResponse");
            if(! StringUtil.isValid(samlResponse)) {
                s_logger.error("SAMLResponse parameter is empty. Trying to read from attribute");
                samlResponse = (String) request.getAttribute("SAMLResponse");
            }
            
            s_logger.info("Raw SAML Response: " + samlResponse);
            String decodedSAMLResponse = StringUtils.newStringUtf8(Base64.decodeBase64(samlResponse));
            s_logger.info("Decoded SAML Response: " + decodedSAMLResponse);
            return decodedSAMLResponse;
        } catch (Throwable e) {
            s_logger.error("Failed to read Request Payload: " + ExceptionUtil.getDetails(e));
        }
        
        return null;
    }
    
    /**
     * isSAMLAuthenticated checks the isSSODone flag set here. The user is also stored as auth.user
     * and put in the Log4j ThreadContext under userId, for log lines written on the current
     * thread.
     */
    public static void initializeSession(HttpServletRequest request, String authenticatedUser) {
        try {
            HttpSession session = request.getSession(Boolean.TRUE);
            s_logger.info("Populating '"+IS_SSO_DONE+"' in the session id: " + session.getId());
            session.setAttribute(IS_SSO_DONE, Boolean.TRUE);
            session.setAttribute("auth.user", authenticatedUser);
            ThreadContext.put("userId", authenticatedUser);
        } catch (Throwable e) {
            s_logger.error("Failed to initialize session: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns index.jsp when RelayState is missing, when the target is not local, or when decoding
     * fails. Example: RelayState returnTo%3Dgc-dashboard.jsp decodes to returnTo=gc-dashboard.jsp;
     * the marker sits at 0, so substring(9) yields gc-dashboard.jsp.
     */
    public static String computeForwardURL(HttpServletRequest request) {
        try {
            String relayState = request.getParameter(RELAY_STATE);
            if(!StringUtil.isValid(relayState)) {
                s_logger.info("Relay State not present. Forwarding to default URL: " + DEFAULT_FWD_URL);
                return DEFAULT_FWD_URL;
            }
            
            // decode in UTF and extract return to
            String decodedRelayState = URLDecoder.decode(relayState, "UTF-8");
            s_logger.info("Raw relayState: " + relayState + ", decodedRelayState: " + decodedRelayState);
            
            int startIndex = decodedRelayState.indexOf(SAMLFilter.RETURN_TO);
            // Without the marker, the whole decoded value is the target; with it, everything after
            // the first returnTo= is kept.
            String fwdURL = (startIndex != -1) ? decodedRelayState.substring(SAMLFilter.RETURN_TO_LEN + startIndex) : decodedRelayState;
            if (!isLocalURL(fwdURL)) {
                s_logger.info("Relay State does not point to this application: " + fwdURL + ". Forwarding to default URL: " + DEFAULT_FWD_URL);
                return DEFAULT_FWD_URL;
            }
            s_logger.info("Forwarding to URL: " + fwdURL);
            return fwdURL;
        } catch (Throwable e) {
            s_logger.error("Failed to extractReturnToURL session: " + ExceptionUtil.getDetails(e));
        }
        
        s_logger.info("Forwarding to default URL: " + DEFAULT_FWD_URL);
        return DEFAULT_FWD_URL;
    }
    
    private static boolean isLocalURL(String url) {
        if (url == null) {
            return false;
        }
        for (int i = 0; i < url.length(); i++) {
            if (url.charAt(i) <= 0x20 || url.charAt(i) == 0x7f) {
                return false;
            }
        }
        if (url.startsWith("//") || url.startsWith("/\\") || url.startsWith("\\")) {
            return false;
        }
        // end marks where a scheme could stop: the earliest of /, ? and #, or the full length if
        // none occurs.
        int end = url.length();
        for (char c : new char[] { '/', '?', '#' }) {
            int index = url.indexOf(c);
            if (index != -1 && index < end) {
                end = index;
            }
        }
        int colon = url.indexOf(':');
        return colon == -1 || colon >= end;
    }

    /** Extracts the e-mail NameID value from the decoded SAML response. */
    public static final int NAME_ID_LEN = "NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">".length();
    public static String getAuthenticatedUser(String samlResponse) {
        // Hands the decoded response, the e-mail NameID opening tag, its length NAME_ID_LEN and
        // the closing marker "</" to ParserUtil.plough.
        return ParserUtil.plough(samlResponse, "NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">", NAME_ID_LEN, "</");
    }
    
    public static String AUTH_FAILED_HTML = "<html>"
            + "\t<body>"
            + "\t\t<h2>Failed to authenticate the user. Please enter valid credentials</h2>"
            + "\t</body></html>";
}
