/*
 * Authorization request URL whose type parameter is always user_agent.
 */
package com.google.api.client.auth.oauth2;

public class UserAgentAuthorizationRequestUrl extends AbstractAuthorizationRequestUrl {


    public UserAgentAuthorizationRequestUrl(String encodedAuthorizationServerUrl) {
        super("user_agent", encodedAuthorizationServerUrl);
    }
}
