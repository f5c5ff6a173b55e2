package com.ralnoro.tenant.config.properties.example;

import com.ralnoro.commons.context.tenancy.TenantHolder;
import com.ralnoro.tenant.config.properties.TenantPropertyUtil;

import java.util.List;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * Example application: {@code --name=value} arguments are properties; of the other arguments, the first is the
 * tenant and the rest are property names, each printed with its value for that tenant.
 */
@SpringBootApplication
public class TenantPropertiesExample {

  /**
   * @return the application's TenantPropertyUtil
   */
  @Bean public TenantPropertyUtil tenantPropertyUtil() {
    // Registered as a bean so that main can look it up with getBean.
    return new TenantPropertyUtil();
  }

  /**
   * @param args properties, then the tenant and the property names to print
   */
  public static void main(String[] args) {
    try (ConfigurableApplicationContext context = SpringApplication.run(TenantPropertiesExample.class, args)) {
      // With no non-option argument, get(0) throws IndexOutOfBoundsException.
      List<String> arguments = context.getBean(ApplicationArguments.class).getNonOptionArgs();
      Environment environment = context.getEnvironment();
      TenantPropertyUtil util = context.getBean(TenantPropertyUtil.class);
      // The tenant is per thread, so it is set on the same thread that reads the properties below.
      TenantHolder.set(arguments.get(0));
      // "--greeting=Hello --tenants.acme.greeting=Hi acme greeting" prints "greeting = Hi". A
      // tenant with no names after it prints nothing.
      for (String name : arguments.subList(1, arguments.size())) {
        System.out.println(name + " = " + environment.getProperty(name)
                + " (tenant property: " + util.isTenantProperty(name) + ")");
      }
    }
  }
}
