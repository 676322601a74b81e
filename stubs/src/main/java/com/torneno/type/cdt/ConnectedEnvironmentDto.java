// Stand-in for the platform's generated ConnectedEnvironmentDto CDT: one connected environment as a record.
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.ExtendedTypeService;

import java.sql.Timestamp;
import java.util.List;

public class ConnectedEnvironmentDto extends GeneratedCdt {

  public ConnectedEnvironmentDto(ExtendedTypeService typeService) {
    super("ConnectedEnvironmentDto");
  }

  public static List<ConnectedEnvironmentDto> listOf(TypedValue list, ExtendedDataTypeProvider provider) {
    return listOf(list, () -> new ConnectedEnvironmentDto(null));
  }

  public Long getId() {
    return getLong("id");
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

  public boolean isEnabled() {
    return getBoolean("enabled");
  }

  public void setEnabled(boolean enabled) {
    setBoolean("enabled", enabled);
  }

  public boolean isRemoteEnabled() {
    return getBoolean("remoteEnabled");
  }

  public void setRemoteEnabled(boolean remoteEnabled) {
    setBoolean("remoteEnabled", remoteEnabled);
  }

  public void setCanSendDirectDeployment(boolean canSendDirectDeployment) {
    setBoolean("canSendDirectDeployment", canSendDirectDeployment);
  }

  public Timestamp getCreatedDate() {
    return getTimestamp("createdDate");
  }

  public void setCreatedDate(Timestamp createdDate) {
    setTimestamp("createdDate", createdDate);
  }

  public String getLastActionType() {
    return getText("lastActionType");
  }

  public void setLastActionType(String lastActionType) {
    setText("lastActionType", lastActionType);
  }

  public String getLastActionActorName() {
    return getText("lastActionActorName");
  }

  public void setLastActionActorName(String lastActionActorName) {
    setText("lastActionActorName", lastActionActorName);
  }

  public String getLastActionActorUsername() {
    return getText("lastActionActorUsername");
  }

  public void setLastActionActorUsername(String lastActionActorUsername) {
    setText("lastActionActorUsername", lastActionActorUsername);
  }

  public Timestamp getLastActionDate() {
    return getTimestamp("lastActionDate");
  }

  public void setLastActionDate(Timestamp lastActionDate) {
    setTimestamp("lastActionDate", lastActionDate);
  }

  public String getLastActionIp() {
    return getText("lastActionIp");
  }

  public void setLastActionIp(String lastActionIp) {
    setText("lastActionIp", lastActionIp);
  }
}
