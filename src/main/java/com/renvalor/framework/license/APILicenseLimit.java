/*
 * Per-request gate for FREE-offering API calls. It finds the key, looks up its api_access row, and
 * then reads or advances a usage count keyed by the row's user id rather than by the key. It
 * either returns true or throws, and never returns false.
 */
package com.renvalor.framework.license;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.dao.CurrentAPIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.common.entity.CurrentAPIAccessData;
import com.renvalor.entity.Pair;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.util.AppOffering;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * API quota of the FREE offering: a key from api_access may make max_count calls, counted in
 * current_api_usage. Other keys are left to the API's own authorization. A refusal is an
 * IllegalAccessException.
 */
public class APILicenseLimit {

	public static final String LIMIT_EXCEEDED_MSG = "You have reached the maximum number of API calls allowed for your API key.";

	public static boolean accept(HttpServletRequest request) throws IllegalAccessException {
		String apiKey = request.getParameter(PayloadReaderOne.API_KEY);
		// A key taken from the OU pair overrides the api_key request parameter.
		Pair<String, String> ouKey = BaseAPIServlet.extractOUKey(request);
		if (ouKey != null) {
			apiKey = ouKey.el1;
		}
		if (!AppOffering.isFree() || !StringUtil.isValid(apiKey)) {
			return true;
		}
		APIAccessData access = new APIAccessDAO().select(apiKey);
		if (access == null) {
			return true;
		}
		CurrentAPIAccessDAO usageDAO = new CurrentAPIAccessDAO();
		CurrentAPIAccessData usage = usageDAO.select(access.getUserId());
		// The first call for this user creates the usage row with a count of 1 and is allowed.
		if (usage == null) {
			usageDAO.insert(access.getUserId(), 1);
			return true;
		}
		// The check runs before the increment. With max_count 3, a stored count of 3 is refused,
		// while a count of 2 is raised to 3 and allowed.
		if (usage.getCurrentCount() >= access.getMaxCount()) {
			throw new IllegalAccessException(LIMIT_EXCEEDED_MSG);
		}
		usageDAO.incrementUsageCount(access.getUserId());
		return true;
	}
}
