/*
 * Turns a signed JWT from a remote environment into an authentication context. The token is first
 * decoded without checking its signature, so that its issuer claim can pick the connected
 * environment and the public key. Only then is the signature verified, against a key cached per
 * issuer URL in the public-key DAO, with one refetch from the key retriever when the cached key
 * fails. Failures surface as ConnectedEnvironmentAuthenticationException with reason NO_ISSUER,
 * INVALID_ISSUER or NO_PUBLIC_KEY, or as the signature exception from verification.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationException;
import com.torneno.connectedenvironments.ConnectedEnvironmentPublicKeyRetriever;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentPublicKey;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentPublicKeyDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.securetoken.InvalidSignatureException;
import com.torneno.securetoken.Token;

import java.security.PublicKey;
import java.util.Optional;

/**
 * Creates {@link ConnectedEnvironmentAuthenticationContext} from signed JWT token and validates claims data.
 */
class ConnectedEnvironmentAuthenticationContextFactory {

    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
    private final ConnectedEnvironmentPublicKeyRetriever connectedEnvironmentPublicKeyRetriever;
    private final ConnectedEnvironmentRequestDtoMapper dtoMapper;

    ConnectedEnvironmentAuthenticationContextFactory(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
            ConnectedEnvironmentPublicKeyRetriever connectedEnvironmentPublicKeyRetriever,
            ConnectedEnvironmentRequestDtoMapper dtoMapper) {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
        this.connectedEnvironmentPublicKeyRetriever = connectedEnvironmentPublicKeyRetriever;
        this.dtoMapper = dtoMapper;
    }

    /**
     * verifyIssuer decides whether an unknown or disabled issuer is rejected. When it is false, a
     * token from an unknown issuer can still pass if its signature verifies, and the context then
     * holds a null environment DTO.
     */
    ConnectedEnvironmentAuthenticationContext createAuthenticationContext(String jwtString,
            boolean verifyIssuer,
            String remoteIpAddress) throws ConnectedEnvironmentAuthenticationException {
        /*
         * decode token to read its claims
         */
        Token jwt = Token.decoder().withToken(jwtString).decode();

        /*
         * Ensure that url claim is present in the token
         */
        String url = jwt.getStringClaim("iss");
        if (url == null) {
            throw new ConnectedEnvironmentAuthenticationException(ConnectedEnvironmentAuthenticationException.Reason.NO_ISSUER);
        }

        /*
         * Ensure issuer is present in the list of connected environments.
         */
        Optional<ConnectedEnvironment> optionalEnvironment = findConnectedEnvironmentForUrl(url);
        if (verifyIssuer) {
            verifyConnectedEnvironment(optionalEnvironment);
        }

        /*
         * After validation of url claim, verify the token signature.
         *
         * If the token signature cannot be verified and the stored key was used, then a new key will be fetched and
         * the token signature will be verified one more time to handle case when key has rotated.
         */

        boolean refreshed = false;
        ConnectedEnvironmentPublicKeyDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentPublicKeyDao();
        Optional<ConnectedEnvironmentPublicKey> connectedEnvironmentPublicKey = dao.findByUrl(url);
        PublicKey publicKey;
        // A key found in the DAO may be stale, so refreshed stays false to allow one retry below.
        // A key fetched here is stored before verification and marked refreshed, so a failure with
        // it is final.
        if (connectedEnvironmentPublicKey.isPresent()) {
            publicKey = connectedEnvironmentPublicKey.get().getPublicKey();
        } else {
            publicKey = retrievePublicKey(url);
            dao.storeKeyForUrl(url, publicKey);
            refreshed = true;
        }

        Token token;
        try {
            token = JwtUtils.verify(publicKey, jwtString);
        } catch (InvalidSignatureException sve) {
            // A failure with a freshly fetched key is rethrown at once. With a stored key, a new
            // key is fetched and the token is verified again. The new key is saved only after that
            // second check passes, so in this branch a key that fails never replaces the stored
            // one. If the second check also fails, its exception propagates.
            if (refreshed) {
                throw sve;
            } else {
                publicKey = retrievePublicKey(url);
                token = JwtUtils.verify(publicKey, jwtString);
                dao.storeKeyForUrl(url, publicKey);
            }

        }
        // A missing environment becomes null here, and the mapper returns null for it.
        return new ConnectedEnvironmentAuthenticationContext(dtoMapper.toConnectedEnvironmentDto(optionalEnvironment.orElse(null)),
                jwtString, token, remoteIpAddress);
    }

    /**
     * Turns an empty result from the retriever into a NO_PUBLIC_KEY failure.
     */
    private PublicKey retrievePublicKey(String url) throws ConnectedEnvironmentAuthenticationException {
        return connectedEnvironmentPublicKeyRetriever.retrievePublicKey(url)
                .orElseThrow(() -> new ConnectedEnvironmentAuthenticationException(
                        ConnectedEnvironmentAuthenticationException.Reason.NO_PUBLIC_KEY));
    }

    void verifyConnectedEnvironment(Optional<ConnectedEnvironment> environment)
            throws ConnectedEnvironmentAuthenticationException {
        // Both a missing record and one that exists but is disabled count as an invalid issuer.
        if (!environment.isPresent() || !environment.get().isEnabled()) {
            throw new ConnectedEnvironmentAuthenticationException(
                    ConnectedEnvironmentAuthenticationException.Reason.INVALID_ISSUER);
        }
    }

    private Optional<ConnectedEnvironment> findConnectedEnvironmentForUrl(String url) {
        ConnectedEnvironmentDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao();
        return dao.findByUrl(url);
    }

}
