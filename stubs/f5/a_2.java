// Stands in for androidx core's typeface file helpers (TypefaceCompatUtil): a temp file in the
// cache folder, and copying a raw resource or a stream into it.
package f5;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class a_2 {
    public static File p(Context context) {
        try {
            return File.createTempFile(".font", null, context.getCacheDir());
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean i(File file, Resources resources, int id) {
        try (InputStream in = resources.openRawResource(id)) {
            return j(file, in);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean j(File file, InputStream in) {
        try (OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
