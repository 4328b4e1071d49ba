package com.google.api.client.auth.oauth2;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.GenericData;
import com.google.api.client.util.Key;

import java.io.IOException;

/**
 * Access token request: its @Key fields, and those of its subclasses, are posted form-encoded to
 * the authorization server URL.
 */
public class AccessTokenRequest extends GenericData {

    @Key("grant_type")
    public String grantType;

    @Key("client_id")
    public String clientId;

    @Key("client_secret")
    public String clientSecret;

    /** Encoded authorization server URL the request is posted to. */
    public final String encodedAuthorizationServerUrl;

    public AccessTokenRequest(String encodedAuthorizationServerUrl) {
        this.encodedAuthorizationServerUrl = encodedAuthorizationServerUrl;
    }

    public HttpResponse execute() throws IOException {
        return new NetHttpTransport().createRequestFactory()
                .buildPostRequest(new GenericUrl(encodedAuthorizationServerUrl), new UrlEncodedContent(this))
                .execute();
    }
}
