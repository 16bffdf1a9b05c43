/*
 * Stands for the app's package holding its assets: the build's resource package has none (aapt is
 * given no asset folder), so Typeface.createFromAsset, which finds nothing there and then throws
 * NotDirectoryException, reads the app's fonts from src/main/assets as the device reads them from
 * the package. Set with @Config(shadows = ...) by the tests whose screens load those fonts.
 */
package host;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.io.File;

@Implements(Typeface.class)
public class ShadowAppAssetFonts extends ShadowLegacyTypeface {

    @Implementation
    protected static Typeface createFromAsset(AssetManager assets, String path) {
        File font = new File("src/main/assets", path);
        return font.exists() ? createFromFile(font) : ShadowLegacyTypeface.createFromAsset(assets, path);
    }
}
