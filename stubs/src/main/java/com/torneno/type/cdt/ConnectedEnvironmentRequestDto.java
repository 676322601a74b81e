// Stand-in for the platform's generated ConnectedEnvironmentRequestDto CDT: one connection request as a record.
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.ExtendedTypeService;

import java.sql.Timestamp;
import java.util.List;

public class ConnectedEnvironmentRequestDto extends GeneratedCdt {

  public ConnectedEnvironmentRequestDto(ExtendedTypeService typeService) {
    super("ConnectedEnvironmentRequestDto");
  }

  public static List<ConnectedEnvironmentRequestDto> listOf(TypedValue list, ExtendedDataTypeProvider provider) {
    return listOf(list, () -> new ConnectedEnvironmentRequestDto(null));
  }

  public void setId(Long id) {
    setLong("id", id);
  }

  public String getName() {
    return getText("name");
  }

  public void setName(String name) {
    setText("name", name);
  }

  public String getUrl() {
    return getText("url");
  }

  public void setUrl(String url) {
    setText("url", url);
  }

  public String getNonce() {
    return getText("nonce");
  }

  public String getRequestType() {
    return getText("requestType");
  }

  public void setRequestType(String requestType) {
    setText("requestType", requestType);
  }

  public String getStatus() {
    return getText("status");
  }

  public void setStatus(String status) {
    setText("status", status);
  }

  public Timestamp getInitiatedDate() {
    return getTimestamp("initiatedDate");
  }

  public void setInitiatedDate(Timestamp initiatedDate) {
    setTimestamp("initiatedDate", initiatedDate);
  }

  public Timestamp getExpirationDate() {
    return getTimestamp("expirationDate");
  }

  public void setExpirationDate(Timestamp expirationDate) {
    setTimestamp("expirationDate", expirationDate);
  }

  public Timestamp getDecisionDate() {
    return getTimestamp("decisionDate");
  }

  public void setDecisionDate(Timestamp decisionDate) {
    setTimestamp("decisionDate", decisionDate);
  }

  public String getInitiatorName() {
    return getText("initiatorName");
  }

  public void setInitiatorName(String initiatorName) {
    setText("initiatorName", initiatorName);
  }

  public String getInitiatorUsername() {
    return getText("initiatorUsername");
  }

  public void setInitiatorUsername(String initiatorUsername) {
    setText("initiatorUsername", initiatorUsername);
  }

  public String getInitiatorIp() {
    return getText("initiatorIp");
  }

  public void setInitiatorIp(String initiatorIp) {
    setText("initiatorIp", initiatorIp);
  }

  public String getApproverName() {
    return getText("approverName");
  }

  public void setApproverName(String approverName) {
    setText("approverName", approverName);
  }

  public String getApproverUsername() {
    return getText("approverUsername");
  }

  public void setApproverUsername(String approverUsername) {
    setText("approverUsername", approverUsername);
  }

  public String getApproverIp() {
    return getText("approverIp");
  }

  public void setApproverIp(String approverIp) {
    setText("approverIp", approverIp);
  }
}
