// Stand-in for the platform's AppianPersistenceDaoProvider: hands out the module's JDBC DAOs over an H2 file database.
package com.torneno.common.config;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentPublicKeyDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentRequestDao;
import com.torneno.connectedenvironments.persistence.JdbcConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.JdbcConnectedEnvironmentPublicKeyDao;
import com.torneno.connectedenvironments.persistence.JdbcConnectedEnvironmentRequestDao;

import java.nio.file.Paths;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class AppianPersistenceDaoProvider {
  private final Map<Class<?>, Object> daos;

  /** Opens (or creates) the database in the data folder and applies the schema. */
  public AppianPersistenceDaoProvider(String dataFolder) {
    JdbcDataSource dataSource = new JdbcDataSource();
    // H2 wants an absolute path; DB_CLOSE_DELAY keeps the database open between connections.
    dataSource.setURL("jdbc:h2:file:" + Paths.get(dataFolder, "connected-environments").toAbsolutePath()
        + ";DB_CLOSE_DELAY=-1");
    new ResourceDatabasePopulator(new ClassPathResource("connected-environments-schema.sql")).execute(dataSource);
    daos = Map.of(
        ConnectedEnvironmentDao.class, new JdbcConnectedEnvironmentDao(dataSource),
        ConnectedEnvironmentRequestDao.class, new JdbcConnectedEnvironmentRequestDao(dataSource),
        ConnectedEnvironmentPublicKeyDao.class, new JdbcConnectedEnvironmentPublicKeyDao(dataSource));
  }

  public <T> T getDao(Class<T> type) {
    return type.cast(daos.get(type));
  }
}
