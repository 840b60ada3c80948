/*
 * Submits two executors to one single-thread ExecutorService over a Session that was never
 * connected, so each send fails. Both executors report through a ConcretePresenceListener into one
 * shared list. Waiting on the second future alone is enough, because the single worker runs tasks
 * in submission order and the first has therefore finished too. The assertions require exactly two
 * messages, each of type ERROR with error text UNKNOWN.
 */
package org.lansavel.broadsoft.manager;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.broadsoft.manager.client.ConcretePresenceListener;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.request.command.MonitoringUsersRequest;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.util.ApplicationContext;
import org.robolectric.RobolectricTestRunner;

/** A request that cannot be sent is reported and frees the managers' single worker for the next one. */
@RunWith(RobolectricTestRunner.class)
public class ExecutorErrorTest {

    @Test
    public void failedSendsAreReportedAndTheWorkerGoesOn() throws Exception {
        // never connected: sending throws inside execute()
        Session session = new Session("alice@pbx.test", ApplicationContext.get(),
                RegisterAuthentication.UserType.ATTENDANT_CONSOLE);
        List<BsMessage> messages = new ArrayList<>();
        // One thread, so the tasks run strictly one after the other; the second can only start if
        // the first returned instead of holding the worker.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            worker.submit(new MonitoringUsersExecutor(ApplicationContext.get(), session,
                    MonitoringUsersRequest.MonType.ADD, Arrays.asList("bob@pbx.test"),
                    new ConcretePresenceListener((o, data) -> messages.add((BsMessage) data))));
            worker.submit(new CallActionExecutor(session, Arrays.asList(CallAction.newRelease("1")),
                    new ConcretePresenceListener((o, data) -> messages.add((BsMessage) data))))
                    .get(5, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts a worker still busy after the 5 second wait, so no thread
            // outlives the test.
            worker.shutdownNow();
        }
        // Two messages means each executor reported exactly once; a lost or repeated report
        // changes the count.
        assertEquals(2, messages.size());
        for (BsMessage message : messages) {
            assertEquals(BsMessage.MessageType.ERROR, message.getMessageType());
            assertEquals("UNKNOWN", message.getError().getError());
        }
    }
}
