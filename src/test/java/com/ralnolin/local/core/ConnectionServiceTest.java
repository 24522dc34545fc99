package com.ralnolin.local.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ralnolin.local.StandIn;
import com.ralnolin.local.core.om.ConnectionConfiguration;
import com.ralnolin.local.core.services.ConnectionService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConnectionServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandIn standIn;

    @After
    public void stop() {
        // The StandIn constructor starts the stub, so it has to be stopped here to free its port
        // even when the test fails.
        standIn.server.stop();
    }

    @Test
    public void knownUserGetsClientAndWrongPasswordNone() throws Exception {
        standIn = new StandIn(tmp.getRoot());
        ClassPathXmlApplicationContext context = standIn.load("spring/core-context.xml");
        ConnectionService connectionService = context.getBean("connectionService", ConnectionService.class);

        ConnectionConfiguration configuration = connectionService.load();
        assertNotNull(connectionService.connect(configuration));

        configuration.setPassword("wrong");
        // A rejected password yields null from connect rather than an exception.
        assertNull(connectionService.connect(configuration));
    }
}
