/*
 * Checks Trace, which passes log lines through a logger thread to the engine console as
 * debugMessage lines with a level number. It also checks that this thread survives a wakeup with
 * nothing queued and when logged values are hashed. It also checks that console output reaches the
 * Android log in a debug build. tearDown resets the static Trace flags and NotesLib.releaseBuild,
 * so no test sees another's settings.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private TestApp console;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        TestApp.launch();
    }

    @After
    public void tearDown() {
        Trace.setFlags(0);
        NotesLib.releaseBuild = null;
    }

    @Test
    public void traceLinesReachTheEngineAtTheirLevelsOnTheLoggerThread() throws Exception {
        // Under these flags the test expects the level 4 "fine" line to be kept and the level 5
        // "finer" line to be dropped.
        Trace.setFlags(0x10001);
        // traceCaller logs at level 2 under the caller's class and method joined by "::".
        Trace.traceCaller();
        Trace.finerIfEnabled("LoggingTest", "finer is off");
        Trace.fineIfEnabled("LoggingTest", "fine is on");
        Trace.info("LoggingTest", "info");
        Trace.logThrowable(new IllegalStateException("boom"));

        // The throwable report comes from the last call and is awaited before console.lines() is
        // read for the earlier calls.
        assertTrue(console.await("reportErrorMessage(").endsWith(", 0, \"java.lang.IllegalStateException: boom"));
        List<String> lines = console.lines();
        assertTrue(lines.contains("debugMessage(4, \"LoggingTest\", \"fine is on\")"));
        assertTrue(lines.contains("debugMessage(2, \"LoggingTest\", \"info\")"));
        assertTrue(lines.contains("debugMessage(2, \"LoggingTest::traceLinesReachTheEngineAtTheirLevelsOnTheLoggerThread\", \"jniTrace java _impl\")"));
        assertFalse(lines.contains("debugMessage(5, \"LoggingTest\", \"finer is off\")"));
    }

    @Test
    public void theLoggerThreadWaitsAgainAfterAWakeupWithNoRecord() throws Exception {
        Trace.info("LoggingTest", "first");
        assertNotNull(console.await("debugMessage(2, \"LoggingTest\", \"first\")"));
        // The logger thread is read by reflection from Trace's private static instance.
        Thread logger = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(Trace.class, "instance"), "loggerThread");
        while (logger.getState() != Thread.State.WAITING) Thread.sleep(5);
        logger.interrupt();
        while (logger.isInterrupted()) Thread.sleep(5);
        // This line only arrives if the thread went back to waiting after the empty wakeup instead
        // of ending.
        Trace.info("LoggingTest", "second");
        assertNotNull(console.await("debugMessage(2, \"LoggingTest\", \"second\")"));
    }

    @Test
    public void loggedValuesAreHashedInAReleaseBuildWhateverTheSetting() {
        Trace.setObfuscate(false);
        assertEquals("2CF24D:5", Trace.hashForLog("hello"));
        assertEquals("", Trace.hashForLog(""));
        assertEquals("******", Trace.maskForLog("hello"));
        NotesLib.releaseBuild = false;
        assertEquals("hello", Trace.hashForLog("hello"));
        Trace.setObfuscate(true);
        assertEquals("2CF24D:5", Trace.hashForLog("hello"));
    }

    @Test
    public void theEngineConsoleReachesNotesUiWhichLogsItInADebugBuild() throws Exception {
        NotesLib.releaseBuild = false;
        NotesLib.getInstance().updateScreenMetrics();
        assertNotNull(console.await("updateScreenMetrics("));
        // Polls the app's log tag at most 100 times, 20 ms apart, because the log line is written
        // after the console line is seen.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Nomad").stream()
                .noneMatch(l -> l.msg.startsWith("updateScreenMetrics()")); i++) {
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("Nomad").stream().anyMatch(l -> l.msg.startsWith("updateScreenMetrics()")));
    }
}
