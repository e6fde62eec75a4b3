/*
 * Names where uploaded files are kept, and isStorageS3 reads the choice stored in the session
 * under "storage", answering false when the session holds none or the lookup fails.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public enum Storage {
	S3,
	LOCAL_DISK;

	public static final String STORAGE = "storage";
	
	public static boolean isStorageS3(HttpSession session, HttpServletRequest request) {
		try {
			Storage storage = (Storage)session.getAttribute(STORAGE);
			if(storage == null)
				throw new IllegalArgumentException(UserErrorUtil.sessionExpiredMsg(request));
			
			return storage != null? storage.equals(S3) : Boolean.FALSE;
		} catch(Exception e) {}
		
		return Boolean.FALSE;
	}
}
