/*
 * Every request, GET included, sends its parameters as a form-encoded body with that Content-Type,
 * taken in pairs with an unpaired last name dropped; send failures and interrupts become
 * ResponseException, and the handler sees only the body and a header's first value, null when
 * absent.
 */
package standin;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ReturningResponseHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the host's SAL RequestFactory: sends real HTTP with the JDK's client, the request
 * parameters as a form body, and hands the response's body and headers to the handler.
 */
final class HttpRequestFactory implements RequestFactory<HttpRequestFactory.FormRequest> {
    private final HttpClient client = HttpClient.newHttpClient();

    @Override
    public FormRequest createRequest(Request.MethodType methodType, String url) {
        return new FormRequest(methodType, url);
    }

    final class FormRequest implements Request<FormRequest, Response> {
        private final Request.MethodType methodType;
        private final String url;
        private final StringJoiner form = new StringJoiner("&");

        private FormRequest(Request.MethodType methodType, String url) {
            this.methodType = methodType;
            this.url = url;
        }

        @Override
        public FormRequest addRequestParameters(String... params) {
            for (int i = 0; i + 1 < params.length; i += 2) {
                form.add(URLEncoder.encode(params[i], UTF_8) + "=" + URLEncoder.encode(params[i + 1], UTF_8));
            }
            return this;
        }

        @Override
        public <RET> RET executeAndReturn(ReturningResponseHandler<? super Response, RET> responseHandler) throws ResponseException {
            final HttpResponse<String> response;
            try {
                response = client.send(HttpRequest.newBuilder(URI.create(url))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .method(methodType.name(), HttpRequest.BodyPublishers.ofString(form.toString()))
                        .build(), HttpResponse.BodyHandlers.ofString());
            } catch (IOException | InterruptedException e) {
                throw new ResponseException("Unable to send the request to " + url, e);
            }
            return responseHandler.handle(new Response() {
                @Override
                public String getResponseBodyAsString() {
                    return response.body();
                }

                @Override
                public String getHeader(String name) {
                    return response.headers().firstValue(name).orElse(null);
                }
            });
        }
    }
}
