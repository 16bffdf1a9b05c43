/*
 * Checks that the web search screen loads a Google search for its "search_item" extra. A
 * ProgressBar is shown at first, and only the WebView remains once the page has finished.
 */
package com.pelrabex.apps.proplayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelrabex.apps.proplayer.R;
import com.pelrabex.apps.proplayer.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongWebSearchActivityTest {

    @Test
    public void loadsTheWebSearchForItsExtraAndShowsThePageOnceLoaded() throws Exception {
        TestMedia.setUp();
        SongWebSearchActivity screen = Robolectric.buildActivity(SongWebSearchActivity.class,
                new Intent().putExtra("search_item", "Ann Arbor")).setup().get();
        ViewGroup page = screen.findViewById(R.id.webSongSearchViewBase);
        assertTrue(page.getChildAt(0) instanceof ProgressBar);
        String url = shadowOf(screen.webView).getLastLoadedUrl();
        // The space in the extra is encoded as %20 in the query.
        assertEquals("https://www.google.com/search?q=Ann%20Arbor&num=10", url);

        // Robolectric's WebView loads no real page, so the client's onPageFinished is called by
        // hand.
        shadowOf(screen.webView).getWebViewClient().onPageFinished(screen.webView, url);
        // Finishing the page removes the progress bar and leaves the WebView as the only child.
        assertEquals(1, page.getChildCount());
        assertSame(screen.webView, page.getChildAt(0));
    }
}
