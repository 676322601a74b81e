package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentsClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Logger;

/**
 * Posts connection requests to the fixed request endpoint of a remote environment.
 */
public class ConnectedEnvironmentRequestMessenger {
    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentRequestMessenger.class);
    private static final String JSON_MIME_TYPE = "application/json";

    private final ConnectedEnvironmentsClient connectedEnvironmentsClient;

    /**
     * The path on remote servers for connected environment requests.
     */
    private static final String CE_PATH_AND_REQUEST_OP = "/devops-infrastructure/request";

    public ConnectedEnvironmentRequestMessenger(ConnectedEnvironmentsClient connectedEnvironmentsClient) {
        this.connectedEnvironmentsClient = connectedEnvironmentsClient;
    }

    /**
     * Send request to open a connection with a remote server.
     *
     * @param remoteServerUrl the remote server url
     * @param signedJwt the signed JWT containing the request
     * @return the http response
     * @throws URISyntaxException if unable to create a valid URI for the remote server url
     * @throws IOException if there is an io error sending the message
     */
    public HttpResponse sendRequest(String remoteServerUrl, String signedJwt) throws URISyntaxException, IOException {

        LOG.debug("Generating Post for URL " + remoteServerUrl);

        // The body is empty. The request itself travels in the signed JWT placed in the headers,
        // and the JSON content type only labels the empty body.
        HttpEntity httpEntity = EntityBuilder.create()
                .setText("")
                .setContentType(ContentType.create(JSON_MIME_TYPE, Consts.UTF_8))
                .build();

        ArrayList<Header> headers = JwtUtils.createHeadersWithJwtAuth(signedJwt);

        // The response is returned whatever its status code; no status is checked here.
        HttpResponse response = connectedEnvironmentsClient.sendRequest(remoteServerUrl + CE_PATH_AND_REQUEST_OP, httpEntity, headers);
        LOG.debug("Status code: " + response.getStatusLine());
        return response;
    }
}
