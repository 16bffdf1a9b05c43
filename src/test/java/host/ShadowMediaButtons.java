/*
 * Stands for the system's media session service, which hands a media button that a controller
 * dispatches to the callback of that controller's session; Robolectric's controller drops it.
 * Set with @Config(shadows = ...) by the tests that press a media button.
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;
import android.os.RemoteException;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public final class ShadowMediaButtons {

    /**
     * Filled in construction order by Session's constructor and searched by Controller, which is
     * how a dispatched button finds its session.
     */
    private static final List<MediaSession> sessions = new ArrayList<>();

    private ShadowMediaButtons() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        MediaSession session;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // The session is added only after the super constructor has run, so the stored object
            // is already set up when a controller later reads its token.
            sessions.add(session);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent key) throws RemoteException {
            for (MediaSession session : sessions) {
                // Tokens are matched by identity, so a button is delivered only when the
                // controller holds the same token object that the session returns.
                if (session.getSessionToken() == controller.getSessionToken()) {
                    // The session's private callback stub is read by reflection. The key goes to
                    // it wrapped in an ACTION_MEDIA_BUTTON intent, with this process's pid and uid
                    // as the sender.
                    ISessionCallback callback = ReflectionHelpers.getField(session, "mCbStub");
                    Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key);
                    callback.onMediaButtonFromController(controller.getPackageName(), Process.myPid(),
                            Process.myUid(), button);
                    return true;
                }
            }
            // False means no recorded session owns the controller's token, so the button was not
            // delivered.
            return false;
        }
    }
}
