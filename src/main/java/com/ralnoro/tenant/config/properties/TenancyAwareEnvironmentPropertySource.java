package com.ralnoro.tenant.config.properties;

import com.ralnoro.commons.context.tenancy.TenantHolder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.env.PropertySources;

/**
 * <p>
 * PropertySource that answers a property with the current tenant's own value. A tenant's values are the properties
 * named {@code tenants.<tenant>.<name>} in the EnumerablePropertySources of the PropertySources that it reads.
 * </p>
 * <p>
 * It reads only EnumerablePropertySources, so it never asks itself or a source that wraps the list it sits in.
 * </p>
 */
public class TenancyAwareEnvironmentPropertySource extends PropertySource<PropertySources> {

  /**
   * The name of this property source.
   */
  private static final String NAME = "tenancyAwareEnvironmentProperties";

  /**
   * The prefix of every tenant's values.
   */
  private static final String TENANTS_PREFIX = "tenants.";

  /**
   * @param propertySources the property sources that hold the tenants' values
   */
  public TenancyAwareEnvironmentPropertySource(PropertySources propertySources) {
    super(NAME, propertySources);
  }

  /**
   * @return the current tenant's values keyed by name, a source earlier in the list winning over a later one, or
   *         null when no tenant is set
   */
  public Map<String, Object> getCurrentTenantMap() {
    String tenant = TenantHolder.get();
    // No tenant gives null, while a tenant without values of its own gives an empty map.
    if (tenant == null) {
      return null;
    }
    // For tenant "acme" the prefix is "tenants.acme.", so "tenants.acme.greeting" is stored as
    // "greeting".
    String prefix = TENANTS_PREFIX + tenant + ".";
    Map<String, Object> tenantMap = new HashMap<>();
    for (PropertySource<?> propertySource : getSource()) {
      if (propertySource instanceof EnumerablePropertySource<?> enumerable) {
        for (String name : enumerable.getPropertyNames()) {
          if (name.startsWith(prefix)) {
            // putIfAbsent keeps the first value found, so an earlier source wins, the same order
            // that getProperty uses.
            tenantMap.putIfAbsent(name.substring(prefix.length()), enumerable.getProperty(name));
          }
        }
      }
    }
    return tenantMap;
  }

  /**
   * @param name the property name
   * @return the current tenant's value for the property, or null when no tenant is set or it doesn't define one
   */
  @Override public Object getProperty(String name) {
    String tenant = TenantHolder.get();
    if (tenant != null) {
      for (PropertySource<?> propertySource : getSource()) {
        // Non-enumerable sources, this one among them, are never asked, which keeps the lookup
        // from calling itself.
        Object value = propertySource instanceof EnumerablePropertySource<?>
                ? propertySource.getProperty(TENANTS_PREFIX + tenant + "." + name) : null;
        if (value != null) {
          return value;
        }
      }
    }
    // Returning null lets the environment fall through to later sources, so a tenant without a
    // value of its own gets the shared value.
    return null;
  }
}
