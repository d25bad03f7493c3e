package com.zalvavan.Facta.Framework.Config;

import com.zalvavan.Facta.Config.Client;

/**
 * The client record under the framework's name.
 */
public class ARFClient extends Client {

    public ARFClient(String authID, int clientID, boolean isPush) {
        super(authID, clientID, isPush);
    }
}
