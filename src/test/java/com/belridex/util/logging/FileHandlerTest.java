/*
 * Tests Logger, FileHandler and StreamHandler from this package, since none of them is imported.
 * The log helper sends lines through one handler and then detaches it; the rotation tests check
 * the files it leaves in a TemporaryFolder.
 */
package com.belridex.util.logging;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Logging through a rotating file handler, and the handler rules it
 * rests on.
 */
public class FileHandlerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Turning off global handlers keeps lines out of any other handler. Removing the handler
     * afterwards stops a logger that is reused by name from writing into a later test's files.
     */
    private static void log(String loggerName, Handler handler, int lines) {
        Logger lg = Logger.getLogger(loggerName);
        lg.setUseGlobalHandlers(false);
        lg.addHandler(handler);
        for (int i = 0; i < lines; i++)
            lg.info("line " + i);
        lg.removeHandler(handler);
    }

    @Test
    public void rotatesKeepingOlderGenerations() throws Exception {
        String pattern = dir.getRoot() + "/app.log";
        // With a 300-byte limit and a count of 1, the 40 lines must rotate into app.log.1, which
        // can grow past the limit, and no app.log.2 may appear.
        log("rotate", new FileHandler(pattern, 300, 1), 40);

        File current = new File(pattern);
        File older = new File(pattern + ".1");
        assertTrue(current.isFile());
        assertTrue(older.length() > 300);
        String text = new String(Files.readAllBytes(older.toPath()));
        assertTrue(text, text.contains("line "));
        assertFalse(new File(pattern + ".2").exists());
    }

    @Test
    public void rotationKeepsCountGenerationsOfPattern() throws Exception {
        String pattern = dir.getRoot() + "/gen%g.log";
        // %g is replaced by the generation number; with a count of 2, gen0 through gen2 must exist
        // and gen3 must not.
        log("count", new FileHandler(pattern, 200, 2), 60);

        for (int g = 0; g <= 2; g++)
            assertTrue("gen" + g, new File(dir.getRoot(), "gen" + g + ".log").isFile());
        assertFalse(new File(dir.getRoot(), "gen3.log").exists());
    }

    @Test
    public void anonymousLoggerAndEncodingOfStreamHandler() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        // Decoding the buffer as UTF-16 finds the accented text only if the handler really wrote
        // in that encoding.
        handler.setEncoding("UTF-16");
        assertEquals("UTF-16", handler.getEncoding());

        Logger lg = Logger.getAnonymousLogger();
        lg.setUseGlobalHandlers(false);
        lg.addHandler(handler);
        lg.info("\u00e9t\u00e9");
        lg.removeHandler(handler);
        assertTrue(out.toString("UTF-16").contains("\u00e9t\u00e9"));
    }
}
