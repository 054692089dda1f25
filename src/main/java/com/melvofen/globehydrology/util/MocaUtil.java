/*
 * Static helpers that draw random strings from one shared SecureRandom, read a DOM attribute with
 * a fallback, and drain a stream into a UTF-8 string; they keep no other state, so they can be
 * called in any order.
 */
package com.melvofen.globehydrology.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.w3c.dom.Node;

/**
 * Small helpers shared by the app.
 */
public class MocaUtil {

    /**
     * One generator serves every call, and SecureRandom makes the drawn characters hard to
     * predict.
     */
    private static final Random RANDOM = new SecureRandom();

    private MocaUtil() {
    }

    /** The prefix followed by length characters drawn at random from the alphabet. */
    public static String randomString(String prefix, int length, String alphabet) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < length; i++) {
            // Each character is an independent uniform pick, so an empty alphabet makes nextInt(0)
            // throw, and a length of 0 or less returns just the prefix; prefix 000, length 2 and
            // alphabet 01 give one of 00000, 00001, 00010 or 00011.
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** The value of the node's attribute, or the default when the node has no such attribute. */
    public static String getNodeAttributeOrDefault(Node node, String attributeName, String defaultValue) {
        // getAttributes is null for nodes that are not elements, so those nodes also get the
        // default.
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? defaultValue : attribute.getNodeValue();
    }

    /** All that is left of the stream, read as UTF-8; the stream is closed. */
    public static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closing in finally releases the stream even when a read fails.
            in.close();
        }
    }
}
