/*
 * Holds one user review: an id, transaction id, star rating, file path, email, comment text and
 * timestamp. presentablName turns the email into an HTML credit line by splitting it into a local
 * part (name) and the first domain label (companyName). Company names in a fixed list of public
 * mail providers are suppressed, so only other domains are shown in bold.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Review {

	// ======================= Variables ==============================================
	final private static Logger s_logger = LogManager.getLogger(Review.class);
	private long id;
	private String txnId;
	private int starRating;
	private String filePath;
	private String email;
	private String comment;
	private Date timeStamp;
	private static List<String> ignoreEmailDomains = new ArrayList<String>();

	// ======================= Initialize =============================================
	static {
		ignoreEmailDomains.add("gmail");
		ignoreEmailDomains.add("yahoo");
		ignoreEmailDomains.add("hotmail");
		ignoreEmailDomains.add("me");
		ignoreEmailDomains.add("icloud");
	}

	// ======================= Methods ================================================
	
	/**
	 * User representation out of Email
	 */
	public String presentablName(){
		// Declared outside the try so the catch block can log whatever was computed before a
		// failure.
		String name = null;
		String companyName = null;		
		try {
			name = name();
			companyName = companyName();
			StringBuilder sb = new StringBuilder();
			if (StringUtil.isValid(name)) {
				sb.append("By ");
				sb.append(escapeHtml(name));
			}
			
			// When the name part is empty but the company part is valid, the result starts with ",
			// <b>" and has no "By" prefix.
			if (StringUtil.isValid(companyName)) {
				sb.append(", <b>");
				sb.append(escapeHtml(companyName));
				sb.append("</b>");
			}
			
			return sb.toString();
		} catch (Exception e) {
			s_logger.error("Failed to compute the presentableName: " + name + ", " +  companyName);
			return "";
		}
	}
	
	/**
	 * Escapes the five HTML-significant characters; "a<b" becomes "a&lt;b". text must not be null.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @return name
	 */
	public String name() {
		if (!StringUtil.isValid(email)) {
			return "";
		}
		
		int idx = email.indexOf("@");
		// With no "@", idx is -1 and substring throws.
		return email.substring(0, idx);
	}
	
	/**
	 * 
	 * @return company name
	 */
	public String companyName() {
		if (!StringUtil.isValid(email)) {
			return "";
		}
		
		int startIdx = email.indexOf("@");
		int endIdx = email.indexOf(".", startIdx);
		String companyName = email.substring(startIdx + 1, endIdx);

		if (ignoreEmailDomains.contains(companyName)) {
			return "";
		}
		
		return companyName;
	}
	
	public Review(){

	}
	
	public Review(String email){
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

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public Date getTimeStamp() {
		return timeStamp;
	}

}
