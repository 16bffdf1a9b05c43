/*
 * Stands for the device taking a copy of each intent that starts a service, at the call: the app
 * may change and reuse its intent right after (LatestAddedAdapter does), and Robolectric otherwise
 * keeps the caller's object. Set for every test in robolectric.properties.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceStart extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return super.startService(new Intent(service));
    }
}
