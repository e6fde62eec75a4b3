/*
 * Checks that PaginationServlet answers a DataTables POST with one page of the signed-in user's GC
 * reports as JSON. The test inserts three reports straight into gc_report for a new user, then
 * posts a JSON body that asks for two rows. It expects the draw counter to be echoed, the totals
 * to count all three rows and names with non-ASCII letters to come through intact.
 */
package com.renvalor.common.pagination.servlet;

import static com.renvalor.AcctTestSupport.email;
import static com.renvalor.AcctTestSupport.newUser;
import static com.renvalor.AcctTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.App;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The dashboard's report table: one page of the signed-in user's saved GC reports as DataTables JSON.
 */
class PaginationServletTest {

	@Test
	void pagesUsersReports() throws Exception {
		// A fresh user with a unique email, so reports from other tests don't count toward this
		// user's totals.
		User user = newUser(email("pages"), "Secret@1");
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement insert = cxn.prepareStatement("INSERT INTO gc_report (user_id, o_file_name, file_path, report_type, status, throughput, "
						+ "avg_pause_time, max_pause_time, problems, uploaded_date) VALUES (?, ?, ?, 'WEB', 'GOOD', 99.5, 0.01, 0.2, '', now())")) {
			// Each name contains "é", so the JSON check at the end catches a lost character
			// anywhere between database and response.
			for (String name : new String[] {"first-é.log", "second-é.log", "third-é.log"}) {
				insert.setInt(1, user.getUserId());
				insert.setString(2, name);
				insert.setString(3, "archived/2026/1/1/--" + name);
				insert.execute();
			}
		}
		// The session holds the user, so the servlet pages that user's reports.
		MockHttpServletRequest request = request(App.GC_EASY, user);
		// The body asks for rows 0 and 1 of the user's reports, newest upload first, with an empty
		// search; draw 3 is an arbitrary counter that the response must echo.
		request.setContent(("{\"draw\":3,\"start\":0,\"length\":2,\"search\":{\"value\":\"\"},\"order\":[{\"column\":0,\"dir\":\"desc\"}],"
				+ "\"columns\":[{\"name\":\"uploaded_date\"}],\"module\":\"GC_REPORT\",\"app\":\"GC_EASY\",\"reportType\":\"WEB\"}").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new PaginationServlet().doPost(request, response);

		JSONObject json = new JSONObject(response.getContentAsString());
		// The raw response is the failure message, so a broken answer shows what came back.
		assertEquals(3, json.getInt("draw"), response.getContentAsString());
		// recordsTotal counts all three inserted rows, and recordsFiltered matches it because the
		// search value is empty.
		assertEquals(3, json.getInt("recordsTotal"));
		assertEquals(3, json.getInt("recordsFiltered"));
		// Only two rows, because length in the request limits the page to 2.
		assertEquals(2, json.getJSONArray("data").length());
		assertTrue(json.getJSONArray("data").toString().contains("-é.log"), "names keep their non-ASCII letters");
	}
}
