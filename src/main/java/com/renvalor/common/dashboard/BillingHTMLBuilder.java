/*
 * Builds the HTML table rows for a user's billing history for one product, one row per stored
 * bill. buildBillingTable loads the bills through GCBillDAO and formats each one with the static
 * getters above it. Each getter catches its own exceptions, logs them and returns a fallback
 * string, so one bad field never stops a row. Paid bills get a receipt download link; other bills
 * show their failure reason instead.
 */
package com.renvalor.common.dashboard;

import com.renvalor.common.entity.SubscriptionType;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class will be used to build the table that renders all the bills from the
 *	historical data
 */


public class BillingHTMLBuilder {
	
	public static final Logger s_logger = LogManager.getLogger(BillingHTMLBuilder.class);
	
    /**
     * Uses the formatter the caller passes in, so one instance is shared by every row of a table.
     * Any exception is logged and gives an empty cell.
     */
    public static String generateBillDate(GCBillData billdata , SimpleDateFormat DATE_FORMAT) {
        try {
        	return DATE_FORMAT.format(billdata.getBillingDate());
        }catch (Exception e) {
        	s_logger.error("Failed to computeDate: " + ExceptionUtil.getDetails(e));
        	return "";
        }
    }
    
    /**
     * A null product gives "N/A"; an exception gives an empty string.
     */
    public static String getProductName(GCBillData billData) {
    	try {
			if (billData.getProduct() == null) {
				return "N/A";
			}
			// Any product other than GC_EASY or HEAP_HERO, even an unknown one, is shown as FAST_THREAD.
			String productName = billData.getProduct().equals(App.GC_EASY.toString())
					? App.GC_EASY.toString() : billData.getProduct().equals(App.HEAP_HERO.toString())
					? App.HEAP_HERO.toString() : App.FAST_THREAD.toString();
			return productName;
		} catch (Exception e) {
			s_logger.error("Failed to get product name: " + ExceptionUtil.getDetails(e));
			return "";
		}
    }
    
    /**
     * An invalid plan value gives "N/A". Only a case-insensitive match on the PRO constant's text
     * shows that text; any other valid value is shown as that text followed by " ++", so "pro"
     * shows PRO and "basic" shows PRO ++.
     */
    public static String getPlanType(GCBillData billData) {
    	try {
			if (!StringUtil.isValid(billData.getPlanType())) {
				return "N/A";
			}
			return SubscriptionType.PRO.toString().equalsIgnoreCase(billData.getPlanType())
					? SubscriptionType.PRO.toString()
					: SubscriptionType.PRO.toString() + " ++";
			
		} catch (Exception e) {
			s_logger.error("Failed to get plan type: " + ExceptionUtil.getDetails(e));
			return "N/A";
		}
    }
    
    /**
     * Only positive amounts are shown, so 49 gives "49" and 0 or a negative amount gives "N/A".
     * The caller wraps the result as "$" + value + ".00".
     */
    public static String getAmount(GCBillData billData) {
    	try {
			return (billData.getAmount() > 0) ? String.valueOf(billData.getAmount())
					: "N/A";
		} catch (Exception e) {
			s_logger.error("Failed to get Amount: " + ExceptionUtil.getDetails(e));
			return "";
    	}
    }
    
    /**
     * The status enum's text is used, so it can be compared with PaymentStatus names.
     */
    public static String getStatus(GCBillData billData) {
    	try {
			return (billData.getStatus() != null) ? String.valueOf(billData.getStatus())
					: "N/A";
		} catch (Exception e) {
			s_logger.error("Failed to get status: " + ExceptionUtil.getDetails(e));
			return "";
    	}
    }
    
    /**
     * A missing invoice number gives "N/A", and that text is what gets encoded into the receipt
     * link.
     */
    public static String getInvoiceNo(GCBillData billData) {
    	try {
			return (billData.getInvoiceNumber() != null) ? String.valueOf(billData.getInvoiceNumber())
					: "N/A";
		} catch (Exception e) {
			s_logger.error("Failed to get receipt number: " + ExceptionUtil.getDetails(e));
			return "";
    	}
    }
    
    public static String getFailureReason(GCBillData billData) {
    	try {
			return (billData.getFailureReason() != null) ? billData.getFailureReason()
					: "N/A";
		} catch (Exception e) {
			s_logger.error("Failed to get failure reason: " + ExceptionUtil.getDetails(e));
			return "";
    	}
    }

    /**
     * Returns only the <tr> rows, not the surrounding table. It returns an empty string for a null
     * user, a non-positive id, no bills, or any failure outside the row loop.
     */
    public static String buildBillingTable(User user, App product , HttpServletRequest request){
    	try {
    		// A new formatter is made for each call and shared by all rows; the pattern gives an
    		// abbreviated month, an unpadded day and a four-digit year.
    		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy");
    		StringBuilder builder = new StringBuilder();
    		
			// This is checked before the DAO is created, so invalid users never reach the query.
			if (user == null || user.getUserId() <= 0) {
				return "";
			}
			
			GCBillDAO billDao = new GCBillDAO();
    		// Bills are selected by user id and by the product enum's text.
    		List<GCBillData> billData = billDao.selectByProductType(user.getUserId(), product.toString());

    		if(billData == null || billData.size() == 0) {
    			return "";
    		}
    		
            // loop @billData
    		for(GCBillData bill : billData) {
    			try {
    				// Null entries in the list are skipped without adding a row.
    				if(bill == null) {
    					continue;
    				}
    				// Only a case-insensitive match on the PAID status gets a download link.
    				if(getStatus(bill).equalsIgnoreCase(PaymentStatus.PAID.toString())) {
	    				// The receipt link passes the Base64-encoded invoice number as id and the
	    				// Base64-encoded display product name as a.
	    				builder.append("<tr>")
	    						.append("<td>" + generateBillDate(bill, DATE_FORMAT) + "</td>")
	    						.append("<td>" + getProductName(bill) + "</td>")
	    						.append("<td>" + getPlanType(bill) + "</td>")
	    						.append("<td>" + "$" + getAmount(bill) + ".00</td>")
	    						.append("<td>" + getStatus(bill) + "</td>")
	    						.append("<td>" +
	    								"<a class=\"btn btn-xs btn-tumblr\" target=\"_blank\" "
	    								+ "id=\"invoice_num\" "
	    								+ "href=\"./payment-invoice-receipt.jsp?id=" + 
	    								CodecUtil.base64Encode(getInvoiceNo(bill)) +
	    								"&" + "a" + "=" + CodecUtil.base64Encode(getProductName(bill)) +
	    								"\" style=\"left: 15px;\">" + "Download" + "</a>"
	    								+ "</td>")		
	    						.append("</tr>");
    				} else {
    					// The status cell adds the failure reason in a small bold label, and the
    					// action cell reads N/A.
    					builder.append("<tr>")
	    						.append("<td>" + generateBillDate(bill, DATE_FORMAT) + "</td>")
	    						.append("<td>" + getProductName(bill) + "</td>")
	    						.append("<td>" + getPlanType(bill) + "</td>")
	    						.append("<td>" + "$" + getAmount(bill) + ".00</td>")
	    						.append("<td>" + getStatus(bill) + " <label style='font-size: 10px;'><strong>(" +
	    								getFailureReason(bill) + ")</strong></label>" + "</td>")
	    						.append("<td>" + " N/A " + "</td>")
	    						.append("</tr>");
    				}
    		} catch (Exception e) {
    			// The error is logged and the loop goes on to the next bill, so rows already built
    			// are kept.
    			s_logger.error("Failed to build a row: " + ExceptionUtil.getDetails(e));
    		}
    		}
    		return builder.toString();
    	} catch (Exception e) {
    		s_logger.error("Failed to build Bill Table: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

}
