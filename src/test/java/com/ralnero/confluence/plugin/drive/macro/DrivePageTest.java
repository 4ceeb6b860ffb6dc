/*
 * Puts storage-format page bodies into the Host over HTTP and reads them back rendered. It checks
 * that drive macros render only once a UPM licence is installed, and that each page save emits one
 * tracking event per drive macro. Macro markup is built by hand with escaped parameter values.
 * Tracking events are counted by capturing standard error while a page call runs. One Host serves
 * the class, so the licence installed by the first test stays installed for any test run after it.
 */
package com.ralnero.confluence.plugin.drive.macro;

import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.ralnero.confluence.plugin.drive.configuration.license.LicenseChecker;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The drive macro in the host's pages: rendered behind the licence check, and tracked when a page
 * is created or updated.
 */
public class DrivePageTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Host host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new Host().serve(0, 0);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void rendersTheFileOnlyWithALicense() throws Exception {
        // The embed URL holds an escaped ampersand, and the file name holds markup that macro
        // escapes to &lt;b&gt;.
        put(1, "<p>Report</p>" + macro("drive", "embedUrl", "https://drive.example/preview?a=1&amp;b=2",
                "width", "640", "fileId", "abc", "fileName", "<b>Q3</b>.pdf"));
        // Without a licence, the macro is replaced by exactly LicenseChecker's error block while
        // the rest of the body is kept.
        assertEquals("<p>Report</p>" + host.context.getBean(LicenseChecker.class).getLicenseErrorMessage(), get(1));

        // Installing a commercial licence makes the check pass, so the next read renders the macro
        // itself.
        host.pluginLicenseManager.install(new PluginLicense(LicenseType.COMMERCIAL, false, "SEN-1", ZonedDateTime.now(), null));
        final String page = get(1);
        // The escaped ampersand stays escaped in src and the width parameter is used. With no
        // height given, the height comes out as 600px.
        assertTrue(page, page.contains("src=\"https://drive.example/preview?a=1&amp;b=2\" width=\"640\" height=\"600px\""));
        assertTrue(page, page.contains("data-file-id=\"abc\""));
        // The file name appears only in escaped form, so no raw tag reaches the page.
        assertTrue(page, page.contains("&lt;b&gt;Q3&lt;/b&gt;.pdf"));
        assertFalse(page, page.contains("<b>"));
    }

    @Test
    public void tracksEachDriveMacroOfACreatedOrUpdatedPage() throws Exception {
        final String body = macro("drive", "fileId", "a") + "<p>" + macro("info") + macro("drive", "fileId", "b") + "</p>";
        // Page 7's first body holds two drive macros, one nested in a paragraph, plus an info
        // macro that is not counted, giving two created events.
        assertEquals(2, trackedEvents(() -> put(7, body), "googledrive.macro.created", "7"));
        // Putting page 7 again counts as an update, with one macro in the new body.
        assertEquals(1, trackedEvents(() -> put(7, macro("drive")), "googledrive.macro.updated", "7"));
        // Page 8's body leaves its paragraph open, and no macro event of any kind is logged for
        // it.
        assertEquals(0, trackedEvents(() -> put(8, "<p>" + macro("drive")), "googledrive.macro", "8"));
    }

    private interface PageCall {
        void run() throws Exception;
    }

    /** Counts the tracking events that the analytics stand-in logs while the call runs. */
    private static int trackedEvents(PageCall call, String eventName, String pageId) throws Exception {
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is swapped for an auto-flushing buffer and restored in finally, even if
        // the call throws.
        System.setErr(new PrintStream(log, true));
        try {
            call.run();
        } finally {
            System.setErr(err);
        }
        // The \S* lets a prefix match any suffix, so "googledrive.macro" matches
        // "googledrive.macro.created". page_id must then be the first entry, as in "{page_id=7,".
        // The dots in the name are unescaped and match any character.
        final Matcher events = Pattern.compile("tracking event " + eventName + "\\S* \\{page_id=" + pageId + ",").matcher(log.toString());
        int count = 0;
        while (events.find()) {
            count++;
        }
        return count;
    }

    private static String macro(String name, String... parameters) {
        final StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        // Parameters come as name, value pairs. Only < and > are escaped, so an entity such as
        // &amp; passes through as written.
        for (int i = 0; i < parameters.length; i += 2) {
            macro.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">")
                    .append(parameters[i + 1].replace("<", "&lt;").replace(">", "&gt;")).append("</ac:parameter>");
        }
        return macro.append("</ac:structured-macro>").toString();
    }

    private static void put(long id, String body) throws Exception {
        // The response is discarded, so a failed save shows up only in later assertions.
        CLIENT.send(HttpRequest.newBuilder(page(id)).PUT(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.discarding());
    }

    private static String get(long id) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(page(id)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static URI page(long id) {
        return URI.create("http://localhost:" + host.port() + "/pages/" + id);
    }
}
