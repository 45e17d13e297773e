package com.quavebex.receiver;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.DirectRuntime;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void stop() {
        TestHost.stop();
    }

    @Test
    public void helloWithTheCodeIsWelcomed() throws Exception {
        TestHost.startDirect();
        try (WsClient ws = new WsClient(TestHost.port)) {
            ws.send("{\"t\":\"hello\",\"id\":1,\"proto\":1,\"code\":\"" + DirectRuntime.runtime.pairingCode
                    + "\",\"client\":{\"name\":\"Tester\"}}");
            JSONObject welcome = ws.json();
            System.out.println(welcome);
            assertEquals("welcome", welcome.getString("t"));
        }
    }
}
