/*
 * Chooses an S3 or local-disk reader from a storage label and a stored path.
 */
package com.renvalor.runmetrics.reader;

import com.renvalor.entity.StorageType;
import com.renvalor.runmetrics.receiver.RunReceiverServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.util.StringUtil;

public class StorageReaderFactory {

    /**
     * S3 uses filePath as the key prefix unchanged, while LOCAL first maps it through
     * RunReceiverServlet.storageFilePath. An invalid or unrecognised label, or a StorageType
     * without a case here, falls through to the default, which depends on AppOffering.isFree().
     */
    public static StorageReader selectStorageReader(String storage, String filePath) {
        if (StringUtil.isValid(storage)) {
            StorageType storageType = StorageType.fromText(storage);

            if (storageType != null) {
                switch (storageType) {
                    case S3:
                        return new S3StorageReader(filePath);
                    case LOCAL:
                        return new LocalStorageReader(RunReceiverServlet.storageFilePath(filePath));
                }
            }
        }

        // default value
        return AppOffering.isFree() ? new S3StorageReader(filePath) : new LocalStorageReader(RunReceiverServlet.storageFilePath(filePath));
    }
}
