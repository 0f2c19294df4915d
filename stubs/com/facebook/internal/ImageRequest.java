package com.facebook.internal;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): the address of a user's picture.
 * The stand-in's Graph is not on the network, so the address is on a reserved host that never
 * answers, and the picture views keep their placeholder.
 */
public class ImageRequest {

    public static URI getProfilePictureUrl(String userId, int width, int height) throws URISyntaxException {
        return new URI("https://graph.facebook.invalid/" + userId + "/picture?width=" + width + "&height=" + height);
    }
}
