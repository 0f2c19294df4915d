/*
 * Holds only the token string and its own copy of the permission list.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): a token with its permissions. */
public final class AccessToken {
    final String token;
    final List<String> permissions;

    private AccessToken(String token, List<String> permissions) {
        this.token = token;
        this.permissions = permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions);
    }

    /**
     * The dates and source are not kept: the stand-in's tokens don't expire.
     */
    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, Object accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, permissions);
    }
}
