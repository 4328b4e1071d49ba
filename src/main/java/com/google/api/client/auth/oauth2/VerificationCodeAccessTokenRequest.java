/*
 * Token request that exchanges a verification code, sent together with its redirect_uri as @Key
 * fields.
 */
package com.google.api.client.auth.oauth2;

import com.google.api.client.util.Key;

public class VerificationCodeAccessTokenRequest extends AccessTokenRequest {

    @Key
    public String code;

    @Key("redirect_uri")
    public String redirectUri;

    public VerificationCodeAccessTokenRequest(String encodedAuthorizationServerUrl) {
        super(encodedAuthorizationServerUrl);
    }
}
