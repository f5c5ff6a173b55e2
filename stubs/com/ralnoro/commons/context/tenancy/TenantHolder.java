// Stand-in for the maker's commons TenantHolder, which can't be had here: it holds the current
// tenant id for the current thread, with only the members that this library and its example call.
package com.ralnoro.commons.context.tenancy;

/**
 * Holds the current tenant id for the current thread.
 */
public final class TenantHolder {

  private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

  private TenantHolder() {
  }

  /**
   * @return the current thread's tenant id, or null when none is set
   */
  public static String get() {
    return TENANT.get();
  }

  /**
   * @param tenant the tenant id for the current thread, or null to clear it
   */
  public static void set(String tenant) {
    TENANT.set(tenant);
  }
}
