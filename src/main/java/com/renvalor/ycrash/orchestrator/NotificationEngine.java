/*
 * Matches a stored incident against the saved notification rules and emails the recipients of each
 * matching rule. A request is turned into a storage directory, then into an incident with its
 * metadata attached. That incident is checked against every rule the DAO returns, and each
 * matching rule's addresses are sent a subject and body built from the templates below. A rule
 * matches when it is active and either sets neither app nor host, or passes both the app check and
 * the host check. Errors are logged rather than thrown, so callers get null both when nothing
 * matched and when a step failed.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.framework.notification.EmailSenderManager;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationEngine {
    private static final Logger s_logger = LogManager
            .getLogger(NotificationEngine.class);

    /**
     * The @{...} tokens here and in BODY name the keys appName, hostName and reportURL that
     * buildContent puts in its map.
     */
    public static final String SUBJECT = "ycrash incident - @{appName} in @{hostName}!";

    public static final String BODY = "Hello!\n\n"
            + " New ycrash incident has been reported!\n\n" 
            + "  App name: @{appName}\n"
            + "  Host name: @{hostName}\n"
            + "  Analysis report: @{reportURL}\n\n"
            + "Regards,\n"
            + "Friends @ ycrash";

    public static List<NotificationRule> processIncident(HttpServletRequest request) {
        try {
            
            StringBuilder dirPath = StoreMan.computeStorageDir(request, Workflow.RCA);            
            Incident incident = StoreMan.transformToIncident(dirPath.toString());
            
            MetaData metadata = StoreMan.readMetaData(dirPath.toString());
            
            // The metadata must be attached before matching, because
            // findMatchingNotificationObjects returns no rules for an incident whose metadata is
            // null.
            incident.setMetaData(metadata);
            
            return processIncident(incident, request);
        }
        catch (Exception e) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    
    /*
     * Get all notification requests and see if this incident matches!
     */
    public static List<NotificationRule> processIncident(Incident incident, HttpServletRequest request) {
        try {
            List<NotificationRule> notifications = findMatchingNotificationObjects(incident);
            // An empty list and a null list are handled alike and both end the call with null, so
            // a caller cannot tell "no rule matched" from a failure.
            if(notifications == null || notifications.size() == 0) {
                s_logger.info("No Matching notifications are found");
                return null;
            }
            s_logger.info(notifications.size() + " - notification requests matched!");
            
            for(NotificationRule notificationRule: notifications) {
                // notify catches its own errors, so a failure for one rule does not stop the rest,
                // and the returned list still holds every matched rule whether or not its mail
                // went out.
                notify(notificationRule, incident, request);
            }
            return notifications;
        }
        catch (Exception e) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    
    public static String buildContent(String rawText, HttpServletRequest request, Incident incident) {        
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("appName", incident.appName());
        inputMap.put("hostName", incident.hostName());
        // The slash is added here: a prefix P from ShareURLUtil and an incident URL Q give the
        // reportURL "P/Q".
        inputMap.put("reportURL", ShareURLUtil.urlPrefix(request) + '/' +  incident.getIncidentURL());
        
        return TextBuilder.buildText(rawText, inputMap);
        
    }
    
    private static void notify(NotificationRule notification, Incident incident, HttpServletRequest request) {
        try {
            List<String> emails = notification.getEmails();
            
            for(String email: emails) {                
                // In a test context the loop still runs but every send is skipped, so matching can
                // be exercised without sending email.
                if(TContext.isTest()==true) {
                    continue;
                }
                // Subject and body are rebuilt for each recipient, although they depend only on
                // the incident and the request.
                EmailSenderManager.send(EmailSender.FROM, email, 
                        buildContent(SUBJECT, request, incident),
                        buildContent(BODY, request,  incident) 
                        );
            }                           
        }
        catch (Exception e) {
            s_logger.error("Failed to notify customer: " + ExceptionUtil.getDetails(e));    
        }
    }
    
    protected static List<NotificationRule> findMatchingNotificationObjects(Incident incident) {
        
        // A missing incident or missing metadata yields an empty list, which processIncident
        // reports as no matches.
        if(incident == null || incident.getMetaData() == null) {
            return new ArrayList<>(1);    
        }
        
        NotificationLSDAO dao = new NotificationLSDAO();            
        List<NotificationRule> dbNotifications = dao.selectAll();
        
        
        //No rules stored - empty list
        if(dbNotifications == null) {
            // A null result from the DAO is also turned into an empty list, so callers never
            // receive null from this method.
            return new ArrayList<NotificationRule>(1);
        }       
        
        List<NotificationRule> matchingNotifications = new ArrayList<>();
        for(NotificationRule dbNotification: dbNotifications) {
            
            //Inactive ...
            if(dbNotification.isActive() == false) {
                continue;
            }
            
            //Both app name and host name are not set - open notification
            if(dbNotification.getApp() == null && dbNotification.getHost() == null) {
                // A rule with neither app nor host matches every incident. A rule with only one of
                // them set goes on to the checks below.
                matchingNotifications.add(dbNotification);
                continue;
            }
            
            //condition: app and host name match ...
            boolean isAppMatch = isMatch(dbNotification.getApp(), incident.appName())
                ? Boolean.TRUE : Boolean.FALSE;
            // Both checks must pass. A field that fails StringUtil.isValid on either side counts
            // as a match through isMatch.
            boolean isHostMatch = isHostMatch(dbNotification.getHost(), incident.hostName())
                    ? Boolean.TRUE : Boolean.FALSE;
            if(isAppMatch && isHostMatch) {
                matchingNotifications.add(dbNotification);
            }                       
        }
        return matchingNotifications;
    }
    
    private static boolean isMatch(String ruleValue, String incidentValue) {
        try {
            
            // When either value fails StringUtil.isValid, the check passes, so a blank rule field
            // or a blank incident field acts as a wildcard.
            if(!StringUtil.isValid(ruleValue) || !StringUtil.isValid(incidentValue)) {
                return Boolean.TRUE;
            }
            
            if(StringUtil.isValid(ruleValue) && StringUtil.isValid(incidentValue)) {
                // The comparison ignores case, so a rule app "MyApp" matches an incident app
                // "myapp".
                return ruleValue.equalsIgnoreCase(incidentValue);
            }            
        }
        catch(Exception e) {
            s_logger.error("Failed to do isMatch: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
    
    private static boolean isHostMatch(String ruleValue, String incidentValue) {
        try {
            
            // Equality or a wildcard passes first. The substring checks run only when both values
            // are valid and unequal, and unlike the equality check they are case-sensitive.
            // Example: a rule host "web01" and an incident host "web01.prod" fail equality but
            // pass because the incident name contains the rule name.
            if(isMatch(ruleValue,incidentValue)) {
                return Boolean.TRUE;
            }
            
            //One host name may contain the other
            if(incidentValue.contains(ruleValue)) {
                return Boolean.TRUE;
            }
            
            if(ruleValue.contains(incidentValue)) {
                return Boolean.TRUE;
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to do isHostMatch: " + ExceptionUtil.getDetails(e));
        }
        // Reached when neither host name contains the other, or after a caught exception.
        return Boolean.FALSE;
    }
}
