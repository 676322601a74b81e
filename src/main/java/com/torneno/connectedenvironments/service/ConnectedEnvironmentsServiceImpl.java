/*
 * Serves connected environments to the rest of the application. It reads them through the DAO from
 * the service provider, maps them to DTOs and forwards feature calls to the feature requestor and
 * identifier together with the key pair from the keys repository. Lookups by id go through
 * getConnectedEnvironment, which rejects missing or deleted environments. The feature request
 * methods are not transactional themselves and fetch the environment through the injected
 * transactionalConnectedEnvironmentsService instead of a self-call. Failures reading keys are
 * logged and rethrown as RuntimeException.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.EnvironmentNotFoundException;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class ConnectedEnvironmentsServiceImpl implements ConnectedEnvironmentsService {

  private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentsServiceImpl.class);
  private final ConnectedEnvironmentsKeysRepository keysRepository;
  private final ConnectedEnvironmentRequestDtoMapper dtoMapper;
  private final ConnectedEnvironmentsFeatureRequestor featureRequestor;
  private final ConnectedEnvironmentsFeatureIdentifier featureIdentifier;
  private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
  /**
   * Field-injected by Spring after construction, so it is null inside the constructor; the feature
   * request methods depend on it being set.
   */
  @Autowired ConnectedEnvironmentsService transactionalConnectedEnvironmentsService;

  public ConnectedEnvironmentsServiceImpl(
      ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
      ConnectedEnvironmentsKeysRepository keysRepository,
      ConnectedEnvironmentsFeatureRequestor featureRequestor,
      ConnectedEnvironmentsFeatureIdentifier featureIdentifier) {
    // The mapper is built here from the provider rather than injected.
    this.dtoMapper = new ConnectedEnvironmentRequestDtoMapper(connectedEnvironmentsServiceProvider);
    this.featureRequestor = featureRequestor;
    this.keysRepository = keysRepository;
    this.featureIdentifier = featureIdentifier;
    this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
  }

  @Override
  @Transactional
  public List<ConnectedEnvironmentDto> getEnvironments() {
    List<ConnectedEnvironment> connectedEnvironments = getConnectedEnvironments();
    // Only environments that are both enabled and remote-enabled become DTOs.
    return dtoMapper.toConnectedEnvironmentDtoList(connectedEnvironments,
        ce -> ce.isEnabled() && ce.isRemoteEnabled());
  }

  private List<ConnectedEnvironment> getConnectedEnvironments() {
    return connectedEnvironmentsServiceProvider
        .getConnectedEnvironmentDao()
        .getAll();
  }

  @Override
  @Transactional
  public boolean isEnvironmentEnabled(String url) {
    Optional<ConnectedEnvironment> connectedEnvironment =
        connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao().findByUrl(url);
    // False for an unknown URL and for an environment with either flag off.
    return connectedEnvironment.isPresent()
        && connectedEnvironment.get().isEnabled()
        && connectedEnvironment.get().isRemoteEnabled();
  }

  @Override
  public HttpResponse makeFeatureRequestWithCustomTimeout(
      Long connectedEnvironmentId, String feature, HttpEntity payload, int timeout)
      throws EnvironmentException {
    ConnectedEnvironment ce = getTransactionalCEService()
        .getConnectedEnvironment(connectedEnvironmentId);
    // An empty sub-path is passed, and the key pair is read again on every call.
    return featureRequestor.makeFeatureRequestWithCustomTimeout(
        ce, feature, "", payload, timeout, getKeyPair());
  }

  @Override
  public HttpResponse makeFeatureRequestWithMaximumTimeout(Long connectedEnvironmentId, String feature, HttpEntity payload)
      throws EnvironmentException {
    int maximumTimeoutMillis = getMaximumTimeoutMillis();
    return makeFeatureRequestWithCustomTimeout(connectedEnvironmentId, feature, payload, maximumTimeoutMillis);
  }

  @Override
  public HttpResponse makeFeatureRequest(
      Long connectedEnvironmentId, String feature, String subPath, HttpEntity payload)
      throws EnvironmentException {
    ConnectedEnvironment ce = getTransactionalCEService()
        .getConnectedEnvironment(connectedEnvironmentId);
    return featureRequestor.makeFeatureRequest(ce, feature, subPath, payload, getKeyPair());
  }

  /**
   * Returns the injected delegate; both feature request paths look up the environment through it.
   */
  ConnectedEnvironmentsService getTransactionalCEService() {
    return transactionalConnectedEnvironmentsService;
  }

  @Override
  public HttpResponse makeFeatureRequest(
      Long connectedEnvironmentId, String feature, HttpEntity payload) throws EnvironmentException {
    // Delegates with an empty sub-path.
    return makeFeatureRequest(connectedEnvironmentId, feature, "", payload);
  }

  @Override
  @Transactional
  public List<ConnectedEnvironmentDto> getEnvironmentsWithFeature(String feature) {
    // Unlike getEnvironments, no enabled filter is applied here; the identifier receives every
    // environment the DAO returns.
    return dtoMapper.toConnectedEnvironmentDtoList(
        featureIdentifier.getEnvironmentsWithFeature(
            feature, getConnectedEnvironments(), getKeyPair()));
  }

  @Override
  @Transactional
  public List<String> getEnvironmentFeatures(Long connectedEnvironmentId)
      throws EnvironmentException {
    ConnectedEnvironment connectedEnvironment = getConnectedEnvironment(connectedEnvironmentId);
    return featureIdentifier.getEnvironmentFeatures(connectedEnvironment, getKeyPair());
  }

  @Override
  @Transactional
  public List<String> pingEnvironment(Long connectedEnvironmentId) throws EnvironmentException {
    ConnectedEnvironment connectedEnvironment = getConnectedEnvironment(connectedEnvironmentId);
    return featureIdentifier.requestFeatures(connectedEnvironment, getKeyPair());
  }

  @Override
  @Transactional
  public List<String> getEnvironmentFeatureCapabilities(Long connectedEnvironmentId, String feature)
      throws EnvironmentException {
    // Keeps the feature itself and its "feature/..." children, stripping the prefix from children.
    // For example, with feature "jobs", the list ["jobs","jobs/run","jobsx"] becomes
    // ["jobs","run"], and "jobsx" is dropped for lacking the slash.
    return getEnvironmentFeatures(connectedEnvironmentId).stream()
        .filter(f -> f.equals(feature) || f.startsWith(feature + "/"))
        .map(f -> f.equals(feature) ? feature : f.substring(feature.length() + 1))
        .collect(Collectors.toList());
  }

  @Override
  @Transactional
  public boolean isFeatureEnabledOnEnvironment(Long connectedEnvironmentId, String feature)
      throws EnvironmentException {
    ConnectedEnvironment connectedEnvironment = getConnectedEnvironment(connectedEnvironmentId);
    return featureIdentifier.isFeatureEnabledOnEnvironment(
        connectedEnvironment, feature, getKeyPair());
  }

  /**
   * Any exception from the repository is logged and wrapped in an unchecked RuntimeException.
   */
  @Transactional
  public RSAPublicKey getPublicKey() {
    try {
      return keysRepository.getPublicKey();
    } catch (Exception e) {
      LOG.error("Error retrieving public key", e);
      throw new RuntimeException("Error retrieving public key", e);
    }
  }

  @Override
  @Transactional
  public ConnectedEnvironment getConnectedEnvironment(Long connectedEnvironmentId)
      throws EnvironmentNotFoundException {
    ConnectedEnvironmentDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao();
    ConnectedEnvironment ce = dao.get(connectedEnvironmentId);
    // A deleted row is treated the same as a missing one.
    if (ce == null || ce.isDeleted()) {
      throw new EnvironmentNotFoundException("Environment is not connected.");
    }
    return ce;
  }

  /**
   * Read from the repository on each operation; nothing is cached here.
   */
  private KeyPair getKeyPair() {
    try {
      return keysRepository.getKeyPair();
    } catch (Exception e) {
      LOG.error("Error retrieving keys", e);
      throw new RuntimeException("Error retrieving keys", e);
    }
  }

  /**
   * Subtracts a 10-second buffer from the token lifetime. For example, a 5-minute expiration gives
   * 300000 - 10000 = 290000 ms.
   */
  private int getMaximumTimeoutMillis(){
    // The long result of the conversion is narrowed to int.
    int tokenExpirationTimeoutInMillis = (int) TimeUnit.MILLISECONDS.convert(JwtUtils.MINUTES_UNTIL_EXPIRATION, TimeUnit.MINUTES);
    int maximumTimeoutBufferInMillis = 10 * 1000;
    return tokenExpirationTimeoutInMillis - maximumTimeoutBufferInMillis;
  }
}
