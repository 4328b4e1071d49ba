/*
 * Parses the query string of a redirect URL, filling code along with the inherited error and state
 * fields.
 */
package com.google.api.client.auth.oauth2;

import com.google.api.client.util.Key;

public class WebServerAuthorizationResponse extends AbstractAuthorizationResponse {

    @Key
    public String code;

    public WebServerAuthorizationResponse(String redirectUrl) {
        super(redirectUrl, true);
    }
}
