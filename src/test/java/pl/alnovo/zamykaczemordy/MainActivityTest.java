package pl.alnovo.zamykaczemordy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithReaderUpdates() throws Exception {
        // Building the page sets the device's WebView package and release signers before the
        // activity starts.
        ReaderPage page = new ReaderPage();
        assertNotNull(page.activity.getBridge().getPlugin("ReaderUpdates"));
        assertEquals("https://localhost", shadowOf(page.activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
