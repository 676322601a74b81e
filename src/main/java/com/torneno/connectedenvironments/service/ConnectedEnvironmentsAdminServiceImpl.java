/*
 * Administers this environment's links to remote environments: it manages keys, connection
 * requests, enable and direct-deployment toggles, deletion, bootstrap import, response tokens and
 * the expiry of pending requests. The constructor builds helper objects that all share one service
 * provider and wires some of them into each other. Most public methods only delegate to those
 * helpers inside a transaction. Accessibility updates and deletions change local state through
 * connManager first, then send a notification carrying the key pair to the remote. The result of
 * that send is recorded in product metrics and the audit log, and a send failure is logged rather
 * than thrown, so the local change stays in place.
 */
package com.torneno.connectedenvironments.service;

import static com.torneno.connectedenvironments.service.ConnectedEnvironmentPersistenceUtil.getDateNow;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationException;
import com.torneno.connectedenvironments.ConnectedEnvironmentPublicKeyRetriever;
import com.torneno.connectedenvironments.ConnectedEnvironmentsAdminService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsClient;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.EnvironmentNotFoundException;
import com.torneno.connectedenvironments.EnvironmentRequestNotFoundException;
import com.torneno.connectedenvironments.VerificationResponse;
import com.torneno.connectedenvironments.logging.ConnectedEnvironmentAuditLogEvent.EventType;
import com.torneno.connectedenvironments.logging.ConnectedEnvironmentsProductMetricsLogger;
import com.torneno.connectedenvironments.logging.DevOpsInfrastructureAuditLogger;
import com.torneno.connectedenvironments.notification.Notification;
import com.torneno.connectedenvironments.notification.NotificationResponse;
import com.torneno.connectedenvironments.notification.Notifier;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment.ActionType;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentBuilder;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.RequestType;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest.Status;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.connectedenvironments.request.DuplicateRequestException;
import com.torneno.connectedenvironments.request.EnvironmentConnectionException;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.torneno.type.cdt.ConnectedEnvironmentRequestDto;
import com.torneno.util.BundleUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.sql.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public class ConnectedEnvironmentsAdminServiceImpl implements ConnectedEnvironmentsAdminService {

    private static final Logger LOG = Logger.getLogger(ConnectedEnvironmentsAdminServiceImpl.class);

    /**
     * Format arguments are the existing environment's name, then its URL;
     * importEnvironmentFromBootstrap returns the result as a skip message when that URL already
     * has a connection.
     */
    public static final String BOOTSTRAP_ALREADY_CONNECTED = "Bootstrapped connected environment skipped: you can only have one connection to %s (%s)";

    /**
     * Source of the public key and of the key pair handed to the notifier, the initial requestor,
     * the update strategies and response-token building.
     */
    private final ConnectedEnvironmentsKeysRepository keysRepository;
    private final ConnectedEnvironmentRequestDtoMapper dtoMapper;
    private final ConnectedEnvironmentsRequestController connectedEnvironmentsRequestController;
    private final ConnectedEnvironmentsInitialRequestor initialRequestor;
    private final ConnectedEnvironmentRequestUpdateStrategyProvider connectedEnvironmentRequestUpdateStrategyProvider;
    private final ConnectedEnvironmentAuthenticationContextFactory authenticationContextFactory;
    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;
    /**
     * Shared with the request controller and the synchronizer, so status and deployment updates
     * from all three paths go through this one instance.
     */
    private final ConnectedEnvironmentsConnectionManager connManager;
    private final ConnectedEnvironmentsRequestManager requestManager;
    private final Notifier notifier;
    private final ConnectedEnvironmentSynchronizer synchronizer;

    public static final String JWT_AUTHORIZATION_TYPE = "Authorization";
    public static final String JWT_BEARER = "Bearer ";
    public static final int TIMED_OUT_REQUEST_STATUS_CODE = 400;
    public static final int REQUEST_NOT_FOUND_STATUS_CODE = 404;

    /**
     * Only the service provider, the update strategy provider and the keys repository are stored
     * as given; the other helpers are created here. The client is shared by the initial requestor
     * and the notifier, the public key retriever by the request controller and the authentication
     * context factory, and the email sender by connManager and the request controller. Order
     * matters: connManager and requestManager must exist before the request controller, dtoMapper
     * before the factory, and the factory before the synchronizer, or those constructors would
     * receive null fields.
     */
    public ConnectedEnvironmentsAdminServiceImpl(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
                                                 ConnectedEnvironmentsClient connectedEnvironmentsClient,
                                                 ConnectedEnvironmentPublicKeyRetriever connectedEnvironmentPublicKeyRetriever,
                                                 ConnectedEnvironmentRequestUpdateStrategyProvider connectedEnvironmentRequestUpdateStrategyProvider,
                                                 ConnectedEnvironmentsKeysRepository keysRepository,
                                                 ConnectedEnvironmentsEmailSender emailSender) {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
        this.connectedEnvironmentRequestUpdateStrategyProvider = connectedEnvironmentRequestUpdateStrategyProvider;
        dtoMapper = new ConnectedEnvironmentRequestDtoMapper(connectedEnvironmentsServiceProvider);
        connManager = new ConnectedEnvironmentsConnectionManager(connectedEnvironmentsServiceProvider, emailSender);
        requestManager = new ConnectedEnvironmentsRequestManager(connectedEnvironmentsServiceProvider);
        connectedEnvironmentsRequestController = new ConnectedEnvironmentsRequestController(connectedEnvironmentsServiceProvider,
            connectedEnvironmentPublicKeyRetriever, connManager, requestManager, emailSender);
        initialRequestor = new ConnectedEnvironmentsInitialRequestor(connectedEnvironmentsClient, connectedEnvironmentsServiceProvider);
        authenticationContextFactory = new ConnectedEnvironmentAuthenticationContextFactory(connectedEnvironmentsServiceProvider,
            connectedEnvironmentPublicKeyRetriever,
            dtoMapper);
        notifier = new Notifier(connectedEnvironmentsClient);
        this.keysRepository = keysRepository;
        this.synchronizer = new ConnectedEnvironmentSynchronizer(authenticationContextFactory, connManager);
    }

    @Override
    @Transactional
    public void initializeKeyPair() {
        keysRepository.initKeys();
    }

    @Override
    @Transactional
    public RSAPublicKey getPublicKey() {
        // Any exception, checked or not, is logged and rethrown as a RuntimeException, so callers
        // need no throws clause; under Spring's default rules that unchecked exception also rolls
        // back the transaction.
        try {
            return keysRepository.getPublicKey();
        } catch (Exception e) {
            LOG.error("Error retrieving public key", e);
            throw new RuntimeException("Error retrieving public key", e);
        }
    }

    @Override
    @Transactional
    public List<ConnectedEnvironmentRequestDto> getRequests() {
        return dtoMapper.getRequests();
    }

    @Override
    @Transactional
    public VerificationResponse verifyAndSaveIncomingRequest(ConnectedEnvironmentAuthenticationContext authenticationContext) {
        return connectedEnvironmentsRequestController.attemptToVerifyAndSaveIncomingRequest(authenticationContext);
    }

    @Override
    @Transactional
    public VerificationResponse sendInitialRequest(String url)
        throws IOException, URISyntaxException, EnvironmentConnectionException, DuplicateRequestException {
        LOG.debug("Sending initial connection request");
        // The key pair is loaded before anything is sent, so a key failure surfaces as a
        // RuntimeException before any network call.
        return initialRequestor.sendInitialRequestAndProcessResponse(url, getKeyPair());
    }

    @Override
    @Transactional
    public VerificationResponse updateRequestAndSendUpdateToRemote(long id, Status status) throws IOException, URISyntaxException, EnvironmentRequestNotFoundException {
        // Keys are loaded before the status is checked, so a key failure is reported even for a
        // status that would be rejected below.
        KeyPair keys = getKeyPair();
        // Only APPROVED, DENIED and WITHDRAWN map to a strategy. Any other status, such as SENT or
        // TIMED_OUT, and also null (== on an enum accepts null), falls through to the
        // RuntimeException.
        if (Status.APPROVED == status) {
            return connectedEnvironmentRequestUpdateStrategyProvider.getApproveStrategy().update(id, keys);
        }
        if (Status.DENIED == status) {
            return connectedEnvironmentRequestUpdateStrategyProvider.getDenyStrategy().update(id, keys);
        }
        if (Status.WITHDRAWN == status) {
            return connectedEnvironmentRequestUpdateStrategyProvider.getWithdrawStrategy().update(id, keys);
        }
        throw new RuntimeException("Only allowing Approve, Deny, and Withdraw updates");
    }

    @Override
    @Transactional
    @Deprecated
    public boolean updateEnvironmentStatus(
            long environmentId,
            boolean enabled) throws EnvironmentException {
        // Passing null for the direct-deployment flag leaves that setting untouched, so this only
        // toggles connectivity.
        return updateEnvironmentAccessibility(environmentId, enabled, null);
    }

    @Override
    @Transactional
    public boolean updateEnvironmentAccessibility(
            Long connectedEnvironmentId,
            Boolean enabled,
            Boolean canSendDirectDeployment) throws EnvironmentNotFoundException {
        // An unknown id throws before any flag is compared or changed.
        ConnectedEnvironmentDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao();
        ConnectedEnvironment connectedEnvironment = dao.get(connectedEnvironmentId);
        if (connectedEnvironment == null) {
            throw new EnvironmentNotFoundException();
        }
        // A null enabled means "leave connectivity alone". Example: stored enabled=true and
        // enabled=true gives false here, as does enabled=null.
        boolean isConnectivityDifferent = false;
        if (enabled != null) {
            isConnectivityDifferent = connectedEnvironment.isEnabled() != enabled;
        }
        boolean isSendDeploymentDifferent = false;
        // The new flag is written to the loaded entity at once, before the early return below, and
        // that same entity is later passed to connManager.
        if (canSendDirectDeployment != null && connectedEnvironment.isCanSendDirectDeployment() != canSendDirectDeployment) {
            connectedEnvironment.setCanSendDirectDeployment(canSendDirectDeployment);
            isSendDeploymentDifferent = true;
        }

        // When nothing differs, false is returned without touching connManager or the remote.
        // Callers see the same false for "no change" as for the failure case in the catch below.
        if (! isConnectivityDifferent && ! isSendDeploymentDifferent) {
            return false;
        }

        try {
            if (isConnectivityDifferent) {
                // We can't enable direct deployment when the connection is disabled.
                // If the connection is being disabled, then we will disable direct deployment and
                // ignore any changes made by the caller, if it was specified.
                if (! enabled) {
                    connManager.updateCanSendDirectDeployment(false, connectedEnvironment);
                    updateEnvironmentStatusAndNotify(enabled, connectedEnvironment);
                    return true;
                }

                // When enabling, the status change and notification run before the
                // direct-deployment update. Example: stored false/false, called with true/true,
                // runs both steps and returns true.
                updateEnvironmentStatusAndNotify(enabled, connectedEnvironment);
            }

            if (isSendDeploymentDifferent) {
                connManager.updateCanSendDirectDeployment(canSendDirectDeployment, connectedEnvironment);
            }

            return true;

        } catch (EnvironmentNotFoundException e) {
            // Throw up
            throw e;
        } catch (Exception e) {
            // Any other failure is reported as false instead of thrown. Notification failures are
            // handled inside notifyRemoteAboutConnectivityChange and never reach here, but a
            // failure to load keys does. A null enabled is logged as DISABLED.
            LOG.error("Error updating environment status or direct deployment", e);
            logConnectionUpdateError(Boolean.TRUE.equals(enabled), "Environment status and direct deployment not changed");
            return false;
        }
    }

    /**
     * The local status is updated before the remote is told; a failed notification is only logged
     * and does not undo the update.
     */
    private void updateEnvironmentStatusAndNotify(boolean enabled, ConnectedEnvironment connectedEnvironment) throws EnvironmentNotFoundException {
        connManager.updateEnvironmentStatus(enabled, connectedEnvironment);
        notifyRemoteAboutConnectivityChange(enabled, connectedEnvironment);
    }

    /**
     * The notification carries this environment's URL and name, the remote's URL, and the current
     * user's display name and username. enabled is unboxed in the ternary, so callers must pass a
     * non-null value; the private callers pass a primitive. getKeyPair runs outside the try, so a
     * key failure escapes to the caller as a RuntimeException.
     */
    private void notifyRemoteAboutConnectivityChange(Boolean enabled, ConnectedEnvironment connectedEnvironment) {
        AuthenticationInfoProvider authenticationInfoProvider = connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider();
        String myBaseUrl = authenticationInfoProvider.getLocalUrl();
        String myName = authenticationInfoProvider.getLocalName();

        Notification notification = Notification.builder()
                .setLocalName(myName)
                .setLocalUrl(myBaseUrl)
                .setRemoteUrl(connectedEnvironment.getUrl())
                .setActorName(authenticationInfoProvider.getUserDisplayName())
                .setActorUsername(authenticationInfoProvider.getUsername())
                .setStatus(enabled ? Notification.Status.ENABLED : Notification.Status.DISABLED)
                .build();
        KeyPair keys = getKeyPair();

        try {
            // Two kinds of failure are handled the same way: an error inside the verification
            // response, and an IOException or URISyntaxException thrown while sending. Both log a
            // warning and record an error in metrics and the audit log. Any other exception
            // propagates.
            NotificationResponse notificationResponse = notifier.sendNotification(notification, keys);

            VerificationResponse verificationResponse = notificationResponse.getVerificationResponse();
            if (verificationResponse.isError()) {
                LOG.warn("Error sending notification: " + verificationResponse.getErrorMessage());
                logConnectionUpdateError(enabled, verificationResponse.getErrorMessage());
            } else {
                ConnectedEnvironmentsProductMetricsLogger.logConnectionEventSuccess(enabled);
                // Only on success are the remote's response token and HTTP code passed to the
                // synchronizer for this environment's id.
                synchronizer.synchronizeEnvironmentInfoFromResponse(
                    connectedEnvironment.getId(),
                    notificationResponse.getResponseToken(),
                    notificationResponse.getHttpResponseCode());
            }
        } catch (IOException | URISyntaxException e) {
            LOG.warn("Error sending notification", e);
            logConnectionUpdateError(enabled, e.getMessage());
        }
    }

    @Override
    @Transactional
    public void deleteEnvironment(long environmentId) throws EnvironmentException {
        // For an unknown id, a DELETED error is recorded in metrics before the exception is
        // thrown; nothing is deleted or sent.
        ConnectedEnvironmentDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao();
        ConnectedEnvironment environment = dao.get(environmentId);
        if (environment == null) {
            ConnectedEnvironmentsProductMetricsLogger.logConnectionEventError(ConnectedEnvironmentsProductMetricsLogger.DELETED);
            throw new EnvironmentNotFoundException();
        }
        // The local deletion happens before the remote is notified, so a failed notification
        // leaves the environment deleted here.
        connManager.deleteEnvironment(environment, true);

        AuthenticationInfoProvider authenticationInfoProvider = connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider();
        String myBaseUrl = authenticationInfoProvider.getLocalUrl();
        String myName = authenticationInfoProvider.getLocalName();

        Notification notification = Notification.builder()
            .setLocalName(myName)
            .setLocalUrl(myBaseUrl)
            .setRemoteUrl(environment.getUrl())
            .setActorName(authenticationInfoProvider.getUserDisplayName())
            .setActorUsername(authenticationInfoProvider.getUsername())
            .setStatus(Notification.Status.DELETED)
            .build();
        // Keys are loaded after the local delete; if loading fails, the RuntimeException
        // propagates and, by Spring's default rules, the transaction rolls back.
        KeyPair keys = getKeyPair();

        try {
            // Notification errors are recorded with the DELETED metric and an OUTGOING/DELETED
            // audit entry, and are not rethrown.
            NotificationResponse notificationResponse = notifier.sendNotification(notification, keys);

            VerificationResponse verificationResponse = notificationResponse.getVerificationResponse();
            if (verificationResponse.isError()) {
                LOG.warn("Error sending notification: " + verificationResponse.getErrorMessage());
                logConnectionDeleteError(verificationResponse.getErrorMessage());
            } else {
                ConnectedEnvironmentsProductMetricsLogger.logConnectionEventSuccess(ConnectedEnvironmentsProductMetricsLogger.DELETED);
            }
        } catch (IOException | URISyntaxException e) {
            LOG.warn("Error sending notification", e);
            logConnectionDeleteError(e.getMessage());
        }
    }

    @Override
    @Transactional
    public void deleteRequest(long requestId) throws EnvironmentException {
        ConnectedEnvironmentRequestDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
        // The existence check makes an unknown id raise EnvironmentRequestNotFoundException
        // instead of calling delete; no remote is notified and no audit entry is written.
        ConnectedEnvironmentRequest request = dao.get(requestId);
        if (request == null) {
            throw new EnvironmentRequestNotFoundException();
        }
        dao.delete(requestId);
    }

    @Override
    @Transactional
    public Optional<String> importEnvironmentFromBootstrap(String url) {
        // Returns a message when the import is skipped or rejected, and an empty Optional when an
        // environment was created. An existing match by URL is reported with the name and URL of
        // the stored environment.
        Optional<ConnectedEnvironment> possibleConnectedEnvironment =
            connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao().findByUrl(url);
        if (possibleConnectedEnvironment.isPresent()) {
            ConnectedEnvironment environment = possibleConnectedEnvironment.get();
            return Optional.of(String.format(BOOTSTRAP_ALREADY_CONNECTED, environment.getName(), environment.getUrl()));
        }
        // Validation always uses English, so any message returned to the caller is English, while
        // the environment name below uses the service context's locale.
        Value<Dictionary> value = validateNewConnectionUrl(url, Locale.ENGLISH);
        // Only an explicit Value.FALSE under the validity key rejects the URL; any other value
        // there goes on to creation.
        if(Value.FALSE.equals(value.getValue().get(ConnectedEnvironmentUrlValidationUtil.IS_VALID_KEY))) {
            // ofNullable means a missing validation message yields an empty Optional.
            return Optional.ofNullable((String) value.getValue().getAtKey(ConnectedEnvironmentUrlValidationUtil.VALIDATION_MESSAGE_KEY));
        } else {
            Locale locale = connectedEnvironmentsServiceProvider.getServiceContextProvider().get().getLocale();
            ResourceBundle bundle = BundleUtils.getBundle(ConnectedEnvironmentUrlValidationUtil.BUNDLE_PATH, locale);
            String i18nEnvironmentName = BundleUtils.getText(bundle, "connectedEnvironments.bootstrap.environmentName");
            Date now = getDateNow();
            // The new environment starts enabled on both sides with action type BOOTSTRAPPED. The
            // created and last-action dates share the single now value, and the actor name,
            // username and IP are empty strings rather than null.
            ConnectedEnvironment connectedEnvironment =
                    ConnectedEnvironmentBuilder.builder()
                        .setName(i18nEnvironmentName)
                        .setUrl(url)
                        .setEnabled(true)
                        .setRemoteEnabled(true)
                        .setCreatedDate(now)
                        .setLastActionActorName("")
                        .setLastActionActorUsername("")
                        .setLastActionDate(now)
                        .setLastActionIp("")
                        .setLastActionType(ActionType.BOOTSTRAPPED)
                        .build();
            // The DAO returns the new key. It is set back on the entity so the audit entry
            // carries the id.
            Long id = connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao().create(connectedEnvironment);
            connectedEnvironment.setId(id);
            // The audit entry is written only after the id has been set, and only on the creation
            // path.
            DevOpsInfrastructureAuditLogger.log(EventType.BOOTSTRAPPED, connectedEnvironment);
        }
        return Optional.empty();
    }

    /**
     * Get all existing environments
     *
     * @return all enviroments as List<ConnectedEnvironmentDto>, will be empty if there are no environments
     */
    @Override
    @Transactional
    public List<ConnectedEnvironmentDto> getAllEnvironments() {
        return dtoMapper.toConnectedEnvironmentDtoList(connectedEnvironmentsServiceProvider.getConnectedEnvironmentDao().getAll());
    }

    @Override
    @Transactional
    public ConnectedEnvironmentAuthenticationContext createAuthenticationContext(String jwtString, boolean verifyIssuer, String remoteIpAddress)
    throws ConnectedEnvironmentAuthenticationException {
        // Parses and checks the JWT through the factory, which also uses dtoMapper and the public
        // key retriever.
        return authenticationContextFactory.createAuthenticationContext(jwtString, verifyIssuer, remoteIpAddress);
    }

    @Override
    @Transactional
    public String createResponseToken(ConnectedEnvironmentDto connectedEnvironmentDto) {
        AuthenticationInfoProvider authenticationInfoProvider = connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider();
        // The token carries ENABLED or DISABLED from the DTO's flag, along with the DTO's URL,
        // this environment's URL and name, and the local key pair.
        Status status = connectedEnvironmentDto.isEnabled()
            ? Status.ENABLED
            : Status.DISABLED;
        return JwtUtils.buildResponseJwt(connectedEnvironmentDto.getUrl(),
                authenticationInfoProvider.getLocalUrl(),
                authenticationInfoProvider.getLocalName(),
                getKeyPair(),
                status);
    }

    @Override
    @Transactional
    public Value<Dictionary> validateNewConnectionUrl(String url, Locale locale) {
        return ConnectedEnvironmentUrlValidationUtil.validateNewConnectionUrl(url, locale, connectedEnvironmentsServiceProvider);
    }

    @Override
    @Transactional
    public void synchronizeEnvironmentInfo(ConnectedEnvironmentAuthenticationContext authenticationContext) {
        // Uses the synchronizer shared with notifyRemoteAboutConnectivityChange, so both paths
        // update environments through the same connManager.
        synchronizer.synchronizeEnvironmentInfo(authenticationContext);
    }

    @Override
    @Transactional
    public void synchronizeEnvironmentInfoFromResponse(long connectedEnvironmentId, Optional<String> tokenString, int httpStatusCode) {
        // notifyRemoteAboutConnectivityChange calls the synchronizer directly and does not go
        // through this method.
        synchronizer.synchronizeEnvironmentInfoFromResponse(connectedEnvironmentId, tokenString, httpStatusCode);
    }

    @Override
    @Transactional
    public void updateTimedOutRequests() {
        // Loads every request and changes only the pending ones whose expiration date is before
        // the current date. Each is saved and audited one by one. getDateNow is called again for
        // each request, and the expiration date is read only after the pending check passes.
        // Example: an OUTGOING request in SENT that expired yesterday becomes TIMED_OUT, while an
        // INCOMING request in SENT is left alone.
        ConnectedEnvironmentRequestDao requestDao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();

        List<ConnectedEnvironmentRequest> requests = requestDao.getAll();
        for (ConnectedEnvironmentRequest request : requests) {
            if (isPendingIncomingOrOutgoingRequest(request) && request.getExpirationDate().before(getDateNow())) {
                request.setStatus(Status.TIMED_OUT);
                requestDao.createOrUpdate(request);
                DevOpsInfrastructureAuditLogger.logRequestTimeOut(request);
            }
        }
    }

    private KeyPair getKeyPair() {
        // Like getPublicKey, any exception, checked or not, becomes a RuntimeException, so every
        // caller can fail with an unchecked exception at this point.
        try {
            return keysRepository.getKeyPair();
        } catch (Exception e) {
            LOG.error("Error retrieving keys", e);
            throw new RuntimeException("Error retrieving keys", e);
        }
    }

    private boolean isPendingIncomingOrOutgoingRequest(ConnectedEnvironmentRequest request) {
        // && binds tighter than ||, so pending means INCOMING with RECEIVED or OUTGOING with SENT;
        // any other type and status pair is excluded.
        return RequestType.INCOMING.equals(request.getRequestType()) && Status.RECEIVED.equals(request.getStatus())
            || RequestType.OUTGOING.equals(request.getRequestType()) && Status.SENT.equals(request.getStatus());
    }

    /**
     * A null Boolean cannot reach here unboxed; updateEnvironmentAccessibility passes
     * Boolean.TRUE.equals(enabled). The request object built below is passed only to the audit
     * logger as an OUTGOING entry carrying ENABLED or DISABLED; no DAO is called here.
     */
    private void logConnectionUpdateError(boolean enabled, String errorMessage) {
        ConnectedEnvironmentsProductMetricsLogger.logConnectionEventError(enabled);
        Status status = enabled ? Status.ENABLED : Status.DISABLED;
        DevOpsInfrastructureAuditLogger.logRequestError(
            new ConnectedEnvironmentRequestBuilder().setRequestType(RequestType.OUTGOING).setStatus(status).build(), errorMessage);
    }

    /**
     * Mirrors logConnectionUpdateError for deletions, using the DELETED metric and an OUTGOING
     * request object with DELETED status.
     */
    private void logConnectionDeleteError(String errorMessage) {
        ConnectedEnvironmentsProductMetricsLogger.logConnectionEventError(ConnectedEnvironmentsProductMetricsLogger.DELETED);
        ConnectedEnvironmentRequest request = new ConnectedEnvironmentRequestBuilder()
            .setRequestType(RequestType.OUTGOING)
            .setStatus(Status.DELETED)
            .build();
        DevOpsInfrastructureAuditLogger.logRequestError(request, errorMessage);
    }

}
