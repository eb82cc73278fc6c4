/*
 * Runs two standalone entry points: the console activity, whose outcome is read only from its log
 * tag, and HelloWorld's main, whose output is captured by swapping System.out.
 */
package net.qualelia.androidfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.qualelia.androidfree.sharelib.ConsoleActivity;
import net.qualelia.androidfree.sharelib.HelloWorld;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The other entry points: the WebDAV console check, which reaches http://www.box.net/dav/ through
 * the test JVM's hosts file (pom.xml), and HelloWorld.
 */
public class ConsoleJobsTest extends StubServerTest {

    @Test
    public void consoleUploadsTheCowAndReadsItBack() {
        Robolectric.buildActivity(ConsoleActivity.class).setup();
        // Waits for either an error or the success line, so a failure also ends the wait.
        waitUntil(() -> ShadowLog.getLogsForTag("ConsoleActivity").stream()
                .anyMatch(l -> l.type == Log.ERROR || l.msg.startsWith("Read ")));
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("ConsoleActivity");
        ShadowLog.LogItem last = log.get(log.size() - 1);
        // The assertion message carries the last log line and its throwable to show why it failed;
        // (?s) lets .* cross the line breaks inside the file's text.
        assertTrue(last.msg + " " + last.throwable, last.msg.matches("(?s)Read /cow.txt: '.*< moo >.*' as expected\\."));
    }

    @Test
    public void helloWorldPrintsItsGreeting() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes the greeting reach the buffer as soon as it is printed.
        System.setOut(new PrintStream(printed, true));
        try {
            HelloWorld.main(new String[0]);
        } finally {
            // Restored in finally so a throw from main does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals("Hello!" + System.lineSeparator(), printed.toString());
    }
}
