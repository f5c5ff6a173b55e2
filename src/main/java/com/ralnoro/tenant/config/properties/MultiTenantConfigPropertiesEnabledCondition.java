package com.ralnoro.tenant.config.properties;

import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * <p>
 * Condition that turns the tenant properties feature on or off through the property
 * {@code multitenant.config.properties.enabled}: false turns it off, a missing property or true leaves it on.
 * </p>
 */
public class MultiTenantConfigPropertiesEnabledCondition implements ConfigurationCondition {

  /**
   * The property that turns the feature on or off.
   */
  private static final String ENABLED_PROPERTY = "multitenant.config.properties.enabled";

  /**
   * Evaluated while the configuration is parsed, so when it is switched off the configuration
   * class is skipped whole, with its imports and bean methods.
   */
  @Override public ConfigurationPhase getConfigurationPhase() {
    return ConfigurationPhase.PARSE_CONFIGURATION;
  }

  /**
   * @param context the context whose environment holds the property
   * @param metadata the metadata of the checked type
   * @return false if the property is false, otherwise true
   */
  @Override public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
    // A missing property gives the default true. The environment converts the value, so "false"
    // from any property source switches the feature off.
    return context.getEnvironment().getProperty(ENABLED_PROPERTY, Boolean.class, true);
  }
}
