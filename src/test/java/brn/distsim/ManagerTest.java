/*
 * Starts one manager in a child JVM on port 1199 and talks to it over a raw MBeanServerConnection.
 * The first test checks that both beans are registered and that restart swaps them for new ones
 * while the JMX connection stays usable. It then checks that shutDown ends the process. The second
 * test checks that the annotation texts and parameter names appear in the MBean info.
 */
package brn.distsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ManagerTest {

    private static final int PORT = 1199;

    private Process manager;

    private MBeanServerConnection server;

    @Before
    public void start() throws Exception {
        manager = TestSupport.startManager(PORT);
        server = TestSupport.connect(Main.getJmxUrlPrefix("localhost", PORT) + "/jmxrmi");
    }

    @After
    public void stop() {
        TestSupport.kill(manager);
    }

    @Test
    public void startsRestartsAndShutsDown() throws Exception {
        ObjectName distsim = new ObjectName(DistsimManager.JMX_NAME);
        assertTrue(server.isRegistered(distsim));
        assertTrue(server.isRegistered(new ObjectName(WrapperManager.JMX_NAME)));
        // "StartTime" is the attribute the MXBean derives from getStartTime.
        String started = (String) server.getAttribute(distsim, "StartTime");

        // Waiting over a second makes the new start time differ from the old one.
        Thread.sleep(1100);
        // A no-argument operation takes null for both the parameters and the signature.
        server.invoke(distsim, "restart", null, null);
        // The same connection works after the restart, because the connector server stays up
        // outside Main's restart loop.
        TestSupport.waitFor(() -> !started.equals(server.getAttribute(distsim, "StartTime")));
        assertTrue(server.isRegistered(new ObjectName(WrapperManager.JMX_NAME)));

        server.invoke(distsim, "shutDown", null, null);
        // shutDown makes run() return false, so Main leaves its loop and the JVM exits.
        assertTrue(manager.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void mbeanInfoCarriesDescriptionsAndNames() throws Exception {
        assertEquals("MXBean for the management of local Wrapper instances",
                server.getMBeanInfo(new ObjectName(WrapperManager.JMX_NAME)).getDescription());
        MBeanOperationInfo startWrapper = null;
        // If no operation matches, startWrapper stays null and the next line fails with a
        // NullPointerException.
        for (MBeanOperationInfo op : server.getMBeanInfo(new ObjectName(DistsimManager.JMX_NAME)).getOperations()) {
            if (op.getName().equals("startWrapper")) {
                startWrapper = op;
            }
        }
        assertEquals("Start wrapper instances on a host", startWrapper.getDescription());
        // The parameter name comes from the @Name annotation on the first parameter.
        assertEquals("host", startWrapper.getSignature()[0].getName());
        assertEquals("Host as host[:port]", startWrapper.getSignature()[0].getDescription());
        // Index 6 is the seventh parameter of startWrapper.
        assertEquals("dbPasswd", startWrapper.getSignature()[6].getName());
    }
}
