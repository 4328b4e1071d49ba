/*
 * Token request that sends a resource owner's username, password and scope as @Key fields
 * alongside AccessTokenRequest's.
 */
package com.google.api.client.auth.oauth2;

import com.google.api.client.util.Key;

public class ResourceOwnerCredentialsAccessTokenRequest extends AccessTokenRequest {


    @Key
    public String username;

    @Key
    public String password;

    @Key
    public String scope;

    public ResourceOwnerCredentialsAccessTokenRequest(String encodedAuthorizationServerUrl) {
        super(encodedAuthorizationServerUrl);
    }
}
