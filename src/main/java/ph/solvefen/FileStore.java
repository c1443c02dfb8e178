/*
 * Saves and loads text files by name in the app's private files directory. writeFile stores a
 * string as bytes, and readFile reads those bytes back and decodes them as UTF-8. Both methods
 * catch every Throwable and rethrow it unchanged through sneakyThrow, so callers see checked I/O
 * failures propagate without a throws clause.
 */
package ph.solvefen;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStore {


    /**
     * Replaces the whole file with the new content. content.getBytes() uses the platform default
     * charset, which is UTF-8 on Android and so matches readFile. A null content throws
     * NullPointerException, which is rethrown unchanged.
     */
    public void writeFile(Context context,String fileName, String content) {
        try {
            String fileNamePath = context.getFilesDir().getAbsolutePath()+ File.separator+fileName;
            File file = new File(fileNamePath);
            if (!file.exists()) {
                file.createNewFile();
            }


            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileNamePath);
                fos.write(content.getBytes());
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String readFile(Context context,String fileName) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileInputStream fis = null;
            byte[] bytes = new byte[1024];
            try {
                File file = new File(context.getFilesDir().getAbsolutePath()+File.separator +fileName);
                if (!file.exists()) {
                    // A missing file gives an empty string rather than an error, so callers cannot
                    // tell an absent file from an empty one.
                    return "";
                }
                fis = new FileInputStream(file);
                int len = fis.read(bytes);
                // Reads in chunks of up to 1024 bytes and stops as soon as read returns 0 or -1; the text is
                // decoded once at the end, so a character split across two chunks stays whole.
                while (len > 0) {
                    out.write(bytes, 0, len);
                    len = fis.read(bytes);
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
            return out.toString("utf-8");
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)" so the
        // compiler sees the method end.
        throw (T) thrown;
    }
}
