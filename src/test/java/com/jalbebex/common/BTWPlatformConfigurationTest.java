/*
 * Checks how BTWPlatformConfiguration stores saved accounts: usernames and passwords are kept as
 * two parallel lists, newest first and capped at six, and a new instance reads them back after
 * initialize.
 */
package com.jalbebex.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTWPlatformConfigurationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void accountsAreSavedNewestFirstAndReadBack() {
        BTWPlatformConfiguration config = new BTWPlatformConfiguration();
        config.initialize(app);
        // Seven saves keep six entries; u1, the oldest, is dropped.
        for (int i = 1; i <= 7; i++) {
            config.save(app, "u" + i, "p" + i);
        }
        assertEquals(Arrays.asList("u7", "u6", "u5", "u4", "u3", "u2"), config.getAccounts().first);
        // Saving an existing user moves it to the front instead of adding a second copy, and its
        // password moves with it.
        config.save(app, "u4", "p4");
        assertEquals(Arrays.asList("u4", "u7", "u6", "u5", "u3", "u2"), config.getAccounts().first);
        assertEquals(Arrays.asList("p4", "p7", "p6", "p5", "p3", "p2"), config.getAccounts().second);

        BTWPlatformConfiguration fresh = new BTWPlatformConfiguration();
        fresh.initialize(app);
        assertEquals(config.getAccounts().first, fresh.getAccounts().first);
        assertEquals(config.getAccounts().second, fresh.getAccounts().second);

        // With password remembering off, the next save still adds u8 and drops u2, but the
        // reloaded passwords are all empty, including those saved earlier.
        fresh.isRemeberPassword(false);
        fresh.save(app, "u8", "p8");
        BTWPlatformConfiguration forgetful = new BTWPlatformConfiguration();
        forgetful.initialize(app);
        assertEquals(Arrays.asList("u8", "u4", "u7", "u6", "u5", "u3"), forgetful.getAccounts().first);
        assertEquals(Collections.nCopies(6, ""), forgetful.getAccounts().second);
    }
}
