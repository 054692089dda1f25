/*
 * Posts 50,000 random bytes through UploadTask and checks that the file written under
 * stubs/run/uploads matches them byte for byte. The test runs under its own Robolectric runner,
 * which keeps the org.apache.http classes out of the sandbox class loader.
 */
package com.melvofen.globehydrology.net;

import static com.melvofen.globehydrology.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Needs the stub servers (stubs/start.sh). */
@RunWith(UploadTaskTest.WholeApacheHttp.class)
public class UploadTaskTest {

    /**
     * On a device the platform's Apache HTTP classes are one whole. android-all holds only a part of
     * them, whose https socket factory does not fit the library's connection code, so here the
     * library's classes serve alone. Naming that class also keeps this sandbox apart from the others.
     */
    public static class WholeApacheHttp extends RobolectricTestRunner {
        public WholeApacheHttp(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Starts from the default configuration for the method, so only the org.apache.http
            // classes are treated differently and the rest of the sandbox is set up as
            // RobolectricTestRunner sets it.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                    .doNotAcquirePackage("org.apache.http.").build();
        }
    }

    @Test
    public void aPictureIsPostedToTheUploadUrlByteForByte() throws Exception {
        byte[] picture = new byte[50000];
        new Random().nextBytes(picture);
        // A nanoTime guid gives each run its own file name, so a picture left by an earlier run
        // cannot satisfy the wait below.
        String guid = Long.toString(System.nanoTime());
        // The expected name is the three leading constructor arguments joined by dashes, plus
        // ".jpg", in the uploads folder of the servers' run directory.
        File stored = new File("stubs/run/uploads/12-site-" + guid + ".jpg");
        new UploadTask("12", "site", guid, 90).execute(picture);
        // File.length() is 0 while the file does not exist, so the wait also covers the upload
        // finishing after execute returns or a part-written file.
        waitFor("the stored picture", () -> stored.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(stored.toPath()));
    }
}
