/*
 * Reads an OAuth 2 redirect URL into @Key fields. The constructor picks the raw query or the raw
 * fragment according to queryString and lets UrlEncodedParser fill error, state and subclass
 * fields. A malformed URL throws IllegalArgumentException.
 */
package com.google.api.client.auth.oauth2;

import com.google.api.client.http.UrlEncodedParser;
import com.google.api.client.util.GenericData;
import com.google.api.client.util.Key;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class AbstractAuthorizationResponse extends GenericData {


    @Key
    public String error;

    @Key
    public String state;

    AbstractAuthorizationResponse(String redirectUrl, boolean queryString) {
        try {
            URI uri = new URI(redirectUrl);
            UrlEncodedParser.parse(queryString ? uri.getRawQuery() : uri.getRawFragment(), this);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
