/*
 * Turns an image chosen through a picker result into Base64 text, through one shared instance.
 * Every failure ends as an empty result, so callers cannot tell a cancelled pick from an
 * unreadable file.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageBase64Helper {
    private static final ImageBase64Helper INSTANCE = new ImageBase64Helper();

    public static ImageBase64Helper getInstance() {
        return INSTANCE;
    }

    /**
     * Reads the picked image (the result intent's content Uri) and returns its bytes as Base64.
     * A cancelled pick (no intent or no Uri) or an unreadable image gives "".
     */
    public String getImageBase64(Activity activity, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return "";
        }
        // try-with-resources closes the stream on every return path, including the early exit just
        // below.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The content resolver may hand back no stream, and that case is treated like a
            // cancelled pick.
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Reads 8 KiB chunks until -1, so the image size need not be known in advance.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return Base64Util.encodeToString(out.toByteArray());
        } catch (IOException e) {
            Logger.logError("读取图片失败:", e.getMessage());
            return "";
        }
    }
}
