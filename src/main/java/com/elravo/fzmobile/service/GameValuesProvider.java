package com.elravo.fzmobile.service;

import java.io.Serializable;
import java.net.URI;

/** What the game tells the SDK; it travels to FzService inside Settings. */
public interface GameValuesProvider extends Serializable {
    String getConsumerKey();

    String getConsumerSecret();

    String getCustomGcmSenderID();

    String getGameVersion();

    String getPlayerLevel();

    URI getHost();

    boolean isDebugMode();

    boolean isGcmEnabled();
}
