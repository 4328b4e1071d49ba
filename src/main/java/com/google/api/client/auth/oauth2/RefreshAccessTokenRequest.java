/*
 * Token request that adds the refresh_token parameter to AccessTokenRequest's own fields.
 */
package com.google.api.client.auth.oauth2;

import com.google.api.client.util.Key;

public class RefreshAccessTokenRequest extends AccessTokenRequest {

    @Key("refresh_token")
    public String refreshToken;

    public RefreshAccessTokenRequest(String encodedAuthorizationServerUrl) {
        super(encodedAuthorizationServerUrl);
    }
}
