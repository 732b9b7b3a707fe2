package com.obrelio.drawer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.contentserver.ContentServer;

/**
 * The content server stand-in for a class that runs against it: started before the class, so
 * before the Application is created and its start reaches the stand-in, and stopped after it. A
 * class that serves its own copy of the sample declares its own startServer, which takes the
 * place of this one.
 */
public abstract class WithServer {

    protected static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
