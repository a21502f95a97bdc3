package com.belridex.util.app;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The log writes to the target that system.prefs configures
 * (FileWriterProvider, its file set through a system property).
 */
public class LogTest {

    @Test
    public void writesToConfiguredTargetAtItsLevel() throws Exception {
        File file = File.createTempFile("kodo", ".log");
        file.deleteOnExit();
        System.setProperty("log-file", file.getPath());

        Log.warn("careful");
        Log.debug("sql", "select done");
        Log.debug("cache", "cache hit");

        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text, text.contains("-WRN- careful"));
        assertTrue(text, text.contains("[sql] select done"));
        assertFalse(text, text.contains("cache hit"));
    }
}
