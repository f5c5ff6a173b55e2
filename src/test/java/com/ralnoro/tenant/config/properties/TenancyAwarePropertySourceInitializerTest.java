/*
 * Starts Spring Boot applications without a web server and checks how a property resolves as the
 * thread's tenant in TenantHolder changes, both through the environment and through a
 * TenantPropertyUtil built by the bean factory. Tenant values come from both the command line and
 * the default properties, so the tests also show which source wins.
 */
package com.ralnoro.tenant.config.properties;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ralnoro.commons.context.tenancy.TenantHolder;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Starts real Spring Boot applications, which pick up the initializer from spring.factories.
 */
class TenancyAwarePropertySourceInitializerTest {

  static class Application {
  }

  @AfterEach void clearTenant() {
    // The tenant is held per thread, so a tenant left set here would carry into the next test run
    // on this thread.
    TenantHolder.set(null);
  }

  private static ConfigurableApplicationContext start(String... args) {
    SpringApplication application = new SpringApplication(Application.class);
    application.setWebApplicationType(WebApplicationType.NONE);
    // the last property source: a tenant value on the command line wins over this one
    application.setDefaultProperties(Map.of("tenants.acme.greeting", "Hey"));
    return application.run(args);
  }

  private static TenantPropertyUtil tenantPropertyUtil(ConfigurableApplicationContext context) {
    // Created through the bean factory rather than looked up, since Application declares no beans.
    return context.getAutowireCapableBeanFactory().createBean(TenantPropertyUtil.class);
  }

  @Test void resolvesTheCurrentTenantsOwnValue() {
    try (ConfigurableApplicationContext context = start("--greeting=Hello", "--tenants.acme.greeting=Hi")) {
      ConfigurableEnvironment environment = context.getEnvironment();
      TenantPropertyUtil util = tenantPropertyUtil(context);
      // The tenant source has to come first so that it is asked before the plain command-line
      // value.
      assertThat(environment.getPropertySources().iterator().next())
              .isInstanceOf(TenancyAwareEnvironmentPropertySource.class);
      assertThat(environment.getProperty("greeting")).isEqualTo("Hello");
      assertThat(util.isTenantProperty("greeting")).isFalse();

      TenantHolder.set("acme");
      // The command-line source comes before the default properties, so acme gets "Hi" rather than
      // "Hey".
      assertThat(environment.getProperty("greeting")).isEqualTo("Hi");
      assertThat(util.isTenantProperty("greeting")).isTrue();

      TenantHolder.set("globex");
      // No tenants.globex.greeting exists, so the tenant source returns null and the plain "Hello"
      // is found.
      assertThat(environment.getProperty("greeting")).isEqualTo("Hello");
      assertThat(util.isTenantProperty("greeting")).isFalse();
    }
  }

  @Test void propertyFalseSwitchesTheFeatureOff() {
    try (ConfigurableApplicationContext context =
                 start("--multitenant.config.properties.enabled=false", "--greeting=Hello", "--tenants.acme.greeting=Hi")) {
      ConfigurableEnvironment environment = context.getEnvironment();
      assertThat(environment.getPropertySources().stream())
              .noneMatch(TenancyAwareEnvironmentPropertySource.class::isInstance);
      TenantHolder.set("acme");
      assertThat(environment.getProperty("greeting")).isEqualTo("Hello");
      // With the feature off, building the util fails, and the failure shows up as the root cause.
      assertThatThrownBy(() -> tenantPropertyUtil(context))
              .hasRootCauseInstanceOf(IllegalStateException.class)
              .hasRootCauseMessage("Could not find TenancyAwareEnvironmentPropertySource in environment.");
    }
  }
}
