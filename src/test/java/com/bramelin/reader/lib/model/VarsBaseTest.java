package com.bramelin.reader.lib.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VarsBaseTest {

    @Test
    public void authenticationUrlFollowsTheDomainUntilOneIsSet() {
        VarsBase.domain = "127.0.0.1:8080";
        VarsBase.container = "dpcdemo";
        VarsBase.setSubscriptionAuthURL(null);
        assertEquals("https://127.0.0.1:8080/external/authenticate/dpcdemo", VarsBase.getSubscriptionAuthURL());
        VarsBase.setSubscriptionAuthURL("http://127.0.0.1:8080/auth");
        assertEquals("http://127.0.0.1:8080/auth", VarsBase.getSubscriptionAuthURL());
        assertEquals("DPC Reader", RuntimeEnvironment.getApplication().getString(com.obrelio.drawer.R.string.app_name));
    }
}
