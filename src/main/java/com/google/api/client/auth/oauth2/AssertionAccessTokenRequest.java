/*
 * Token request that adds assertion, assertion_type and scope as @Key fields to those of
 * AccessTokenRequest.
 */
package com.google.api.client.auth.oauth2;

import com.google.api.client.util.Key;

public class AssertionAccessTokenRequest extends AccessTokenRequest {


    @Key
    public String assertion;

    @Key("assertion_type")
    public String assertionType;

    @Key
    public String scope;

    public AssertionAccessTokenRequest(String encodedAuthorizationServerUrl) {
        super(encodedAuthorizationServerUrl);
    }
}
