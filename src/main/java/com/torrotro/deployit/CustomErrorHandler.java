/*
 * Supplies the body of Jetty error pages, passing every status except 402 to Jetty's default
 * handling. For 402 it writes an HTML page that is read once from a classpath resource beside this
 * class and then kept in a field. If that resource is missing or cannot be read, a built-in HTML
 * text is kept and written instead.
 */
package com.torrotro.deployit;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.handler.ErrorHandler;

public class CustomErrorHandler extends ErrorHandler {

    /**
     * Stays null until the first 402 response, then holds the page text for all later ones.
     */
    private String licenseMissingPage = null;

    @Override
    public void handleErrorPage(HttpServletRequest request,
                                   Writer writer,
                                   int code,
                                   String message)
        throws IOException {
        // anything but 402, we just take the default
        if (402 != code) {
            super.handleErrorPage(request, writer, code, message);
        } else {
            // Only the first 402 loads the page; every later 402 reuses the stored text.
            if (licenseMissingPage == null) {
                loadMissingLicensePageContents();
            }
            writer.write(licenseMissingPage);
        }
    }

    private void loadMissingLicensePageContents() {
        try {
            // The relative name is resolved against this class's package, and a missing resource
            // yields null.
            InputStream inputStream = getClass().getResourceAsStream("error402page.html");
            // No charset is given, so the platform default charset decodes the file; a null stream
            // makes the InputStreamReader constructor throw the NullPointerException caught below.
            licenseMissingPage = CharStreams.toString(new InputStreamReader(inputStream));
        } catch (IOException e) {
            useDefaultLicensePageContents();
        } catch (NullPointerException e) {
            useDefaultLicensePageContents();
        }
    }

    private void useDefaultLicensePageContents() {
        licenseMissingPage =
            "<html>\n" +
                "    <body>\n" +
                "    This XL Deploy server will not function due to a license problem. Either it could not be found,\n" +
                "    it was not properly readable, or it has expired. See the deployit log files for more information.\n" +
                "<br/><br/>\n" +
                "    If you would like to continue using XL Deploy, please contact your TorroTro sales\n" +
                "    representative for a new license.\n" +
                "<br/><br/>\n" +
                "    Regards,<br/>\n" +
                "    the TorroTro team\n" +
                "    </body>\n" +
                "</html>";
    }
}
