/*
 * Runs every case of the JUnit 3 TestDemo suite, collecting results in one TestResult and
 * capturing what they print. It then checks that four cases ran and passed and that the printout
 * holds the expected JSON name and a line reading 10. Finally it checks that the open entry with
 * id 43 had its readDown count raised by one.
 */
package com.example.welcomedemo.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.test.AndroidTestCase;

import appserver.AppServer;
import com.alibaba.fastjson.JSONObject;
import com.example.welcomedemo.AppTestBase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.robolectric.RuntimeEnvironment;

/** Runs TestDemo as Android's test runner would: off the main thread, with the app as context. */
public class TestDemoRunTest extends AppTestBase {

    @org.junit.Test
    public void testDemoPassesAgainstTheServer() throws Exception {
        // Open entry 4 is the app with id 43; its readDown is noted before the suite runs.
        JSONObject app43 = AppServer.catalogue.getJSONArray("open").getJSONObject(4);
        int before = app43.getIntValue("readDown");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is swapped for a UTF-8 buffer and restored in finally, so later tests
        // print normally even if the suite throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        TestResult result = new TestResult();
        try {
            background(() -> {
                // Each case is given the application context just before run, and all cases share
                // result, so runCount and wasSuccessful cover the whole suite.
                for (Enumeration<Test> tests = new TestSuite(TestDemo.class).tests(); tests.hasMoreElements();) {
                    Test test = tests.nextElement();
                    ((AndroidTestCase) test).setContext(RuntimeEnvironment.getApplication());
                    test.run(result);
                }
                return null;
            });
        } finally {
            System.setOut(out);
        }
        assertEquals(4, result.runCount());
        assertTrue(result.wasSuccessful());
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("\"name\":\"星空跑酷\"") && text.contains("\n10\n"));
        assertEquals(43, app43.getIntValue("id"));
        // The count is polled rather than read once, so an increase that lands after the suite
        // returns still passes.
        idleUntil(() -> app43.getIntValue("readDown") == before + 1);
    }
}
