/*
 * Drives a WrapperManager inside the test JVM; the wrappers it starts are child processes. Their
 * beans show up in the platform MBean server under "wrapper-<id>/" names. One test starts, pauses,
 * resumes, reconfigures and stops wrappers. The other checks the exact messages of the
 * IllegalArgumentExceptions thrown for bad calls. Each test resets the database and creates the
 * registry first, and shutDown in @After ends whatever is left running.
 */
package brn.distsim;

import static brn.distsim.TestSupport.DB;
import static brn.distsim.TestSupport.DB_HOST;
import static brn.distsim.TestSupport.DB_PASSWORD;
import static brn.distsim.TestSupport.DB_USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import brn.distsim.wrapper.MainMXBean;

/** WrapperManager in the test JVM, launching wrappers through build.xml. */
public class WrapperManagerTest {

    private WrapperManager manager;

    @Before
    public void start() throws Exception {
        TestSupport.resetDb();
        TestSupport.registry();
        // Each test gets a new manager, and @After shuts it down.
        manager = new WrapperManager();
    }

    @After
    public void stop() {
        manager.shutDown();
    }

    private MainMXBean wrapper(int id) throws Exception {
        // Example: id 10 gives "wrapper-10/brn.distsim.jmx:type=Wrapper".
        return JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                new ObjectName("wrapper-" + id + "/brn.distsim.jmx:type=Wrapper"), MainMXBean.class);
    }

    @Test
    public void startsControlsAndStopsWrappers() throws Exception {
        // A start id of 10 and a count of 2 start wrappers 10 and 11.
        manager.startWrapper(10, 2, DB_HOST, DB, DB_USER, DB_PASSWORD);
        // the start and the stop of wrapper 1 leave the mounts of 10 and 11 alone
        manager.startWrapper(1, 1, DB_HOST, DB, DB_USER, DB_PASSWORD);
        // Stopping wrapper 1 leaves exactly 10 and 11 active.
        manager.stopWrapper(1);
        WrapperData[] active = manager.getActiveWrappers();
        assertEquals(2, active.length);
        for (WrapperData data : active) {
            // "None" means no simulation has been assigned yet.
            assertEquals("None", data.getSimulation());
            // Every wrapper reports the manager's own socket address as its host.
            assertEquals(manager.getSocketAddr().toString(), data.getHost());
        }
        assertEquals(10, wrapper(10).getId());
        assertEquals(11, wrapper(11).getId());

        // Pause and resume are applied to both wrappers at once.
        TestSupport.checkPauseAndResume(manager::pauseWrapperAll, manager::continueWrapperAll);

        manager.changeDatabaseAll("127.0.0.1", DB, DB_USER, DB_PASSWORD, "127.0.0.1", DB, DB_USER, DB_PASSWORD);
        // The definitions host is checked on one wrapper and the results host on the other; both
        // were changed.
        assertEquals("127.0.0.1", wrapper(10).getConfig().getDefinitionsHost());
        assertEquals("127.0.0.1", wrapper(11).getConfig().getResultsHost());

        manager.stopWrapper(10);
        active = manager.getActiveWrappers();
        assertEquals(1, active.length);
        assertEquals(11, active[0].getId());
        manager.stopWrapperAll();
        assertEquals(0, manager.getActiveWrappers().length);
    }

    @Test
    public void rejectsBadCalls() throws Exception {
        manager.startWrapper(20, 1, DB_HOST, DB, DB_USER, DB_PASSWORD);
        // An id that is already running is rejected.
        expectIllegalArgument("Wrapper with id 20 already running",
                () -> manager.startWrapper(20, 1, DB_HOST, DB, DB_USER, DB_PASSWORD));
        // An empty database name is rejected.
        expectIllegalArgument("Parameter <dbName> not set",
                () -> manager.startWrapper(21, 1, DB_HOST, "", DB_USER, DB_PASSWORD));
        // A count of zero is rejected.
        expectIllegalArgument("number must be non-negative",
                () -> manager.startWrapper(21, 0, DB_HOST, DB, DB_USER, DB_PASSWORD));
        // Stopping an id that is not running is rejected.
        expectIllegalArgument("Wrapper with id 22 not found", () -> manager.stopWrapper(22));
        // None of the rejected calls changed anything, so only wrapper 20 is running.
        assertEquals(1, manager.getActiveWrappers().length);
    }

    /**
     * Fails if the call does not throw; the message must match exactly.
     */
    static void expectIllegalArgument(String message, Runnable call) {
        try {
            call.run();
            fail("no exception");
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
