/*
 * Holds one player's id, name and score, defaulting to 0, an empty name and 0, with plain getters
 * and setters, and renders itself as a JSON object string through toString.
 */
package com.elravo.fzmobile.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfo {

    private long userId = 0;
    private String username = "";
    private long scores = 0;
    
    public PlayerInfo(long theId) {
        userId = theId;
    }
    
    public PlayerInfo(long theId, String theName) {
        userId = theId;
        username = theName;
    }
    
    public PlayerInfo(long theId, String theName, long theScores) {
        userId = theId;
        username = theName;
        scores = theScores;
    }
    
    /**
     * Builds a JSON object with keys id, username and scores, for example
     * {"id":7,"username":"ann","scores":12}; if a put throws, the error is logged and the keys
     * already added are still returned as text.
     */
    @Override
    public String toString() {
        JSONObject out = new JSONObject();
        try {
            out.put("id", userId);
            out.put("username", username);
            out.put("scores", scores);
        } catch (JSONException e) {
            Logger.getLogger(PlayerInfo.class.getCanonicalName()).log(
                    Level.WARNING, "Error on json serialize player info " + e.getMessage(), e);
        }
        return out.toString();
        
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long theId) {
        userId = theId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String theName) {
        username = theName;
    }
    
    public long getScores() {
        return scores;
    }

    public void setScores(long theValue) {
        scores = theValue;
    }

}
