/*
 * Checks LinkHelper's downloads into the app's files folder and its flag files.
 * downloadFileWithChecksum keeps a file already on disk when its MD5 matches, with case ignored,
 * and otherwise fetches again and deletes the file when the digest differs; the server's request
 * count shows which of the two happened. checkFlagFile's two booleans are traced through their
 * four combinations.
 */
package com.obrevan.flashlight.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obrevan.flashlight.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LinkHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadKeepsAFileWhoseChecksumMatches() throws Exception {
        try (LocalServer server = new LocalServer("apk bytes")) {
            String path = LinkHelper.downloadFile(app, server.url("/files/offer.apk"), "/apk/");
            // The file name comes from the URL's last segment, placed in the given folder under
            // getFilesDir.
            assertEquals(new File(app.getFilesDir(), "apk/offer.apk").getPath(), new File(path).getPath());
            assertEquals("apk bytes", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
            String md5 = FileChecksum.computeMd5(new File(path));

            assertEquals(path, LinkHelper.downloadFileWithChecksum(app, server.url("/files/offer.apk"), "/apk/", md5.toUpperCase()));
            assertEquals(1, server.requests.size());
            assertEquals(null, LinkHelper.downloadFileWithChecksum(app, server.url("/files/offer.apk"), "/apk/", "0123456789abcdef0123456789abcdef"));
            assertEquals(2, server.requests.size());
            assertFalse(new File(path).exists());
        }
        // An unreachable address gives null instead of a path.
        assertEquals(null, LinkHelper.downloadFile(app, "http://127.0.0.1:9/offer.apk", "/apk/"));
    }

    @Test
    public void flagFilesAreMadeFoundAndRemoved() {
        assertFalse(LinkHelper.checkFlagFile(app, "shown", false, false));
        // The first create returns false and the second true, so the result reports whether the
        // flag file already existed.
        assertFalse(LinkHelper.createFlagFile(app, "shown"));
        assertTrue(LinkHelper.createFlagFile(app, "shown"));
        assertTrue(new File(app.getFilesDir(), ".tmp/id/shown.i").exists());

        // With the last argument true, a found flag is removed, so the next plain check is false.
        assertTrue(LinkHelper.checkFlagFile(app, "shown", false, true));
        assertFalse(LinkHelper.checkFlagFile(app, "shown", false, false));
        // With the third argument true, a missing flag is created and reported as present, as the
        // following plain check confirms.
        assertTrue(LinkHelper.checkFlagFile(app, "shown", true, false));
        assertTrue(LinkHelper.checkFlagFile(app, "shown", false, false));
    }
}
