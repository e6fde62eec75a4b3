/*
 * Stores one rating record (id, transaction id, star rating, file path, email, comment and
 * timestamp) and derives a display line from its email address. presentablName takes the part
 * before "@" from name() and the first domain label from companyName(), HTML-escapes both, and
 * joins them into a fragment. Personal mail domains listed in the static set are dropped from the
 * company part.
 */
package com.renvalor.runmetrics.entity;

import com.renvalor.runmetrics.ui.RunViewRatingServlet;
import com.renvalor.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunReview {

    private static final Logger s_logger = LogManager.getLogger(RunViewRatingServlet.class);

    private long id;
    private String txnId;
    private int starRating;
    private String filePath;
    private String email;
    private String comment;
    private Date timeStamp;

    /**
     * Filled once by the static block below. It is compared exactly against the first domain
     * label, so matching is case-sensitive and "Gmail" is not ignored.
     */
    private static List<String> ignoreEmailDomains = new ArrayList<>();

    public String presentablName() {
        String name = null;
        String companyName = null;

        try {
            name = name();
            companyName = companyName();

            StringBuilder builder = new StringBuilder();

            if (StringUtil.isValid(name)) {
                builder.append("By ").append(escapeHtml(name));
            }

            if (StringUtil.isValid(companyName)) {
                builder.append(", <b>").append(escapeHtml(companyName)).append("</b>");
            }

            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to compute the presentableName: " + name + ", " + companyName);
        }

        return "";

    }

    // The presentable name is emitted as HTML, so user-supplied parts are escaped
    private static String escapeHtml(String value) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns everything before the first "@".
     */
    public String name() {
        if (!StringUtil.isValid(email)) {
            return "";
        }

        int endIndex = email.indexOf("@");
        return email.substring(0, endIndex);
    }

    public String companyName() {
        if (!StringUtil.isValid(email)) {
            return "";
        }

        int startIndex = email.indexOf("@");
        int endIndex = email.indexOf(".", startIndex);
        String companyName = email.substring(startIndex + 1, endIndex);

        if (ignoreEmailDomains.contains(companyName)) {
            return "";
        }

        return companyName;
    }

    static {
        ignoreEmailDomains.add("gmail");
        ignoreEmailDomains.add("yahoo");
        ignoreEmailDomains.add("hotmail");
        ignoreEmailDomains.add("me");
        ignoreEmailDomains.add("icloud");
    }

    public RunReview() {

    }

    public RunReview(String email) {
        this.email = email;
    }

    public int getStarRating() {
        return starRating;
    }

    public void setStarRating(int starRating) {
        this.starRating = starRating;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTimeStamp(Date date) {
        this.timeStamp = date;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }
}
