package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.PlayerInfo;

/**
 * What the game hears from the web overlay (FzView) and its page.
 */
public interface FzObserver {

    void onShow();

    void onHide();

    void onUserReward(String theName, int theAmount);

    void onEventsCountChange(int theCount);

    void onNewsUpdate(int count);

    void onOfferShow();

    void onOfferHide();

    void onUserData(String theXML);

    PlayerInfo getPlayerInfo();

    void didReceiveUnknownJSMessage(String message, String asString);
}
