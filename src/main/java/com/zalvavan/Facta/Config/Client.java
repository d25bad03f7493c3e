/*
 * Holds the auth ID, the numeric client ID and the push flag that API.clientGet builds from a
 * state-1 reply.
 */
package com.zalvavan.Facta.Config;

public class Client {

    public String auth;
    public int clientid;
    public boolean isPush;

    public Client(String authID, int clientID, boolean isPush){
        this.auth = authID;
        this.clientid = clientID;
        this.isPush = isPush;
    }
}
