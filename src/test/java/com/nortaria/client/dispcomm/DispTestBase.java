package com.nortaria.client.dispcomm;

import com.nortaria.client.StandInTestBase;

import org.junit.After;
import org.junit.Before;

/** A dispatch test: as a new process before each test (DispSteps.freshProcess), the app left after it (endProcess). */
public abstract class DispTestBase extends StandInTestBase {
    @Before
    public void freshProcess() throws Exception {
        DispSteps.freshProcess();
    }

    @After
    public void endProcess() throws Exception {
        DispSteps.endProcess();
    }
}
