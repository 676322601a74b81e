/*
 * Reaction function that overwrites the stored URL of one connected environment. activate takes an
 * environment id and a new URL, loads the record through the environment DAO, sets its URL, saves
 * it with createOrUpdate and returns true. It is enabled only while the internal testing feature
 * toggle is on.
 */
package com.torneno.connectedenvironments.functions.test;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentDao;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.springframework.transaction.annotation.Transactional;

public class UpdateRemoteUrlReaction implements ReactionFunction {

  private static final long serialVersionUID = 1L;

  private static final String REACTION_KEY = "connectedEnvironments.test.updateRemoteUrl";
  private transient ConnectedEnvironmentsServiceProvider serviceProvider;

  public UpdateRemoteUrlReaction(final ConnectedEnvironmentsServiceProvider serviceProvider) {
    this.serviceProvider = serviceProvider;
  }

  @Override
  public String getKey() {
    return REACTION_KEY;
  }

  @Transactional
  @Override
  public Value activate(final Value[] value) {
    // Exactly two arguments: the environment id, then the new URL.
    ParameterCountException.check(value, 2, 2);

    long id = value[0].longValue();
    // The underlying object is converted with toString, so a non-text value is accepted; a number
    // 5 becomes the URL "5".
    String updatedUrl = value[1].getValue().toString();

    ConnectedEnvironmentDao environmentDao = serviceProvider.getConnectedEnvironmentDao();
    ConnectedEnvironment environment = environmentDao.get(id);
    environment.setUrl(updatedUrl);
    // createOrUpdate saves the loaded entity back under its existing id.
    environmentDao.createOrUpdate(environment);

    // Reached only when lookup and save completed without throwing.
    return Value.TRUE;
  }

  @Override
  public boolean isEnabled() {
    FeatureToggleConfiguration featureConfiguration = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    return featureConfiguration.enableInternalTestingApplication();

  }
}
