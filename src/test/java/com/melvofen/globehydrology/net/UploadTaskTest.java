package com.melvofen.globehydrology.net;

import static com.melvofen.globehydrology.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the stub servers (stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    @Test
    public void aPictureIsPostedToTheUploadUrlByteForByte() throws Exception {
        byte[] picture = new byte[50000];
        new Random().nextBytes(picture);
        String guid = Long.toString(System.nanoTime());
        File stored = new File("stubs/run/uploads/12-site-" + guid + ".jpg");
        new UploadTask("12", "site", guid, 90).execute(picture);
        waitFor("the stored picture", () -> stored.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(stored.toPath()));
    }
}
