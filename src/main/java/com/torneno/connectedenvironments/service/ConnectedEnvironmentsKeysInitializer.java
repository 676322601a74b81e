/*
 * Creates or replaces this environment's own key pair for connected environments, stored through
 * the certificate service as one private and one public certificate entry. initKeys keeps an
 * existing, unexpired public entry unless told to delete it. Otherwise it removes all entries of
 * both key types, generates a new pair, and saves both with the same issue date and a one-year
 * expiry. The private key is encrypted with the system cryptographer before storage, while the
 * public key is stored as its encoded text.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.connectedenvironments.KeyUtils;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.security.ssl.CertificateData;
import com.torneno.security.ssl.CertificateService;
import com.torneno.sharepoint.webpart.Base64;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ConnectedEnvironmentsKeysInitializer
{
    // Offset from time created to expiration: 365 days in milliseconds
    private static final long EXPIRATION_MILLIS = 365 * 24 * 60 * 60 * 1000L;
    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentsKeysInitializer.class);

    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

    public ConnectedEnvironmentsKeysInitializer(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider)
    {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    }

    // Make sure to run in a new transaction.
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void initKeys(boolean deleteOld)
    {
        // Runs in its own transaction. Any failure is logged and rethrown unchecked, which by
        // Spring's default rule marks that transaction for rollback.
        try
        {
            CertificateService certificateService = connectedEnvironmentsServiceProvider.getCertificateService();
            CertificateData certificateData = certificateService.getByAlias(ConnectedEnvironmentsKeysRepository.CE_SELF_PUBLIC);
            if (certificateData != null)
            {
                // Current keys are kept only when deletion was not requested and the public entry
                // is still valid; either deleteOld or expiry leads to replacement. With no public
                // entry at all, nothing is deleted and a fresh pair is made.
                if (!deleteOld && !ConnectedEnvironmentsKeysRepository.isNullOrExpired(certificateData))
                {
                    return;
                }

                // Deletes every entry of both key types, not only the entries under the self
                // aliases.
                deleteExistingKeys(certificateService);
            }

            KeyPair kp = KeyUtils.generateKeyPair();
            PrivateKey privateKey = kp.getPrivate();
            PublicKey publicKey = kp.getPublic();

            Date now = new Date();
            java.sql.Date issueDt = new java.sql.Date(now.getTime());
            // Expiry is issue time plus 31,536,000,000 ms. The L suffix in the constant keeps this
            // product a long, because the value exceeds the int range.
            java.sql.Date expireDt = new java.sql.Date(now.getTime() + EXPIRATION_MILLIS);

            CertificateData privateCert = buildCertificateData(privateKey, ConnectedEnvironmentsKeysRepository.CE_SELF_PRIVATE, issueDt, expireDt, CertificateData.CertificateType.CE_PRIVATE);
            CertificateData publicCert = buildCertificateData(publicKey, ConnectedEnvironmentsKeysRepository.CE_SELF_PUBLIC, issueDt, expireDt, CertificateData.CertificateType.CE_PUBLIC);
            certificateService.saveCertificateData(privateCert);
            certificateService.saveCertificateData(publicCert);
        }
        catch (Exception e)
        {
            LOG.error("Error initializing keypair", e);
            throw new RuntimeException(e);
        }
    }

    private void deleteExistingKeys(CertificateService certificateService)
    {
        List<CertificateData> privateCerts = certificateService.getAllCertificatesByType(CertificateData.CertificateType.CE_PRIVATE);
        List<CertificateData> publicCerts = certificateService.getAllCertificatesByType(CertificateData.CertificateType.CE_PUBLIC);
        // Collected into a set, so an id found in both lists is passed to delete once.
        Set<Long> ids = Stream.concat(privateCerts.stream(), publicCerts.stream())
                .map(CertificateData::getId)
                .collect(Collectors.toSet());
        certificateService.delete(ids);
    }

    /**
     * Common name and issuer are both the host of this environment's base URI. The serial number
     * is the issue time in milliseconds, so the private and public entries of one pair share it.
     * The thumbprint is the key's hashCode as a decimal string.
     */
    private <T extends Key> CertificateData buildCertificateData(T key, String alias, java.sql.Date issueDt, java.sql.Date expireDt, CertificateData.CertificateType certificateType) throws Exception
    {
        byte[] serializedKey = serializeKey(key); // This could throw an exception
        String hostname = getHostname();

        CertificateData cert = new CertificateData();
        cert.setAlias(alias);
        cert.setKeyType(key.getAlgorithm());
        cert.setCertType(certificateType);
        cert.setDateOfIssue(issueDt);
        cert.setDateOfExpiration(expireDt);
        cert.setSerializedKey(serializedKey);

        // Certificate fields derived from the host, issue date and key
        cert.setCommonName(hostname);
        cert.setIssuer(hostname);
        cert.setSerialNumber(String.valueOf(issueDt.getTime()));
        cert.setThumbprint(String.valueOf(key.hashCode()));

        return cert;
    }

    /**
     * A malformed base URI throws URISyntaxException here, which initKeys wraps in a
     * RuntimeException.
     */
    private String getHostname() throws URISyntaxException
    {
        String baseUri =
                ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
        return new URI(baseUri).getHost();
    }

    /**
     * Any java.security.Key satisfies the Serializable bound, since Key extends Serializable.
     */
    private <T extends Serializable> byte[] serializeKey(T key) throws Exception
    {
        CryptographerProvider systemCryptographerProvider = connectedEnvironmentsServiceProvider.getSystemCryptographerProvider();

        final String encodedKey = Base64.encodeObject(key, 2);

        if (key instanceof PrivateKey) // Private keys should be encrypted to ensure security.
        {
            final String encryptedKeypair = systemCryptographerProvider.get().encrypt(encodedKey);
            return encryptedKeypair.getBytes(ConnectedEnvironmentsKeysRepository.ENCODING);
        }
        else if (key instanceof PublicKey) // Public keys can be stored in plaintext
        {
            return encodedKey.getBytes(ConnectedEnvironmentsKeysRepository.ENCODING);
        }
        // Reached only for a key that is neither private nor public, such as a secret key;
        // initKeys wraps the exception in a RuntimeException.
        throw new IllegalArgumentException("Unsupported key type: " + key.getClass().getName());
    }
}
