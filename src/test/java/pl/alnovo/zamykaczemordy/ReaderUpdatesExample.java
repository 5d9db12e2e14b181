package pl.alnovo.zamykaczemordy;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start of the update jobs: run it with -Dtest=ReaderUpdatesExample while stubs/ReleaseServer.java serves target/release. */
@RunWith(RobolectricTestRunner.class)
public class ReaderUpdatesExample {
    @Test
    public void run() throws Exception {
        ReaderPage page = new ReaderPage();
        shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(true);
        page.send("addListener", "{\"eventName\":\"progress\"}");
        page.call("check");
        page.call("download");
        page.call("install");
        page.messages.forEach(System.out::println);
    }
}
