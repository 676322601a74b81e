/*
 * Reaction function that replaces stored connected environment request records, and optionally
 * connected environment records, with records built from the values passed to it. activate clears
 * the request table and refills it from the first argument. When a second argument is present, it
 * also clears and refills the environment table and returns a map from each environment name to
 * its id. The two private convertRecordToEntity overloads turn the typed DTOs into persistence
 * entities through builders, and getDateOrNull converts their timestamps. isEnabled follows the
 * internal testing feature toggle.
 */
package com.torneno.connectedenvironments.functions.test;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentBuilder;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestBuilder;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.expr.server.ServerAPI;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.torneno.type.cdt.ConnectedEnvironmentRequestDto;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.transaction.annotation.Transactional;

public class PopulateTestDataReaction implements ReactionFunction {

  private static final long serialVersionUID = 1L;

  /**
   * Returned by getKey as the identifier of this reaction.
   */
  private static final String REACTION_KEY = "connectedEnvironments.test.populateTestData";
  /**
   * Transient, so Java serialization of the reaction skips these fields; only the constructor sets
   * them.
   */
  private transient ConnectedEnvironmentsServiceProvider serviceProvider;
  private transient ExtendedDataTypeProvider dataTypeProvider;

  public PopulateTestDataReaction(final ConnectedEnvironmentsServiceProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
    // Fetched once from the service provider and reused by every listOf conversion in activate.
    this.dataTypeProvider = serviceProvider.getTypeService();
  }

  @Override
  public String getKey() {
    return REACTION_KEY;
  }

  @Transactional
  @Override
  public Value activate(final Value[] value) {
    // Accepts one or two arguments: the list of request records, then an optional list of
    // environment records.
    ParameterCountException.check(value, 1, 2);
    ConnectedEnvironmentRequestDao requestDao = serviceProvider.getConnectedEnvironmentRequestDao();
    // Clearing first means the table ends up holding only the records from the first argument, not
    // a merge with earlier rows.
    requestDao.deleteAll();
    // The portable value is first turned into a typed value, then read as a list of request DTOs
    // using the data type provider.
    List<ConnectedEnvironmentRequestDto> requestCdts = ConnectedEnvironmentRequestDto
        .listOf(ServerAPI.valueToTypedValue(value[0]), dataTypeProvider);
    requestCdts.forEach(requestDto -> {
      requestDao.create(convertRecordToEntity(requestDto));
    });

    // With only one argument the environment table is left untouched and a null map is returned.
    if (value.length == 2) {
      ConnectedEnvironmentDao environmentDao = serviceProvider.getConnectedEnvironmentDao();
      environmentDao.deleteAll();
      List<ConnectedEnvironmentDto> environmentCdts = ConnectedEnvironmentDto
          .listOf(ServerAPI.valueToTypedValue(value[1]), dataTypeProvider);

      // Each entity is created while it is mapped, so its id is read after create. For example, an
      // environment named "qa" with id 7 yields the entry "qa" -> 7. Two environments with the
      // same name make Collectors.toMap throw IllegalStateException, after both have already been
      // created.
      Map<String, Value> nameToIdMap = environmentCdts.stream().map(environmentDto -> {
        ConnectedEnvironment connectedEnvironment = convertRecordToEntity(environmentDto);
        environmentDao.create(connectedEnvironment);
        return connectedEnvironment;
      }).collect(Collectors.toMap(
          ConnectedEnvironment::getName,
          e -> Type.INTEGER.valueOf(e.getId().intValue())));

      // The name-to-id map is wrapped in an ImmutableDictionary and returned as a MAP value.
      return Type.MAP.valueOf(ImmutableDictionary.of(nameToIdMap));
    }

    // A typed null MAP rather than an empty map, so callers can tell that no environments were
    // supplied.
    return Type.MAP.nullValue();
  }

  /**
   * The work is done in activate, so commit and rollback add nothing.
   */
  @Override
  public void commit(final Value[] value, final Value value1) {}

  @Override
  public void rollback(final Value[] value, final Value value1) {}

  @Override
  public boolean isEnabled() {
    // The toggle is read on every call, so a change takes effect without recreating the reaction.
    FeatureToggleConfiguration featureConfiguration = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    return featureConfiguration.enableInternalTestingApplication();

  }

  /**
   * Request type and status strings must match the enum constant names exactly. Enum.valueOf
   * throws IllegalArgumentException for an unknown name and NullPointerException for null.
   */
  private ConnectedEnvironmentRequest convertRecordToEntity(ConnectedEnvironmentRequestDto requestDto) {
    return new ConnectedEnvironmentRequestBuilder()
        .setApproverIp(requestDto.getApproverIp())
        .setApproverName(requestDto.getApproverName())
        .setApproverUsername(requestDto.getApproverUsername())
        .setDecisionDate(getDateOrNull(requestDto.getDecisionDate()))
        .setExpirationDate(getDateOrNull(requestDto.getExpirationDate()))
        .setInitiatedDate(getDateOrNull(requestDto.getInitiatedDate()))
        .setInitiatorIp(requestDto.getInitiatorIp())
        .setInitiatorName(requestDto.getInitiatorName())
        .setInitiatorUsername(requestDto.getInitiatorUsername())
        .setName(requestDto.getName())
        .setRequestType(Enum.valueOf(ConnectedEnvironmentRequest.RequestType.class, requestDto.getRequestType()))
        .setStatus(Enum.valueOf(ConnectedEnvironmentRequest.Status.class, requestDto.getStatus()))
        .setUrl(requestDto.getUrl())
        .setNonce(requestDto.getNonce())
        .build();
  }

  /**
   * The id is copied from the DTO. The last action type goes through ActionType.valueOf, which
   * fails on an unknown or null name just like the request enums.
   */
  private ConnectedEnvironment convertRecordToEntity(ConnectedEnvironmentDto dto) {
    return ConnectedEnvironmentBuilder.builder()
        .setCreatedDate(getDateOrNull(dto.getCreatedDate()))
        .setEnabled(dto.isEnabled())
        .setLastActionActorName(dto.getLastActionActorName())
        .setLastActionActorUsername(dto.getLastActionActorUsername())
        .setLastActionDate(getDateOrNull(dto.getLastActionDate()))
        .setLastActionIp(dto.getLastActionIp())
        .setLastActionType(ConnectedEnvironment.ActionType.valueOf(dto.getLastActionType()))
        .setName(dto.getName())
        .setRemoteEnabled(dto.isRemoteEnabled())
        .setUrl(dto.getUrl())
        .setId(dto.getId())
        .build();
  }

  /**
   * Keeps the timestamp's full millisecond value in a java.sql.Date, and passes null through so
   * optional dates stay empty.
   */
  private Date getDateOrNull(Timestamp timestamp) {
    return timestamp != null ? new Date(timestamp.getTime()) : null;
  }
}
