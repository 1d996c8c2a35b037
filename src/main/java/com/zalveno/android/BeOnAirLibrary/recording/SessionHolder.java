/*
 * Process-wide holder for the discovered service session; UdpBroadcastReceiver reads it when
 * built, so setSession must come first.
 */
package com.zalveno.android.BeOnAirLibrary.recording;

import javax.jmdns.ServiceInfo;

public class SessionHolder {

    private static SessionHolder instance = new SessionHolder();

    private ServiceInfo session;

    private SessionHolder(){

    }

    public static SessionHolder getInstance() {
        return instance;
    }

    public void setSession(ServiceInfo session){
        this.session = session;
    }

    public ServiceInfo getSession(){
        return session;
    }

}
