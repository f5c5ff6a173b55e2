package com.ralnoro.tenant.config.properties;

import com.ralnoro.commons.context.tenancy.TenantHolder;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

/**
 * <p>
 * Utility class for tenant properties to determine if a property is a tenant property
 * in the current tenant
 * </p>
 */
public class TenantPropertyUtil {
    TenancyAwareEnvironmentPropertySource propertyMapSupplier;

    /**
     * @param configurableEnvironment the environment
    */
    @Autowired
    public void setEnvironment(ConfigurableEnvironment configurableEnvironment){
        // Only the first matching source is used; any later instance of the same type is ignored.
        for(PropertySource<?> propertySource : configurableEnvironment.getPropertySources()){
            if(propertySource instanceof TenancyAwareEnvironmentPropertySource){
                propertyMapSupplier = (TenancyAwareEnvironmentPropertySource) propertySource;
                break;
            }
        }
        // Failing here stops wiring when the initializer did not run or the feature was disabled,
        // rather than failing later on a null source.
        if(null==propertyMapSupplier){
            throw new IllegalStateException("Could not find TenancyAwareEnvironmentPropertySource in environment.");
        }
    }

    /**
     * @param property the property name
     * @return true if the property is defined in the current tenant
     */
    public boolean isTenantProperty(String property){
        // A null tenant is passed through unchanged.
        String tenant = TenantHolder.get();
        return isTenantProperty(tenant,property);
    }

    /**
     * @param property the property name
     * @param tenant the tenant to look in (the lookup uses the current tenant's property map)
     * @return true if the property is defined in the current tenant's property map
     */
    public boolean isTenantProperty(String tenant, String property){
        // The tenant argument is not consulted; the map always comes from the property source's
        // notion of the current tenant.
        Map<String,Object> tenantMap = propertyMapSupplier.getCurrentTenantMap();
        // A key mapped to a null value counts as absent, the same as a missing or empty map.
        if(null==tenantMap || tenantMap.size()==0 || tenantMap.get(property)==null){
            return false;
        }
        return true;
    }
}
