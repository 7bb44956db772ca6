/*
 * Plain stand-in for AndroidX's exifinterface library (not served by any registry reachable here):
 * only the members Glide calls when it reads an image's orientation. It reads the image's tags
 * through the platform's own android.media.ExifInterface.
 */
package androidx.exifinterface.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface {
    private final android.media.ExifInterface exif;

    public ExifInterface(InputStream in) throws IOException {
        exif = new android.media.ExifInterface(in);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
