/*
 * Feeds FzBridge.postMessage three strings and checks what reaches the view's observer, whose
 * reward and unknown-message callbacks both write to one list.
 */
package com.elravo.fzmobile.fzview;

import static org.junit.Assert.assertEquals;

import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.fzview.observer.FzObserver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FzBridgeTest {

    @Test
    public void unknownOrMalformedMessagesGoToTheObserverAsSent() {
        final List<String> heard = new ArrayList<String>();
        FzView view = new FzView(RuntimeEnvironment.getApplication());
        view.addObserver(new FzObserver() {
            public void onShow() {}
            public void onHide() {}
            public void onUserReward(String theName, int theAmount) { heard.add("reward " + theName); }
            public void onEventsCountChange(int theCount) {}
            public void onNewsUpdate(int count) {}
            public void onOfferShow() {}
            public void onOfferHide() {}
            public void onUserData(String theXML) {}
            public PlayerInfo getPlayerInfo() { return null; }
            public void didReceiveUnknownJSMessage(String message, String asString) { heard.add(message + " " + asString); }
        });
        FzBridge bridge = new FzBridge(view);
        // An unknown message name goes to didReceiveUnknownJSMessage with the name and the text
        // exactly as posted.
        bridge.postMessage("{\"message\":\"dance\",\"steps\":3}");
        // A reward message shaped like this one also reaches the unknown handler, not
        // onUserReward, since no "reward " entry is recorded.
        bridge.postMessage("{\"message\":\"reward\",\"currency\":\"money\"}");
        // Text that is not JSON is passed on with an empty name, hence the leading space in the
        // expected entry.
        bridge.postMessage("not json");
        assertEquals("dance {\"message\":\"dance\",\"steps\":3}", heard.get(0));
        assertEquals("reward {\"message\":\"reward\",\"currency\":\"money\"}", heard.get(1));
        assertEquals(" not json", heard.get(2));
        // Three entries means each call reported once and onUserReward never ran.
        assertEquals(3, heard.size());
    }
}
