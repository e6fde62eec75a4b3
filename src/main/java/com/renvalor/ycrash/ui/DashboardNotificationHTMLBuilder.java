/*
 * Renders each notification rule as an HTML panel for the dashboard, holding the host, the
 * application, a status toggle, edit and delete links and up to three recipient addresses. Text
 * placed in the HTML goes through escapeHtml. Text placed inside the single-quoted arguments of
 * inline JavaScript handlers goes through escapeJsString. Each handler gets the rule id in encoded
 * form, and NotificationServlet decodes it back into an integer for its UPDATE, DELETE and STATUS
 * operations.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.NotificationRule;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardNotificationHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(DashboardNotificationHTMLBuilder.class);

    /**
     * Builds the HTML for the list of notifications.
     * @param notificationDetails
     * @return String
     */
    public static String buildNotificationPanels(List<NotificationRule> notificationDetails){

        try {
            // A null or empty list yields an empty string, not an empty container.
            if(notificationDetails == null || notificationDetails.size() == 0){
                return "";
            }

            StringBuilder builder = new StringBuilder();
            int count = 1;

            // The loop index i goes into the panel id and into each isActive toggle id. This keeps
            // ids unique within one generated page, and it lets the edit handler be given the
            // toggle's selector "#isActive" plus i.
            for(int i=0; i<notificationDetails.size(); i++){
                // One encoded id is built per rule and reused in the status, edit and delete
                // handlers of this panel.
                String encodedId = CodecUtil.base64Encode(notificationDetails.get(i).getId().toString());

                /*
                    Corresponding notification status active or not - this value will help in generation the Status button accordingly
                    Parameters: <button id = isActive<i>, data-report-id = status, color = notification id status css color, onclick = performCRUD<> -> responsible for performing CRUD operations
                 */
                String isActive = notificationDetails.get(i).getStatus().equals("true") ?
                        "<i class=\"fa fa-toggle-on\" id=\"isActive"+i+"\" data-report-id=\"false\" style=\"color: #72C02C;\" aria-hidden=\"true\" onclick=\"performCRUD('STATUS', '"+encodedId+"', '#isActive"+i+"')\" ></i>"
                        :
                        "<i class=\"fa fa-toggle-off\" id=\"isActive"+i+"\" data-report-id=\"true\" style=\"color: #444444;\" aria-hidden=\"true\" onclick=\"performCRUD('STATUS', '"+encodedId+"', '#isActive"+i+"')\"></i>";

                // Only the exact status "true" yields the green toggle-on icon, and any other
                // value yields toggle-off. The icon's data-report-id carries the opposite of the
                // current status. Blurring applies only for exactly "false", so a status that is
                // neither value shows toggle-off without blur.
                String blurClass = notificationDetails.get(i).getStatus().equals("false") ? "disabledBlur" : "";

                // If the application name is not present, an empty name is shown.
                String appName = notificationDetails.get(i).getApp().length() != 0 ? notificationDetails.get(i).getApp() : "";

                builder.append("<div class=\"box box-notification box-27-d box-50-t box-100-m "+blurClass+"\" id='"+i+"'>\n")
                        // Adding HostName and Application Name
                        .append("				<div class=\"top\">\n")
                        .append("					<div class=\"text\">\n")
                        .append("						<h3 class=\"server\">"+escapeHtml(notificationDetails.get(i).getHost())+"</h3>\n")
                        .append("						<h3 class=\"id\">"+escapeHtml(appName)+"</h3>\n")
                        .append("					</div>\n")
                        // Adding Appropriate Actions to each notification
                        .append("					<span class=\"btn-menu\">"+isActive+"\n")
                        .append("<a href=\"#edit_notification\" rel=\"modal:open\" onclick=\"editNotification(\'"+encodedId+"\', \'"+escapeJsString(notificationDetails.get(i).getHost())+"\', \'"+escapeJsString(notificationDetails.get(i).getApp())+"\', \'"+escapeJsString(notificationDetails.get(i).getEmails())+"\', \'#isActive"+i+"\')\"> <i class=\"fa fa-pencil\" aria-hidden=\"true\"></i></a>\n" +
                                "<a href=\"#delete_notification\" rel=\"modal:open\" onclick=\"deleteNotification('"+encodedId+"')\"><i class=\"fa fa-trash-o\" aria-hidden=\"true\"></i></a></span>\n")
                        .append("				</div>\n")
                        // Adding the Email Address' corresponding to the notification
                        .append("					<div class=\"info\">\n")
                        .append("						<p>People who will get notified:</p>\n")
                        .append("			<ul class=\"notification-list\">\n");

                // When a rule has more than one address, a comma follows each address except the
                // third. After the third address, if more remain, a "more" item shows how many are
                // left and passes the whole list to createEmails. For example, five addresses give
                // three entries followed by "+ 2 more", and the break then ends the loop.
                for(int j=0; j<notificationDetails.get(i).getEmails().size(); j++){
                    builder.append("			<li>").append(escapeHtml(notificationDetails.get(i).getEmails().get(j)) + ((notificationDetails.get(i).getEmails().size() > 1 && j != 2) ? "," : ""))
                            .append("				</li>\n");
                    // Displaying first three email address' only.
                    if(j == 2 && (notificationDetails.get(i).getEmails().size() - 3) != 0){
                        builder.append("			<li class=\"more\">")
                                .append("					+ <a href=\"#notification-list-modal\" id=\"emails"+j+"\" rel=\"modal:open\" onclick=\"createEmails(\'" + escapeJsString(notificationDetails.get(i).getEmails()) + "\')\">"+ (notificationDetails.get(i).getEmails().size() - 3) +" more</a>")
                                .append("				</li>\n");
                        break;
                    }
                }
                builder.append("			</ul>\n")
                        .append("			</div>\n")
                        .append("		</div>\n");
            }
            return builder.toString();
        } catch (Exception e){
            // An exception for any rule discards every panel built so far, so the whole method
            // returns an empty string after logging.
            s_logger.error("Failed to build Notification Panels: " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /**
     * Replaces the five HTML-special characters with entity references and copies every other
     * character unchanged. A null value becomes the text "null" through String.valueOf.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJsString(Object value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == ' ' || c == '@' || c == '.' || c == ',' || c == '-' || c == '_') {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }
}
