/*
 * Base class for every request of this service: it hands the HTTP method, URI template, optional
 * JSON body and response type to the library, and declares the standard query parameters. These
 * @Key fields fill no template placeholder, so each is sent as a query parameter, and only when
 * non-null.
 */
package cyraria.api;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

public abstract class ChessRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    @Key
    private String alt;

    @Key
    private String fields;

    @Key
    private String key;

    /**
     * Sent under the wire name oauth_token, not the field name.
     */
    @Key("oauth_token")
    private String oauthToken;

    @Key
    private Boolean prettyPrint;

    @Key
    private String quotaUser;

    @Key
    private String userIp;

    public ChessRequest(CyraRiaClient client, String method, String uriTemplate, Object content,
                        Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /**
     * The cast holds because the constructor accepts only a CyraRiaClient.
     */
    @Override
    public final CyraRiaClient getAbstractGoogleClient() {
        return (CyraRiaClient) super.getAbstractGoogleClient();
    }

    @Override
    public ChessRequest<T> set(String parameterName, Object value) {
        return (ChessRequest<T>) super.set(parameterName, value);
    }
}
