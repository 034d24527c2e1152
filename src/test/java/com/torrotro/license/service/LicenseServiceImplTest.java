/*
 * Checks that a missing license file yields the bootstrap license and passes validation, and that
 * an unverifiable file fails validation until it is deleted and the service reloads.
 */
package com.torrotro.license.service;

import com.google.common.io.Files;
import com.torrotro.license.LicenseProperty;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class LicenseServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void withoutALicenseFileTheBootstrapLicenseIsValid() {
        LicenseServiceImpl service = new LicenseServiceImpl(new File(folder.getRoot(), "none.lic").getPath(), "XL TestView", "3");
        service.validate();
        assertEquals("Installation Bootstrap License", service.getLicense().getStringValue(LicenseProperty.LICENSED_TO));
    }

    @Test
    public void aLicenseFileThatCannotBeVerifiedIsInvalidUntilItIsRemoved() throws Exception {
        File file = folder.newFile("xl-testview-license.lic");
        // Plain text with no signature, which the service cannot verify.
        Files.write("licensedTo=someone".getBytes(), file);
        LicenseServiceImpl service = new LicenseServiceImpl(file.getPath(), "XL TestView", "3");
        try {
            service.validate();
            fail();
        } catch (IllegalStateException expected) {
        }
        file.delete();
        // Reload reads the file location again; with the file gone, validation passes as in the
        // first test.
        service.reload();
        service.validate();
    }
}
