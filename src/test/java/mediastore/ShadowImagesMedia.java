/*
 * Stands for the device's MediaStore.Images.Media.getBitmap, which reads the uri's stream (so an
 * album without art gives FileNotFoundException). Robolectric's own shadow makes up a bitmap for
 * any uri without asking the media store. Set for every test in robolectric.properties.
 */
package mediastore;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowImagesMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
