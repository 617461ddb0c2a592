/*
 * Calls the trigger program by name through JPO.invoke, as the server does, and checks each
 * answer: 1 blocks and 0 allows. The objects come from the test data file, which the stub API
 * finds through the plm.data system property. Mail and event tests go through printed, which
 * captures standard output and the root logger in one buffer and waits for the expected text.
 */
package com.lanvebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.enovia.e6wv2.foundation.FoundationException;
import com.matrixone.apps.domain.DomainObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.MatrixException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the trigger program by name, as the PLM server does, on the data file of the tests. */
class ENOXPackageFoundationTriggerTest {

    @BeforeAll
    static void data() throws Exception {
        // Set before any test runs. Going through the resource's URI gives a plain file path even
        // when the directory name holds escaped characters such as spaces.
        System.setProperty("plm.data", Paths.get(ENOXPackageFoundationTriggerTest.class.getResource("/trigger-data.json").toURI()).toString());
    }

    private static Object run(String method, String... args) throws MatrixException {
        // Each call gets a new Context and no constructor arguments. The result comes back as an
        // Object, so assertEquals(1, ...) passes only when the trigger returns the Integer 1.
        return JPO.invoke(new Context(), "ENOXPackageFoundationTrigger", null, method, args, Object.class);
    }

    /** What the trigger prints and logs, waiting up to 5 s for the expected text. */
    private static String printed(String expected, Callable call) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // StreamHandler buffers its output, so publish flushes after each record so that the
        // polling loop sees log text at once.
        Handler logs = new StreamHandler(bytes, new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        System.setOut(new PrintStream(bytes, true));
        Logger.getLogger("").addHandler(logs);
        try {
            // Notification and event calls are expected to answer 0 as well.
            assertEquals(0, call.call());
            // Up to 50 polls of 100 ms, 5 s in all, since the text may be written by another
            // thread after the call returns. The loop ends as soon as the text appears.
            for (int i = 0; i < 50 && !bytes.toString().contains(expected); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Restored in finally so that a failing call leaves no later test writing into this
            // buffer.
            System.setOut(out);
            Logger.getLogger("").removeHandler(logs);
        }
        assertTrue(bytes.toString().contains(expected), bytes.toString());
        return bytes.toString();
    }

    interface Callable {
        Object call() throws Exception;
    }

    @Test
    void checkContentMaturityBlocksUnreleasedContent() throws Exception {
        assertEquals(1, run("checkContentMaturity", "PKG1"));
        assertEquals(0, run("checkContentMaturity", "PKG2"));
    }

    @Test
    void allowToPublishCheckBlocksEmptyPackage() throws Exception {
        assertEquals(1, run("allowToPublishCheck", "PKG3"));
        assertEquals(0, run("allowToPublishCheck", "PKG1"));
    }

    @Test
    void connectedPublicationsCheckBlocksContentOfLivePublication() throws Exception {
        assertEquals(1, run("connectedPublicationsCheck", "DOC2"));
        assertEquals(0, run("connectedPublicationsCheck", "DOC3"));
        assertEquals(0, run("connectedPublicationsCheck", "DOC1"));
    }

    @Test
    void checkFileGenerationStatusBlocksUntilCompleted() throws Exception {
        assertEquals(1, run("checkFileGenerationStatus", "PUB2"));
        assertEquals(0, run("checkFileGenerationStatus", "PUB1"));
    }

    @Test
    void checkRelatedPublicationsStateBlocksWhilePublicationInWork() throws Exception {
        assertEquals(1, run("checkRelatedPublicationsState", "DOC2"));
        assertEquals(0, run("checkRelatedPublicationsState", "DOC3"));
        // An id with no object still answers 0, because this check treats a failure as allowing.
        assertEquals(0, run("checkRelatedPublicationsState", "NONE"));
    }

    @Test
    void checkPublicationStateAllowsOnlyTheNextState() throws Exception {
        assertEquals(0, run("checkPublicationState", "PUB2", "Published"));
        assertEquals(1, run("checkPublicationState", "PUB2", "Obsolete"));
        // A state that exists in the policy is still refused when it is not the one right after
        // the current state.
        assertEquals(1, run("checkPublicationState", "PUB0", "In Work"));
    }

    @Test
    void obsoletePreviousRevisionObsoletesOnlyThePreviousOne() throws Exception {
        run("obsoletePreviousRevision", "PUB2");
        run("obsoletePreviousRevision", "PUB0");

        // Only PUB2's previous revision becomes Obsolete; PUB2 itself keeps its state.
        assertEquals("Obsolete", new DomainObject("PUB1").getInfo(new Context(), "current"));
        assertEquals("In Work", new DomainObject("PUB2").getInfo(new Context(), "current"));
    }

    @Test
    void notifyStateChangeMailsTheOwner() throws Exception {
        String mail = printed("mail to carl", () -> run("notifyStateChange", "PUB2", "Published", "StateChange"));
        // The expected subject names the object by type, name and revision, and the state it
        // reached.
        assertTrue(mail.contains("PublicationStateChange: Publication PUB-1 2 reached Published"), mail);
    }

    @Test
    void send3DNotificationContentAdddedMailsThePackageOwner() throws Exception {
        String mail = printed("mail to ann", () -> run("send3DNotificationContentAddded", "PKG1", "DOC2"));
        assertTrue(mail.contains("Document Drawing A was added to the package Package PK-1 1"), mail);
    }

    @Test
    void publicationPublishEventsLogsTheEvent() throws Exception {
        printed("Event .........." + "Publish", () -> run("PublicationPublishEvents", "PUB2", "", "Publish"));
    }

    @Test
    void unknownObjectAllowsChecksAndFailsObsolete() throws Exception {
        // For an unknown id the maturity check logs the FrameworkException and still answers 0.
        // obsoletePreviousRevision lets the failure through, and JPO reports it as a
        // MatrixException caused by the trigger's FoundationException.
        printed("FrameworkException: no objects NONE", () -> run("checkContentMaturity", "NONE"));

        MatrixException e = assertThrows(MatrixException.class, () -> run("obsoletePreviousRevision", "NONE"));
        assertInstanceOf(FoundationException.class, e.getCause());
    }
}
