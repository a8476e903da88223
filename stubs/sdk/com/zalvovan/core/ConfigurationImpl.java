/*
 * Stand-in for the publisher SDK's configuration object: the same values as Configuration.
 */
package com.zalvovan.core;

import com.zalvovan.Configuration;

public class ConfigurationImpl {
    private static final ConfigurationImpl instance = new ConfigurationImpl();

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    public String getGameCode() {
        return Configuration.getGameCode();
    }

    public String getMarket() {
        return Configuration.getMarket();
    }
}
