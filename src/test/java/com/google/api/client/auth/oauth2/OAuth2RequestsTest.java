package com.google.api.client.auth.oauth2;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class OAuth2RequestsTest {

    @Test
    public void authorizationUrlAndTheRedirectsAnswer() {
        WebServerAuthorizationRequestUrl url = new WebServerAuthorizationRequestUrl("https://auth.example/o/auth");
        url.clientId = "app";
        url.redirectUri = "http://localhost/cb";
        url.scope = "read write";
        url.state = "xyz";
        assertEquals("https://auth.example/o/auth?client_id=app&redirect_uri=http://localhost/cb"
                + "&scope=read%20write&state=xyz&type=web_server", url.build());

        WebServerAuthorizationResponse ok = new WebServerAuthorizationResponse("http://localhost/cb?code=a%2Fb&state=xyz#code=no");
        assertEquals("a/b xyz null", ok.code + " " + ok.state + " " + ok.error);
        WebServerAuthorizationResponse denied = new WebServerAuthorizationResponse("http://localhost/cb?error=access_denied");
        assertEquals("null null access_denied", denied.code + " " + denied.state + " " + denied.error);
    }

    @Test
    public void tokenRequestPostsItsFieldsToTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> posted = new ArrayList<>();
        server.createContext("/token", exchange -> {
            posted.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            VerificationCodeAccessTokenRequest request = new VerificationCodeAccessTokenRequest(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/token");
            request.grantType = "authorization_code";
            request.clientId = "app";
            request.clientSecret = "s3";
            request.code = "a/b";
            request.redirectUri = "http://localhost/cb";
            assertEquals(200, request.execute().getStatusCode());

            ResourceOwnerCredentialsAccessTokenRequest password = new ResourceOwnerCredentialsAccessTokenRequest(
                    request.encodedAuthorizationServerUrl);
            password.grantType = "password";
            password.username = "kitty";
            password.password = "meow";
            password.scope = "read";
            password.execute();
        } finally {
            server.stop(0);
        }
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 client_id=app&client_secret=s3&code=a%2Fb"
                + "&grant_type=authorization_code&redirect_uri=http%3A%2F%2Flocalhost%2Fcb", posted.get(0));
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 grant_type=password&password=meow&scope=read"
                + "&username=kitty", posted.get(1));
    }
}
