package com.dalnoza.bhinstitute.stubs;

/** The replacement for the app's servers (being written). */
public final class StubServer {

    private StubServer() {
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() {
    }
}
