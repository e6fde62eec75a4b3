/*
 * Binds the generic local-storage DAO to notification rules. Records are kept in notification.txt
 * under StoreMan's root directory, and conversion in both directions goes through
 * NotificationRuleTransformer. All insert, update, delete and select behaviour comes from
 * LocalStorageDAO.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationLSDAO extends LocalStorageDAO<NotificationRule>{
	private static final Logger s_logger = LogManager.getLogger(NotificationLSDAO.class);

	//Storage file holding the notification rules
	public static final String STORAGE_PATH = StoreMan.rootDir() + StoreMan.path() + "entity" + StoreMan.path()+ "notification.txt";
	
	@Override
	public String getStoragePath() {
		return STORAGE_PATH;
	}

	@Override
	protected UniversalObject transformToUniversalObject(NotificationRule businessObject) {
		return NotificationRuleTransformer.transformToUniversalObject(businessObject);
	}

	@Override
	protected List<NotificationRule> transformToBusinessObjects(List<UniversalObject> uos) {
		return NotificationRuleTransformer.transformToNotifications(uos);
	}
}
