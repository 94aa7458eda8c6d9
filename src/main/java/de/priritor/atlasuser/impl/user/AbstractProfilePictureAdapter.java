package de.priritor.atlasuser.impl.user;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Naming and type detection shared by the products' picture adapters. Pictures stored here are
 * named "atlas-user-" plus their hash, which is how the adapters find and clean them up.
 */
public abstract class AbstractProfilePictureAdapter implements ProfilePictureAdapter {

    private static final String FILENAME_PREFIX = "atlas-user-";

    @Nonnull
    protected String getFilename(@Nonnull String hash) {
        return FILENAME_PREFIX + hash;
    }

    /**
     * Tells png, jpeg, gif and svg apart by the image's leading bytes; anything else, including
     * text that is no Base64, is application/octet-stream.
     */
    @Nonnull
    protected String detectMimeType(@Nonnull String base64) {
        final byte[] image;
        try {
            image = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return "application/octet-stream";
        }
        if (startsWith(image, 0x89, 'P', 'N', 'G')) {
            return "image/png";
        }
        if (startsWith(image, 0xFF, 0xD8, 0xFF)) {
            return "image/jpeg";
        }
        if (startsWith(image, 'G', 'I', 'F', '8')) {
            return "image/gif";
        }
        final String text = new String(image, StandardCharsets.UTF_8).trim();
        if (text.startsWith("<svg") || (text.startsWith("<?xml") && text.contains("<svg"))) {
            return "image/svg+xml";
        }
        return "application/octet-stream";
    }

    private static boolean startsWith(byte[] image, int... magic) {
        if (image.length < magic.length) {
            return false;
        }
        for (int i = 0; i < magic.length; i++) {
            if ((image[i] & 0xFF) != magic[i]) {
                return false;
            }
        }
        return true;
    }
}
