/*
 * Authorization request URL whose type parameter is always web_server.
 */
package com.google.api.client.auth.oauth2;

public class WebServerAuthorizationRequestUrl extends AbstractAuthorizationRequestUrl {


    public WebServerAuthorizationRequestUrl(String encodedAuthorizationServerUrl) {
        super("web_server", encodedAuthorizationServerUrl);
    }
}
