/*
 * Runs one simulation host: it reads its settings as a properties stream from standard input,
 * publishes itself over RMI and, given a URL argument, over JMX, then loops taking jobs from the
 * definitions database and running each as a Simulation. The run loop and the remote or JMX calls
 * share the volatile fields connector, simulation, stop and pause, so control calls only set
 * flags, kill the current process or drop the connector, and the loop acts on them at its next
 * check. main registers the object, blocks in run until stop is set, then unregisters and exits.
 */
package brn.distsim.wrapper;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

public class Main extends UnicastRemoteObject implements RemoteSimulation, MainMXBean {

    private static final long serialVersionUID = -6135718335012679320L;
    /**
     * Used both to register and to unregister the MXBean, so both steps must use this same name.
     */
    public static final String JMX_NAME = "brn.distsim.jmx:type=Wrapper";
    /**
     * Stays null unless registerJmx started a connector server; unregisterJmx uses null to skip
     * JMX cleanup.
     */
    private static JMXConnectorServer connectorServer = null;
    /**
     * Set to null by changeDatabase from a remote thread; the run loop then builds a new one from
     * the updated configuration.
     */
    private volatile DBConnector connector;
    /**
     * Loaded once from standard input; the host.* keys are read on every getter call, and
     * changeDatabase overwrites only the definitions.* and results.* keys.
     */
    private Properties configuration;
    private Random random;

    /**
     * Convenience class to carry database credentials and host data.
     */
    public static class ConfigData {

        private String definitionsHost;
        private String definitionsDatabase;
        private String definitionsUsername;
        private String definitionsPassword;
        private String resultsHost;
        private String resultsDatabase;
        private String resultsUsername;
        private String resultsPassword;
        private int hostId;
        private String hostDescription;
        private String hostArchitecture;
        private String hostName;

        public ConfigData() {
        }

        public ConfigData(String definitionsHost, String definitionsDatabase,
                String definitionsUsername, String definitionsPassword,
                String resultsHost, String resultsDatabase,
                String resultsUsername, String resultsPassword,
                int hostId, String hostDescription,
                String hostArchitecture, String hostName) {
            this.definitionsHost = definitionsHost;
            this.definitionsDatabase = definitionsDatabase;
            this.definitionsUsername = definitionsUsername;
            this.definitionsPassword = definitionsPassword;
            this.resultsHost = resultsHost;
            this.resultsDatabase = resultsDatabase;
            this.resultsUsername = resultsUsername;
            this.resultsPassword = resultsPassword;
            this.hostId = hostId;
            this.hostDescription = hostDescription;
            this.hostArchitecture = hostArchitecture;
            this.hostName = hostName;
        }

        public String getDefinitionsHost() {
            return definitionsHost;
        }

        public String getDefinitionsDatabase() {
            return definitionsDatabase;
        }

        public String getDefinitionsUsername() {
            return definitionsUsername;
        }

        public String getDefinitionsPassword() {
            return definitionsPassword;
        }

        public String getResultsHost() {
            return resultsHost;
        }

        public String getResultsDatabase() {
            return resultsDatabase;
        }

        public String getResultsUsername() {
            return resultsUsername;
        }

        public String getResultsPassword() {
            return resultsPassword;
        }

        public int getHostId() {
            return hostId;
        }

        public String getHostDescription() {
            return hostDescription;
        }

        public String getHostArchitecture() {
            return hostArchitecture;
        }

        public String getHostName() {
            return hostName;
        }

        public void setDefinitionsHost(String definitionsHost) {
            this.definitionsHost = definitionsHost;
        }

        public void setDefinitionsDatabase(String definitionsDatabase) {
            this.definitionsDatabase = definitionsDatabase;
        }

        public void setDefinitionsUsername(String definitionsUsername) {
            this.definitionsUsername = definitionsUsername;
        }

        public void setDefinitionsPassword(String definitionsPassword) {
            this.definitionsPassword = definitionsPassword;
        }

        public void setResultsHost(String resultsHost) {
            this.resultsHost = resultsHost;
        }

        public void setResultsDatabase(String resultsDatabase) {
            this.resultsDatabase = resultsDatabase;
        }

        public void setResultsUsername(String resultsUsername) {
            this.resultsUsername = resultsUsername;
        }

        public void setResultsPassword(String resultsPassword) {
            this.resultsPassword = resultsPassword;
        }

        public void setHostId(int hostId) {
            this.hostId = hostId;
        }

        public void setHostDescription(String hostDescription) {
            this.hostDescription = hostDescription;
        }

        public void setHostArchitecture(String hostArchitecture) {
            this.hostArchitecture = hostArchitecture;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }
        
    }

    /**
     * Properties.load reads standard input to its end, so construction blocks until whoever starts
     * the wrapper closes that stream.
     */
    protected Main() throws IOException {
        configuration = new Properties();
        configuration.load(System.in);
        random = new Random();
        stop = false;
        pause = false;
    }
    /**
     * Upper bound in milliseconds for the random waits: nextInt(delay) gives 0 to 9999 ms.
     */
    private final int delay = 10000;
    /**
     * Current job, or null between jobs; other threads copy it to a local before use, because the
     * run loop may set it to null at any time.
     */
    private volatile Simulation simulation;
    private volatile boolean stop;
    private volatile boolean pause;
    /**
     * Recorded by run so that stop can interrupt its sleeps.
     */
    private Thread runThread;

    /**
     * Retries opening the database until it succeeds or stop is set, waiting a random 0 to 9.999 s
     * between attempts so that many wrappers do not retry in step.
     */
    private void prepareConnector() {
        while (!stop) {
            try {
                // Built from getConfig each try, so values set by changeDatabase take effect at
                // the next attempt.
                connector = new DBConnector(getConfig());
                break;
            } catch (SQLException e) {
                // try again later
                e.printStackTrace();
                try {
                    Thread.sleep(random.nextInt(delay));
                } catch (InterruptedException e1) {
                    // the sleep was interrupted by the stop method
                    // if the stop flag is set then exit cleanly, otherwise
                    // continue
                    if (stop) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * @param args the first command line argument, if given, is taken as the
     * JMX service URL to register the wrapper at.
     */
    public static void main(String[] args) throws IOException {
        Main main = new Main();
        // Short-circuit order means RMI registration is only tried after JMX succeeded; without a
        // usable URL registerJmx returns true, so JMX is optional while RMI is required, and
        // either failure exits with status 1.
        if (!registerJmx(main, args.length == 0 ? null : args[0]) || !registerRmiRegistry(main)) {
            System.exit(1);
        }
        // Blocks until the stop flag ends the job loop.
        main.run();
        unregisterRmiRegistry(main);
        unregisterJmx();
        System.exit(0);
    }

    /**
     * Only a URL starting with "service:jmx:" starts JMX; any other argument, e.g. "foo", is
     * ignored and true is returned so the wrapper still runs.
     */
    private static boolean registerJmx(Main main, String url) {
        if (url != null && url.trim().startsWith("service:jmx:")) {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            try {
                // only this host's peers, such as its manager, may connect; other hosts reach the
                // wrapper through the manager
                Map<String, Object> env = new HashMap<String, Object>();
                // The connector exports its RMI objects through server sockets from
                // LocalServerSocketFactory, which limits who can connect.
                env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new LocalServerSocketFactory());
                connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), env, server);
                connectorServer.start();
                ObjectName name = new ObjectName(JMX_NAME);
                // Published as an MXBean, so JMX clients reach pauseSim, continueSim, cancelSim,
                // changeDatabase and the getters on this same instance.
                server.registerMBean(main, name);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Server sockets that close every connection from a peer that is not on this host.
     */
    private static class LocalServerSocketFactory implements RMIServerSocketFactory {

        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port) {
                @Override
                public Socket accept() throws IOException {
                    while (true) {
                        Socket socket = super.accept();
                        InetAddress peer = socket.getInetAddress();
                        // getByInetAddress is non-null when the address belongs to one of this
                        // machine's interfaces, so a peer using this host's own non-loopback
                        // address is also accepted.
                        if (peer.isLoopbackAddress() || NetworkInterface.getByInetAddress(peer) != null) {
                            return socket;
                        }
                        // A rejected connection is closed and accept waits for the next one, so
                        // callers only ever receive accepted sockets.
                        socket.close();
                    }
                }
            };
        }
    }

    private static void unregisterJmx() {
        if (null == connectorServer) {
            return;
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName(JMX_NAME);
            if (server.isRegistered(name)) {
                // Checked first because unregisterMBean throws for a name that is not registered.
                server.unregisterMBean(name);
            }
            // The connector server is stopped only after the MBean is gone.
            connectorServer.stop();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the registry on the default port 1099 or, if that fails (e.g. another wrapper on
     * this host already created it), falls back to a reference to the existing one; errors
     * reaching it then appear at rebind.
     */
    protected static boolean registerRmiRegistry(Main main) {
        Registry registry;
        try {
            registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        } catch (RemoteException e) {
            try {
                registry = LocateRegistry.getRegistry(Registry.REGISTRY_PORT);
            } catch (RemoteException e1) {
                System.err.println("couldn't create registry");
                return false;
            }
        }

        try {
            // Binds under "host" plus the trimmed host.id, e.g. " 7 " gives "host7"; rebind
            // replaces any earlier binding of that name.
            registry.rebind("host" + main.getId(), main);
        } catch (RemoteException e) {
            System.err.println("could not bind rmi name (" + e.getMessage() + ")");
            return false;
        }
        return true;
    }

    protected static void unregisterRmiRegistry(Main main) {
        try {
            Registry registry = LocateRegistry.getRegistry(Registry.REGISTRY_PORT);
            // Failures are ignored so shutdown continues to the JMX cleanup and exit.
            registry.unbind("host" + main.getId());
        } catch (RemoteException e) {
        } catch (NotBoundException e) {
        }
    }

    public void run() throws IOException {
        runThread = Thread.currentThread();
        // One Properties object reused for every job: filled by the query, then merged with the
        // wrapper settings and cleared after the job.
        Properties jobConfig = new Properties();
        while (!stop) {
            try {
                try {
                    // wait a random period until the next request (at the definitions db)
                    // this decreases the probability of having two wrappers at the same time performing
                    // extensive db queries for their dequeueing the next simulation to run
                    Thread.sleep(random.nextInt(delay)); // delay(ms)
                } catch (InterruptedException e) {
                    // nothing to do
                }
                // A stop during the sleep ends the loop before any new job is fetched.
                if (stop) {
                    break;
                }
                // Null before the first job and after changeDatabase.
                if (null == connector) {
                    prepareConnector();
                }
                // Pausing only skips fetching; the loop still sleeps each round, so a resume is
                // noticed within up to 10 s, and a running job is not paused.
                if (pause) {
                    continue;
                }

                if (!stop) {
                    // the job's results go to the database it came from, even if changeDatabase
                    // drops the connector meanwhile
                    DBConnector connector = this.connector;
                    // query job from db
                    simulation = connector.query(jobConfig);

                    // execute job if there is one
                    if (simulation != null) {
                        // putAll overwrites matching keys, so a wrapper setting such as host.name
                        // wins over a job value with the same key.
                        jobConfig.putAll(configuration);
                        // Blocks until the process ends; a failed run, cancel or stop all return
                        // false and are reported as canceled.
                        if (simulation.execute(jobConfig)) {
                            System.out.println("simulation finished");
                            connector.jobFinished();
                        } else {
                            System.out.println("simulation canceled");
                            connector.jobCanceled();
                        }
                        // Cleared so one job's parameters never reach the next job.
                        jobConfig.clear();
                        simulation = null;
                    } // wait for next job if there wasn't one
                } else {
                    break;
                }
            } catch (SQLException e) {
                // Any database error replaces the connector, even a non-null one, before the next
                // round.
                prepareConnector();
            }
        }
    }

    /**
     * Parsed on each call; a non-numeric or missing host.id makes this throw.
     */
    public int getId() {
        return Integer.parseInt(configuration.getProperty("host.id").trim());
    }

    public String getDescription() {
        return configuration.getProperty("host.description").trim();
    }

    public String getArchitecture() {
        return configuration.getProperty("host.architecture").trim();
    }

    /**
     * Kills only the current process; execute then returns false, run reports jobCanceled and goes
     * on to the next job. Always returns true.
     */
    public boolean cancel() {
        Simulation simulation = this.simulation;
        if (simulation != null) {
            simulation.destroy();
        }
        return true;
    }

    /**
     * Sets the flag before killing the process so the run loop cannot start another job, then
     * interrupts its sleep so it ends at once.
     */
    public boolean stop() {
        stop = true;
        Simulation simulation = this.simulation;
        if (simulation != null) {
            simulation.destroy();
        }
        System.out.println("stopping");
        runThread.interrupt();
        return true;
    }

    /**
     * Only sets the flag: a running job finishes and is reported, and the loop exits at its next
     * check.
     */
    public boolean stopLater() {
        stop = true;
        return true;
    }

    public String getName() {
        return configuration.getProperty("host.name").trim();
    }

    /**
     * JMX name for cancel.
     */
    public boolean cancelSim() {
        return cancel();
    }

    /**
     * Clears the flag read by the run loop; takes effect at its next round.
     */
    public void continueSim() {
        pause = false;
    }

    public void pauseSim() {
        pause = true;
    }

    public String getCurrentSimulation() {
        Simulation simulation = this.simulation;
        // "None" stands for no running job.
        return simulation == null ? "None" : simulation.toString();
    }

    /**
     * Changes both database settings and drops the connector; the run loop builds a new one before
     * fetching the next job, while a running job still reports to the old connection.
     */
    public void changeDatabase(String dbHost, String dbName, String dbUser, String dbPasswd,
            String dbResHost, String dbResName, String dbResUser, String dbResPasswd) {
        configuration.setProperty("definitions.host", dbHost);
        configuration.setProperty("definitions.database", dbName);
        configuration.setProperty("definitions.username", dbUser);
        configuration.setProperty("definitions.password", dbPasswd);
        configuration.setProperty("results.host", dbResHost);
        configuration.setProperty("results.database", dbResName);
        configuration.setProperty("results.username", dbResUser);
        configuration.setProperty("results.password", dbResPasswd);
        connector = null;
    }

    /**
     * Takes a fresh trimmed snapshot of the current settings; a missing key makes trim throw
     * NullPointerException and a non-numeric host.id throws NumberFormatException.
     */
    public ConfigData getConfig() {
        return new ConfigData(configuration.getProperty("definitions.host").trim(),
                configuration.getProperty("definitions.database").trim(),
                configuration.getProperty("definitions.username").trim(),
                configuration.getProperty("definitions.password").trim(),
                configuration.getProperty("results.host").trim(),
                configuration.getProperty("results.database").trim(),
                configuration.getProperty("results.username").trim(),
                configuration.getProperty("results.password").trim(),
                Integer.parseInt(configuration.getProperty("host.id").trim()),
                configuration.getProperty("host.description").trim(),
                configuration.getProperty("host.architecture").trim(),
                configuration.getProperty("host.name").trim());
    }
}
