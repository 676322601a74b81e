// Stand-in for the platform's CertificateService: certificates kept as serialized objects in the data folder.
package com.torneno.security.ssl;

import com.torneno.suite.cfg.ConfigurationFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Every call reads or rewrites the one file, so the store survives a restart. */
public class CertificateService {

  public synchronized CertificateData getByAlias(String alias) {
    return read().stream().filter(c -> alias.equals(c.getAlias())).findFirst().orElse(null);
  }

  public synchronized List<CertificateData> getAllCertificatesByType(CertificateData.CertificateType type) {
    return read().stream().filter(c -> c.getCertType() == type).collect(Collectors.toList());
  }

  /** Assigns the next id to a new certificate; one with an id replaces the stored one. */
  public synchronized void saveCertificateData(CertificateData certificate) {
    List<CertificateData> certificates = read();
    if (certificate.getId() == null) {
      certificate.setId(certificates.stream().mapToLong(CertificateData::getId).max().orElse(0) + 1);
    }
    certificates.removeIf(c -> c.getId().equals(certificate.getId()));
    certificates.add(certificate);
    write(certificates);
  }

  public synchronized void delete(Set<Long> ids) {
    List<CertificateData> certificates = read();
    certificates.removeIf(c -> ids.contains(c.getId()));
    write(certificates);
  }

  private static Path file() {
    return Paths.get(ConfigurationFactory.getSetting("dataFolder"), "certificates.ser");
  }

  @SuppressWarnings("unchecked")
  private static List<CertificateData> read() {
    if (!Files.exists(file())) {
      return new ArrayList<>();
    }
    try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file()))) {
      return (List<CertificateData>) in.readObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void write(List<CertificateData> certificates) {
    try {
      Files.createDirectories(file().getParent());
      try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file()))) {
        out.writeObject(new ArrayList<>(certificates));
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
