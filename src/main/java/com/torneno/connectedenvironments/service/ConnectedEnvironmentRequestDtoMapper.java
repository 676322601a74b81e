/*
 * Converts persistence records for connected environments and connection requests into the DTO
 * types used outside the service, each DTO built with the type service obtained from the shared
 * provider. List conversions sort by the records' natural ordering before mapping, so the output
 * order does not depend on the order the DAO returned. Dates become Timestamps holding the same
 * milliseconds. Request dates may be null and stay null, while environment dates are required.
 */
package com.torneno.connectedenvironments.service;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequest;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.torneno.type.cdt.ConnectedEnvironmentRequestDto;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Transform POJO objects to DTO.
 */
class ConnectedEnvironmentRequestDtoMapper {

    private final ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider;

    ConnectedEnvironmentRequestDtoMapper(ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider) {
        this.connectedEnvironmentsServiceProvider = connectedEnvironmentsServiceProvider;
    }

    List<ConnectedEnvironmentDto> toConnectedEnvironmentDtoList(List<ConnectedEnvironment> connectedEnvironments) {
        // Keeps every environment; the overload below applies the same sort and mapping after a
        // filter.
        return toConnectedEnvironmentDtoList(connectedEnvironments, e -> true);
    }

    List<ConnectedEnvironmentDto> toConnectedEnvironmentDtoList(List<ConnectedEnvironment> connectedEnvironments,
                                                                Predicate<ConnectedEnvironment> filterPredicate) {
        // Filtering runs before sorting, so excluded elements are never compared. sorted() without
        // a comparator requires the element type to be Comparable and otherwise throws
        // ClassCastException.
        return connectedEnvironments.stream()
                .filter(filterPredicate)
                .sorted()
                .map(this::toConnectedEnvironmentDto)
                .collect(Collectors.toList());
    }

    List<ConnectedEnvironmentRequestDto> getRequests() {
        ConnectedEnvironmentRequestDao dao = connectedEnvironmentsServiceProvider.getConnectedEnvironmentRequestDao();
        // Reads all stored requests with no filter and sorts them the same way.
        return dao.getAll().stream()
                .sorted()
                .map(this::toConnectedEnvironmentRequestDto)
                .collect(Collectors.toList());
    }

    private ConnectedEnvironmentRequestDto toConnectedEnvironmentRequestDto(ConnectedEnvironmentRequest request) {
        ExtendedTypeService typeService = connectedEnvironmentsServiceProvider.getTypeService();
        ConnectedEnvironmentRequestDto dto = new ConnectedEnvironmentRequestDto(typeService);
        dto.setApproverIp(request.getApproverIp());
        dto.setApproverName(request.getApproverName());
        dto.setApproverUsername(request.getApproverUsername());
        dto.setDecisionDate(getTimestampOrNull(request.getDecisionDate()));
        dto.setExpirationDate(getTimestampOrNull(request.getExpirationDate()));
        dto.setId(request.getId());
        dto.setInitiatedDate(getTimestampOrNull(request.getInitiatedDate()));
        dto.setInitiatorIp(request.getInitiatorIp());
        dto.setInitiatorName(request.getInitiatorName());
        dto.setInitiatorUsername(request.getInitiatorUsername());
        dto.setName(request.getName());
        // Request type and status enums are stored as their toString() text, so both must be
        // non-null.
        dto.setRequestType(request.getRequestType().toString());
        dto.setStatus(request.getStatus().toString());
        dto.setUrl(request.getUrl());
        return dto;
    }

    public ConnectedEnvironmentDto toConnectedEnvironmentDto(ConnectedEnvironment connectedEnvironment) {
        // Null in gives null out; the authentication context factory relies on this when it passes
        // an absent environment as null.
        if (connectedEnvironment == null) {
            return null;
        }
        ExtendedTypeService typeService = connectedEnvironmentsServiceProvider.getTypeService();
        ConnectedEnvironmentDto dto = new ConnectedEnvironmentDto(typeService);
        // Created and last-action dates are converted without a null check, so both must be set on
        // any stored environment.
        dto.setCreatedDate(new Timestamp(connectedEnvironment.getCreatedDate().getTime()));
        dto.setEnabled(connectedEnvironment.isEnabled());
        dto.setId(connectedEnvironment.getId());
        dto.setLastActionActorName(connectedEnvironment.getLastActionActorName());
        dto.setLastActionActorUsername(connectedEnvironment.getLastActionActorUsername());
        dto.setLastActionDate(new Timestamp(connectedEnvironment.getLastActionDate().getTime()));
        dto.setLastActionIp(connectedEnvironment.getLastActionIp());
        dto.setLastActionType(connectedEnvironment.getLastActionType().toString());
        dto.setName(connectedEnvironment.getName());
        dto.setRemoteEnabled(connectedEnvironment.isRemoteEnabled());
        dto.setUrl(connectedEnvironment.getUrl());
        dto.setCanSendDirectDeployment(connectedEnvironment.isCanSendDirectDeployment());
        return dto;
    }

    private Timestamp getTimestampOrNull(Date date) {
        // A request with no decision yet, for example, keeps a null decision date rather than
        // causing an error.
        return date != null ? new Timestamp(date.getTime()) : null;
    }
}
