/*
 * Central holder of the services used by connected environments: DAO access, certificates, the
 * system cryptographer, the service context, branding configuration and the type service. Most
 * getters return the object given to the constructor. The DAO getters instead look up a DAO
 * through the persistence DAO provider on every call. The constructor also creates one
 * AuthenticationInfoProvider that receives this holder, so that provider reaches the other
 * services through it.
 */
package com.torneno.connectedenvironments.persistence;

import com.torneno.common.config.AppianPersistenceDaoProvider;
import com.torneno.common.crypto.CryptographerProvider;
import com.torneno.connectedenvironments.service.AuthenticationInfoProvider;
import com.torneno.security.ssl.CertificateService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.CustomBrandingConfiguration;
import com.torneno.type.ExtendedTypeService;

public class ConnectedEnvironmentsServiceProvider  {
    /**
     * Used only to look up the three DAO types on demand; the DAOs themselves are not cached here.
     */
    private final AppianPersistenceDaoProvider appianPersistenceDaoProvider;
    private final CertificateService certificateService;
    private final CryptographerProvider systemCryptographerProvider;
    private final ServiceContextProvider serviceContextProvider;
    private final CustomBrandingConfiguration customBrandingConfiguration;
    private final ExtendedTypeService typeService;
    /**
     * Not a constructor argument; it is built inside the constructor and bound to this holder.
     */
    private final AuthenticationInfoProvider authenticationInfoProvider;

    public ConnectedEnvironmentsServiceProvider(AppianPersistenceDaoProvider appianPersistenceDaoProvider,
            CertificateService certificateService,
            CryptographerProvider systemCryptographerProvider,
            ServiceContextProvider serviceContextProvider,
            CustomBrandingConfiguration customBrandingConfiguration, ExtendedTypeService typeService) {
        this.appianPersistenceDaoProvider = appianPersistenceDaoProvider;
        this.certificateService = certificateService;
        this.systemCryptographerProvider = systemCryptographerProvider;
        this.serviceContextProvider = serviceContextProvider;
        this.customBrandingConfiguration = customBrandingConfiguration;
        this.typeService = typeService;
        // Runs last, after every other field is assigned, so the new provider sees a fully
        // populated holder if it reads from it during its own construction.
        authenticationInfoProvider = new AuthenticationInfoProvider(this);
    }

    /**
     * Return the {@link ConnectedEnvironmentDao} via {@link AppianPersistenceDaoProvider#getDao(Class)}
     *
     * @return a ConnectedEnvironmentDao
     */
    public ConnectedEnvironmentDao getConnectedEnvironmentDao() {
        return appianPersistenceDaoProvider.getDao(ConnectedEnvironmentDao.class);
    }

    /**
     * Return the {@link ConnectedEnvironmentRequestDao} via {@link AppianPersistenceDaoProvider#getDao(Class)}
     *
     * @return a ConnectedEnvironmentRequestDao
     */
    public ConnectedEnvironmentRequestDao getConnectedEnvironmentRequestDao() {
        return appianPersistenceDaoProvider.getDao(ConnectedEnvironmentRequestDao.class);
    }

    /**
     * Return the {@link ConnectedEnvironmentPublicKeyDao} via {@link AppianPersistenceDaoProvider#getDao(Class)}
     *
     * @return a ConnectedEnvironmentPublicKeyDao
     */
    public ConnectedEnvironmentPublicKeyDao getConnectedEnvironmentPublicKeyDao() {
        return appianPersistenceDaoProvider.getDao(ConnectedEnvironmentPublicKeyDao.class);
    }
    
    public CertificateService getCertificateService() {
        return this.certificateService;
    }
    
    public ExtendedTypeService getTypeService() {
        return this.typeService;
    }

    /**
     * Get the CryptographerProvider
     * @return this cryptographer provider
     */
    public CryptographerProvider getSystemCryptographerProvider() {
        return systemCryptographerProvider;
    }

    public ServiceContextProvider getServiceContextProvider() {
        return this.serviceContextProvider;
    }

    /**
     * Calls serviceContextProvider.get() on each call, so the name reflects whatever context the
     * provider returns at that moment rather than a stored value.
     */
    public String getServiceContextName() {
        return serviceContextProvider.get().getName();
    }

    public CustomBrandingConfiguration getCustomBrandingConfiguration() {
        return customBrandingConfiguration;
    }

    public AuthenticationInfoProvider getAuthenticationInfoProvider() {
        return authenticationInfoProvider;
    }
}
