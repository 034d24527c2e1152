/*
 * Checks version ordering, equality when the patch number is left out, and recognition of the zero
 * version.
 */
package com.torrotro.deployit.server.api.upgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionTest {

    @Test
    public void versionsCompareNumberByNumber() {
        Version v3 = Version.valueOf("xl-testview", "1.3.0#3");
        Version v10 = Version.valueOf("xl-testview", "1.3.0#10");
        Version v140 = Version.valueOf("xl-testview", "1.4.0");
        // The tree set sorts by version; 1.3.0#3 before 1.3.0#10 shows the part after # compares
        // as a number, since text order would put #10 first.
        assertEquals(Lists.newArrayList(v3, v10, v140), Lists.newArrayList(Sets.newTreeSet(Lists.newArrayList(v140, v10, v3))));
        assertEquals(Version.valueOf("xl-testview", "1.4"), v140);
        assertTrue(Version.valueOf("xl-testview", "0.0.0").isVersion0());
        assertFalse(v3.isVersion0());
    }
}
