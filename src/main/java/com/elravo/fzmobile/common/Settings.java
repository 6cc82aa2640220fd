/*
 * Holds one GameValuesProvider, set once in the constructor and never changed. As a Serializable,
 * it writes that provider along with itself when put into an extra.
 */
package com.elravo.fzmobile.common;

import com.elravo.fzmobile.service.GameValuesProvider;

import java.io.Serializable;

/** The KEY_SETTINGS extra FzService is started with. */
public class Settings implements Serializable {
    private final GameValuesProvider gameValuesProvider;

    public Settings(GameValuesProvider gameValuesProvider) {
        this.gameValuesProvider = gameValuesProvider;
    }

    public GameValuesProvider getGameValuesProvider() {
        return gameValuesProvider;
    }
}
