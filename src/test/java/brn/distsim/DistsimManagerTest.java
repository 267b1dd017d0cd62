/*
 * Runs two managers, A and B, in child JVMs on this machine and addresses B by the host name and a
 * port, as if it were another host. Every call goes to A through a JMX proxy. The tests cover
 * attaching, detaching and stopping hosts, forwarding wrapper operations to B, and restartAll. The
 * last test also shows that hosts which stop answering drop out of A's lists. Each test gets a
 * fresh database and new managers, and @After kills them along with any wrappers they launched.
 */
package brn.distsim;

import static brn.distsim.TestSupport.DB;
import static brn.distsim.TestSupport.DB_HOST;
import static brn.distsim.TestSupport.DB_PASSWORD;
import static brn.distsim.TestSupport.DB_USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import brn.distsim.wrapper.MainMXBean;

/** Manager A and manager B in child JVMs on this machine, B addressed as another host; calls go to A. */
public class DistsimManagerTest {

    /**
     * These ports differ from the default registry port, which the test JVM holds itself.
     */
    private static final int PORT_A = 1199, PORT_B = 1299;

    /**
     * Database settings that both managers get as system properties; forwardsWrapperOperations
     * relies on them when it leaves fields blank.
     */
    private static final String[] DB_PROPERTIES = {"-Dbrn.distsim.db.name=" + DB, "-Dbrn.distsim.db.user=" + DB_USER,
            "-Dbrn.distsim.db.password=" + DB_PASSWORD};

    private Process managerA, managerB;

    private String hostA, hostB;

    private DistsimManagerMXBean a;

    @Before
    public void start() throws Exception {
        // The database is reset before the managers start, so the hosts table and the job tables
        // begin empty.
        TestSupport.resetDb();
        TestSupport.registry();
        managerA = TestSupport.startManager(PORT_A, DB_PROPERTIES);
        managerB = TestSupport.startManager(PORT_B, DB_PROPERTIES);
        hostA = TestSupport.hostName() + ":" + PORT_A;
        hostB = TestSupport.hostName() + ":" + PORT_B;
        // Proxy to A's DistsimManager bean at A's "/jmxrmi" endpoint.
        a = manager(PORT_A);
    }

    @After
    public void stop() {
        TestSupport.kill(managerA);
        TestSupport.kill(managerB);
    }

    private static DistsimManagerMXBean manager(int port) throws Exception {
        return JMX.newMXBeanProxy(TestSupport.connect(Main.getJmxUrlPrefix("localhost", port) + "/jmxrmi"),
                new ObjectName(DistsimManager.JMX_NAME), DistsimManagerMXBean.class);
    }

    private String wrappers(DistsimManagerMXBean manager) {
        TreeSet<String> list = new TreeSet<String>();
        for (WrapperData data : manager.getActiveWrappers()) {
            // The host is cut after its last colon, so an entry becomes "3@1299". The TreeSet
            // sorts these strings into a stable order for the comparison.
            list.add(data.getId() + "@" + data.getHost().replaceAll(".*:", ""));
        }
        return list.toString();
    }

    @Test
    public void attachesHosts() throws Exception {
        a.addDistsim(hostB);
        a.addDistsim(hostB);
        // A ignores its own address, so the list still holds only B.
        a.addDistsim(hostA);
        assertEquals(1, a.getActiveDistsims().length);
        assertTrue(a.getActiveDistsims()[0].endsWith(":" + PORT_B));
        try {
            a.addDistsim(TestSupport.hostName() + ":port");
            fail("no exception");
        } catch (NumberFormatException e) {
        }

        a.removeDistsim(hostB);
        assertEquals(0, a.getActiveDistsims().length);
        // B still answers, because removing a host leaves it running.
        manager(PORT_B).getStartTime();
        try {
            a.removeDistsim(hostB);
            fail("no exception");
        } catch (IllegalArgumentException e) {
        }

        // The name column holds "host:port", which addDistsimFromDb uses as the address to attach.
        TestSupport.sql("INSERT INTO hosts VALUES (99, '" + hostB + "', 'arch', 'desc')");
        a.addDistsimFromDb(DB_HOST, DB, DB_USER, DB_PASSWORD);
        assertEquals(1, a.getActiveDistsims().length);
        a.removeDistsimAll();
        assertEquals(0, a.getActiveDistsims().length);
        manager(PORT_B).getStartTime();

        a.addDistsim(hostB);
        a.stopDistsim(hostB);
        assertEquals(0, a.getActiveDistsims().length);
        // stopDistsim shuts B down, so its JVM exits.
        assertTrue(managerB.waitFor(30, TimeUnit.SECONDS));

        // two hosts: the second one, under the name localhost, has a mount prefix of its own
        managerB = TestSupport.startManager(PORT_B);
        // C is attached as "localhost:1399" next to B under the real host name.
        Process managerC = TestSupport.startManager(1399);
        a.addDistsim(hostB + " localhost:1399");
        assertEquals(2, a.getActiveDistsims().length);
        a.stopDistsimAll();
        assertEquals(0, a.getActiveDistsims().length);
        assertTrue(managerB.waitFor(30, TimeUnit.SECONDS) && managerC.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void forwardsWrapperOperations() throws Exception {
        a.addDistsim(hostB);
        // Wrapper id 3 on B, with explicit database settings.
        a.startWrapper(hostB, 3, 1, DB_HOST, DB, DB_USER, DB_PASSWORD);
        // blank database settings come from each host's system properties
        a.startWrapperAll(hostA + " 1:2 " + hostB + " 5", DB_HOST, "", "", "");
        // Expects ids 1 and 2 on A, 3 from the earlier call and 5 from the string, all on B.
        assertEquals("[1@" + PORT_A + ", 2@" + PORT_A + ", 3@" + PORT_B + ", 5@" + PORT_B + "]", wrappers(a));
        try {
            // No manager on port 1399 is attached in this test, so the call is rejected.
            a.startWrapper("localhost:1399", 1, 1, DB_HOST, DB, DB_USER, DB_PASSWORD);
            fail("no exception");
        } catch (IllegalArgumentException e) {
        }

        TestSupport.checkPauseAndResume(a::pauseWrapperAll, a::continueWrapperAll);

        a.changeDatabaseAll("127.0.0.1", DB, DB_USER, DB_PASSWORD, "127.0.0.1", DB, DB_USER, DB_PASSWORD);
        // Wrapper 5 has its own endpoint "/wrapper5" under B's registry port.
        MainMXBean wrapper5 = JMX.newMXBeanProxy(TestSupport.connect(Main.getJmxUrlPrefix("localhost", PORT_B) + "/wrapper5"),
                new ObjectName(brn.distsim.wrapper.Main.JMX_NAME), MainMXBean.class);
        assertEquals("127.0.0.1", wrapper5.getConfig().getDefinitionsHost());

        a.stopWrapper(hostB);
        // B's own manager reports no wrappers, while A keeps B attached.
        assertEquals(0, manager(PORT_B).getActiveWrappers().length);
        assertEquals(1, a.getActiveDistsims().length);
        a.stopWrapperAll();
        assertEquals("[]", wrappers(a));
    }

    @Test
    public void dropsHostsThatStopAnsweringAndRestarts() throws Exception {
        a.addDistsim(hostB);
        String startA = a.getStartTime(), startB = manager(PORT_B).getStartTime();
        // More than a second passes, so the restarted start time differs from the saved one.
        Thread.sleep(1100);
        a.restartAll();
        TestSupport.waitFor(() -> !startA.equals(manager(PORT_A).getStartTime()));
        // B was told first, but may still be between its old and its new beans
        TestSupport.waitFor(() -> !startB.equals(manager(PORT_B).getStartTime()));

        a = manager(PORT_A);
        Process managerC = TestSupport.startManager(1399);
        a.addDistsim(hostB + " localhost:1399");
        // Both are killed without being detached; A's next calls find them silent and drop them,
        // so both lists come back empty.
        managerB.destroyForcibly().waitFor();
        managerC.destroyForcibly().waitFor();
        assertEquals("[]", wrappers(a));
        assertArrayEquals(new String[0], a.getActiveDistsims());
    }
}
