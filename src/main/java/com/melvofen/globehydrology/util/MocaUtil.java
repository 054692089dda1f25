package com.melvofen.globehydrology.util;

import java.security.SecureRandom;
import java.util.Random;

import org.w3c.dom.Node;

/**
 * Small helpers shared by the app.
 */
public class MocaUtil {

    private static final Random RANDOM = new SecureRandom();

    private MocaUtil() {
    }

    /** The prefix followed by length characters drawn at random from the alphabet. */
    public static String randomString(String prefix, int length, String alphabet) {
        StringBuilder sb = new StringBuilder(prefix);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** The value of the node's attribute, or the default when the node has no such attribute. */
    public static String getNodeAttributeOrDefault(Node node, String attributeName, String defaultValue) {
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? defaultValue : attribute.getNodeValue();
    }
}
