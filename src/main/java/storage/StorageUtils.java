package storage;

import android.content.Context;

import java.io.File;

import uk.org.xibo.xmds.DeviceIdentity;

public final class StorageUtils {
    /**
     * The named file in the display's storage: the custom storage path when one is in use, else
     * the app's files folder.
     */
    public static File getFile(Context context, String name) {
        return new File(DeviceIdentity.useCustomStorage ? DeviceIdentity.customStoragePath : context.getFilesDir().getPath(), name);
    }
}
