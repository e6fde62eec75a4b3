/*
 * Reads all blocked e-mail domains from block_list in one query and returns them as BlockListData
 * objects, one per row, in the order the database returns them; no filtering or caching happens
 * here.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.BlockListData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for block_list: e-mail domains refused for trials.
 */
public class BlockListDAO {

	private static final Logger s_logger = LogManager.getLogger(BlockListDAO.class);

	private static final String SELECT_ALL_SQL = "SELECT bad_domain_name FROM block_list";

	public List<BlockListData> selectAll() {

		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement selector = cxn.prepareStatement(SELECT_ALL_SQL)) {
			ResultSet resultSet = selector.executeQuery();
			List<BlockListData> list = new ArrayList<>();
			while (resultSet.next()) {
				BlockListData data = new BlockListData();
				data.setBadDomainName(resultSet.getString("bad_domain_name"));
				list.add(data);
			}
			// An empty table gives an empty list, not null.
			return list;
		} catch (Exception e) {
			s_logger.error("Failed to select block list, because of: " + ExceptionUtil.getDetails(e));
			// Any failure, from getting the connection to reading a row, is logged and then ends
			// as this exception, so callers never receive a partial list.
			throw new IllegalStateException("Sorry, couldn't retrieve the block list");
		}
	}
}
