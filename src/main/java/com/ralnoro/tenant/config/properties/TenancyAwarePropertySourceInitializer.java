package com.ralnoro.tenant.config.properties;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.StandardAnnotationMetadata;

/**
 * <p>
 * This class provides an implementation of ApplicationContextInitializer that adds TenancyAwareEnvironmentPropertySource to the
 * Environment, which allows resolution of tenant properties during regular Environment property resolution based on the current
 * tenant.
 * </p>
 * <p>
 * This feature can be turned on or off through the MultiTenantConfigPropertiesEnabledCondition.
 * </p>
 */
public class TenancyAwarePropertySourceInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext> {

  /**
   * Utility class - derive enabled state from a ConfigurableApplicationContext
   */
  private final static MultiTenantConfigPropertiesEnabledCondition CONDITION =
          new MultiTenantConfigPropertiesEnabledCondition();

  /**
   * Utility class to adapt a GenericApplicationContext to a ConditionContext to work around the dependence of
   * ConfigurationCondition on ConditionContext
   */
  private final static class SimpleConditionContext implements ConditionContext {
    /**
     * Holds the context that every ConditionContext accessor below delegates to.
     */
    GenericApplicationContext applicationContext;

    SimpleConditionContext(GenericApplicationContext applicationContext) {
      this.applicationContext = applicationContext;

    }

    /**
     * A GenericApplicationContext is itself a BeanDefinitionRegistry, so the context is returned
     * directly.
     */
    @Override public BeanDefinitionRegistry getRegistry() {
      return this.applicationContext;
    }

    @Override public ConfigurableListableBeanFactory getBeanFactory() {
      return this.applicationContext.getBeanFactory();
    }

    @Override public Environment getEnvironment() {
      return this.applicationContext.getEnvironment();
    }

    /**
     * The context also serves as the ResourceLoader, which keeps resource lookups on the same
     * loader the context uses.
     */
    @Override public ResourceLoader getResourceLoader() {
      return this.applicationContext;
    }

    @Override public ClassLoader getClassLoader() {
      return this.applicationContext.getClassLoader();
    }

  }

  /**
   * @param applicationContext the ApplicationContext of the current application
   * @return true if the feature is enabled according to the MultiTenantConfigPropertiesEnabledCondition
   */
  private static boolean isEnabled(ConfigurableApplicationContext applicationContext) {
    // Contexts that are not a GenericApplicationContext cannot be adapted, so for them the feature
    // stays on without evaluating the condition.
    boolean enabled = true; // default state is enabled

    // the MultiTenantConfigPropertiesEnabledCondition class operates on an AnnotatedTypeMetadata and a
    // ConditionContext. For this class, we need to adapt the GenericApplicationContext to a ConditionContext
    if (applicationContext instanceof GenericApplicationContext) {

      // The condition is checked here, before any bean is defined, so the adapter exposes only
      // what the context already holds at initializer time.
      SimpleConditionContext conditionContext = new SimpleConditionContext((GenericApplicationContext) applicationContext);

      // Create AnnotatedTypeMetadata using the class as a host annotated type
      StandardAnnotationMetadata metadata = new StandardAnnotationMetadata(TenancyAwarePropertySourceInitializer.class);

      // use the MultiTenantConfigPropertiesEnabledCondition to determine matching
      enabled = CONDITION.matches(conditionContext, metadata);
    }
    return enabled;
  }

  /**
   * <p>
   * This method adds a new TenancyAwareEnvironmentPropertySource as the first property source of the environment, so that
   * tenant properties are resolved for the current tenant.
   * </p>
   * <p>
   * This feature can be turned on or off through the MultiTenantConfigPropertiesEnabledCondition.
   * </p>
   *
   * @param applicationContext the ApplicationContext under initialization
   */
  @Override public void initialize(ConfigurableApplicationContext applicationContext) {

    // The check runs against the environment as it is while the context initializes, so properties
    // added later cannot switch the feature.
    if (isEnabled(applicationContext)) {
      // The new source is given the environment's own source list, the same one it is then added
      // to, so it ends up inside the list it reads from.
      TenancyAwareEnvironmentPropertySource propertySource =
              new TenancyAwareEnvironmentPropertySource(applicationContext.getEnvironment().getPropertySources());
      // Placing it first gives tenant values precedence over every source already registered under
      // the same name.
      applicationContext.getEnvironment().getPropertySources().addFirst(propertySource);
    }
  }

}
