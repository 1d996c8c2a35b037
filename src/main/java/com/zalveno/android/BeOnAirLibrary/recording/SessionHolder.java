package com.zalveno.android.BeOnAirLibrary.recording;

public class SessionHolder {

    private static SessionHolder instance = new SessionHolder();

    private javax.a.d session;

    private SessionHolder(){

    }

    public static SessionHolder getInstance() {
        return instance;
    }

    public void setSession(javax.a.d session){
        this.session = session;
    }

    public javax.a.d getSession(){
        return session;
    }

}
