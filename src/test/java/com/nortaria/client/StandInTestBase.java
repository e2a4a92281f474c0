package com.nortaria.client;

import com.nortaria.server.StubServer;

import org.junit.After;
import org.junit.Before;

/** A test against the server stand-in: started on free ports before each test (TestUtil.startServer), stopped after it. */
public abstract class StandInTestBase {
    protected StubServer server;

    @Before
    public void startStandIn() throws Exception {
        server = TestUtil.startServer();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }
}
