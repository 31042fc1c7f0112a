/*
 * Runs Loader.getVerificationScript against files that LocalFileHost serves from target/file-host.
 * A file holding "a\nb" comes back through onSuccess as "a\nb\n", one newline per line, on a
 * thread other than the test's. An empty or missing file brings onFailed instead.
 */
package com.tp.ads.adx.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import filehost.LocalFileHost;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {

    private static final File HOST = new File("target/file-host");
    private static final File SCRIPT = new File(HOST, "s3-us-west-2.amazonaws.com/updated-omsdk-files/compliance-js/"
            + "omid-validation-verification-script-v1-TRADPLUS-08072023.js");
    /**
     * Static because JUnit makes a new test object for each test, while the factory stays set for
     * the whole JVM.
     */
    private static boolean sHostSet;

    /**
     * The listener can fire on another thread, so results cross through this queue; poll returns
     * null after five seconds, and that null fails the assertion.
     */
    private final BlockingQueue<String> mResults = new LinkedBlockingQueue<>();
    private volatile Thread mListenerThread;

    @Before
    public void setUp() {
        // A JVM takes one URLStreamHandlerFactory.
        if (!sHostSet) {
            URL.setURLStreamHandlerFactory(new LocalFileHost(HOST));
            sHostSet = true;
        }
        SCRIPT.getParentFile().mkdirs();
        // Each test starts without the script, so a file written by one test can't answer the
        // next.
        SCRIPT.delete();
    }

    private String fetch() throws InterruptedException {
        new Loader().getVerificationScript(new Loader.OnVerificationScriptListener() {
            @Override
            public void onSuccess(String jsScript) {
                mListenerThread = Thread.currentThread();
                mResults.add(jsScript);
            }

            @Override
            public void onFailed() {
                mResults.add("onFailed");
            }
        });
        return mResults.poll(5, SECONDS);
    }

    @Test
    public void fetchesScriptOnBackgroundThread() throws Exception {
        Files.writeString(SCRIPT.toPath(), "a\nb");
        assertEquals("a\nb\n", fetch());
        assertNotSame(Thread.currentThread(), mListenerThread);
    }

    @Test
    public void emptyOrMissingScriptFails() throws Exception {
        Files.writeString(SCRIPT.toPath(), "");
        assertEquals("onFailed", fetch());
        SCRIPT.delete();
        // A deleted file fails to open, as a missing page would.
        assertEquals("onFailed", fetch());
    }
}
