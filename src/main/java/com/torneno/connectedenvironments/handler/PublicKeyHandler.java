/*
 * Serves the "public-key" operation by writing the admin service's public key to the response in
 * PEM form. The key is fetched with admin rights, and its encoded bytes are wrapped in a PEM
 * object labelled PUBLIC KEY. ConnectionRequestHandler also calls this handler so that a
 * successful connection request receives the key.
 */
package com.torneno.connectedenvironments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.PublicKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class PublicKeyHandler implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = Logger.getLogger(PublicKeyHandler.class);
    private final ConnectedEnvironmentsAdminService connectedEnvironmentsService;

    public static final String PUBLIC_KEY_OPERATION = "public-key";
    public PublicKeyHandler(ConnectedEnvironmentsAdminService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    @Override
    public String getBasePath() {
        return PUBLIC_KEY_OPERATION;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return new String[]{PUBLIC_KEY_OPERATION};
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) throws IOException {
        PrintWriter out = response.getWriter();
        // A one-element array lets the lambda store its result, since a lambda can only capture
        // effectively final locals.
        PublicKey[] publicKey = new PublicKey[1];
        SpringSecurityContextHelper.runAsAdmin(() -> publicKey[0] = connectedEnvironmentsService.getPublicKey());
        // The key's encoded bytes become the PEM body: base64 text between BEGIN PUBLIC KEY and
        // END PUBLIC KEY lines.
        PemObject pemObject = new PemObject("PUBLIC KEY", publicKey[0].getEncoded());
        PemWriter pemWriter = new PemWriter(out);
        pemWriter.writeObject(pemObject);
        // Closing flushes the PEM text and also closes the response writer, so nothing more can be
        // written to the body afterwards.
        pemWriter.close();
    }
}
