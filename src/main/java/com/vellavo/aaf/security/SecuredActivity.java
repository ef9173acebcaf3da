package com.vellavo.aaf.security;

/**
 * Marks an activity whose content falls under the application's SecurityHandler.
 */
public interface SecuredActivity {
}
