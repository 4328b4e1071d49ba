/*
 * Base for OAuth 2 authorization URLs. GenericUrl turns each @Key field into a query parameter;
 * client_id and redirect_uri map from camel-case fields, and each subclass fixes the type value.
 */
package com.google.api.client.auth.oauth2;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.util.Key;

public abstract class AbstractAuthorizationRequestUrl extends GenericUrl {

    @Key("client_id")
    public String clientId;

    @Key("redirect_uri")
    public String redirectUri;

    @Key
    public String scope;

    @Key
    public String state;

    @Key
    public final String type;

    AbstractAuthorizationRequestUrl(
            String type, String encodedAuthorizationServerUrl) {
        super(encodedAuthorizationServerUrl);
        this.type = type;
    }
}
