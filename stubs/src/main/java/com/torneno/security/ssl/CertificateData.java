// Stand-in for the platform's CertificateData: one stored certificate or key.
package com.torneno.security.ssl;

import java.io.Serializable;
import java.sql.Date;

public class CertificateData implements Serializable {

  private static final long serialVersionUID = 1L;

  public enum CertificateType {
    CE_PRIVATE, CE_PUBLIC
  }

  private Long id;
  private String alias;
  private String keyType;
  private CertificateType certType;
  private Date dateOfIssue;
  private Date dateOfExpiration;
  private byte[] serializedKey;
  private String commonName;
  private String issuer;
  private String serialNumber;
  private String thumbprint;

  public Long getId() {
    return id;
  }

  void setId(Long id) {
    this.id = id;
  }

  String getAlias() {
    return alias;
  }

  CertificateType getCertType() {
    return certType;
  }

  public byte[] getSerializedKey() {
    return serializedKey;
  }

  public java.util.Date getDateOfExpiration() {
    return dateOfExpiration;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public void setKeyType(String keyType) {
    this.keyType = keyType;
  }

  public void setCertType(CertificateType certType) {
    this.certType = certType;
  }

  public void setDateOfIssue(Date dateOfIssue) {
    this.dateOfIssue = dateOfIssue;
  }

  public void setDateOfExpiration(Date dateOfExpiration) {
    this.dateOfExpiration = dateOfExpiration;
  }

  public void setSerializedKey(byte[] serializedKey) {
    this.serializedKey = serializedKey;
  }

  public void setCommonName(String commonName) {
    this.commonName = commonName;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public void setSerialNumber(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setThumbprint(String thumbprint) {
    this.thumbprint = thumbprint;
  }
}
