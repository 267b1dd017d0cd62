/*
 * Runs the manager of one host. It creates an RMI registry on a port taken from a system property
 * and starts a JMX connector server on it at "/jmxrmi" for the platform MBean server. Inside a
 * loop it registers a fresh WrapperManager and DistsimManager under their fixed names. It blocks
 * in run(), unregisters both beans, and goes round again while run() returns true. The connector
 * and the registry outlive every pass, so JMX clients can still connect after a restart.
 */
package brn.distsim;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * The manager program, one per host: holds the RMI registry and the JMX endpoint, and registers
 * the WrapperManager and the DistsimManager until a shutdown.
 */
public class Main {

    public static final Logger log = Logger.getLogger(Main.class.getName());

    public static int getRmiRegistryPort() {
        // Example: -Dbrn.distsim.rmi.port=1199 gives 1199; without the property the default RMI
        // registry port 1099 is used.
        return Integer.getInteger("brn.distsim.rmi.port", Registry.REGISTRY_PORT);
    }

    public static String getJmxUrlPrefix(String host, int port) {
        return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port;
    }

    public static String getJmxUrlLocalPrefix() {
        return getJmxUrlPrefix("localhost", getRmiRegistryPort());
    }

    public static void main(String[] args) throws Exception {
        Registry registry = LocateRegistry.createRegistry(getRmiRegistryPort());
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        JMXServiceURL url = new JMXServiceURL(getJmxUrlLocalPrefix() + "/jmxrmi");
        JMXConnectorServer connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
        connectorServer.start();
        log.info("JMX at " + url);

        boolean restart = true;
        while (restart) {
            WrapperManager wrapperManager = new WrapperManager();
            DistsimManager distsimManager = new DistsimManager(wrapperManager);
            server.registerMBean(wrapperManager, new ObjectName(WrapperManager.JMX_NAME));
            // The DistsimManager is registered last, so its presence tells
            // TestSupport.startManager that both beans are up.
            server.registerMBean(distsimManager, new ObjectName(DistsimManager.JMX_NAME));

            // Blocks until a shutdown or restart; true means build new beans and loop again.
            restart = distsimManager.run();

            // Both names are freed here, because registering the next pass's beans under names
            // still in use would throw InstanceAlreadyExistsException.
            server.unregisterMBean(new ObjectName(DistsimManager.JMX_NAME));
            server.unregisterMBean(new ObjectName(WrapperManager.JMX_NAME));
        }
        connectorServer.stop();
        // Forced unexport stops the registry listening even if calls are in progress.
        UnicastRemoteObject.unexportObject(registry, true);
    }
}
