/*
 * Callback Config's init methods use to pass listeners the replacing instance.
 */
package org.lannevel.aa.config;

public interface ConfigChangeListener {

    void configChanged(Config oldConfig, Config newConfig);

}
