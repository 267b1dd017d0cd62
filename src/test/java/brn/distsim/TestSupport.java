package brn.distsim;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/** Database, child JVMs and waiting, shared by the tests; MariaDB as .ci/run starts it. */
public class TestSupport {

    public static final String DB_HOST = "localhost", DB = "distsim", DB_USER = "distsim", DB_PASSWORD = "distsim";

    private static Registry registry;

    /** The registry at the default port, where wrappers bind host<id>; the test JVM's own. */
    public static synchronized Registry registry() throws Exception {
        if (registry == null) {
            registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
        }
        return registry;
    }

    public static String hostName() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

    public static Connection db() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://" + DB_HOST + "/" + DB, DB_USER, DB_PASSWORD);
    }

    /** Loads the shipped schema into an emptied database. */
    public static void resetDb() throws Exception {
        try (Connection c = db(); Statement s = c.createStatement()) {
            ResultSet tables = s.executeQuery("SHOW TABLES");
            List<String> names = new ArrayList<String>();
            while (tables.next()) {
                names.add(tables.getString(1));
            }
            for (String name : names) {
                s.execute("DROP TABLE `" + name + "`");
            }
            String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/distsim.sql")));
            for (String sql : schema.replaceAll("--[^\n]*", "").split(";")) {
                if (sql.trim().length() > 0) {
                    s.execute(sql);
                }
            }
        }
    }

    public static void sql(String... statements) throws Exception {
        try (Connection c = db(); Statement s = c.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
    }

    /** The first column of the first row, or null. */
    public static String value(String query) throws Exception {
        try (Connection c = db(); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery(query);
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static Process java(String input, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String arg : args) {
            cmd.add(arg);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/children.log"))).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes());
        }
        return p;
    }

    /** A manager on the given port, once its beans are registered; the extra arguments go before the class name. */
    public static Process startManager(int port, String... props) throws Exception {
        List<String> args = new ArrayList<String>();
        args.add("-Dbrn.distsim.rmi.port=" + port);
        for (String prop : props) {
            args.add(prop);
        }
        args.add("brn.distsim.Main");
        Process p = java("", args.toArray(new String[0]));
        // the JMX endpoint starts before the beans are registered; the DistsimManager comes last
        waitFor(() -> p.isAlive() && connect(Main.getJmxUrlPrefix("localhost", port) + "/jmxrmi")
                .isRegistered(new ObjectName(DistsimManager.JMX_NAME)));
        return p;
    }

    /** Ends a child JVM and the wrappers it launched. */
    public static void kill(Process p) {
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    public static MBeanServerConnection connect(String url) throws Exception {
        return JMXConnectorFactory.connect(new JMXServiceURL(url)).getMBeanServerConnection();
    }

    /** Paused wrappers leave a simulation alone; after resume, one of them runs it. */
    public static void checkPauseAndResume(Runnable pause, Runnable resume) throws Exception {
        pause.run();
        sql("INSERT INTO studies VALUES (1, '/bin/true')", "INSERT INTO `groups` VALUES (1, 1)",
                "INSERT INTO simulations VALUES (1, 1, NULL)");
        Thread.sleep(12000);
        assertNull(value("SELECT assigned FROM simulations"));
        resume.run();
        waitFor(() -> "FINISHED".equals(value("SELECT state FROM progress")));
    }

    /** Polls for up to a minute; a wrapper waits up to 10 s between two queries. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        Exception last = null;
        for (int i = 0; i < 600; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time", last);
    }
}
