/*
 * Starts a wrapper by hand in a child JVM, id 7, with its configuration written to standard input.
 * The first test fills the job tables and follows several simulations from the database to their
 * end states. Along the way it checks output capture, packages, input and output files,
 * parameters, exit codes and a rerun. The second test builds a Simulation directly with os.name
 * set to Windows. The third test controls a wrapper over its own JMX endpoint, and then a second
 * wrapper over the RMI registry.
 */
package brn.distsim.wrapper;

import static brn.distsim.TestSupport.sql;
import static brn.distsim.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.JMX;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import brn.distsim.TestSupport;

/** A wrapper started by hand, as the README shows, with its configuration on standard input. */
public class WrapperTest {

    /**
     * The id is written as host.id; tests look for it in the hosts table and as the registry name
     * "host7".
     */
    private static final int ID = 7;

    private File dir;

    private Process wrapper;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDb();
        TestSupport.registry();
        // A fresh temp folder holds the zip, the script, the package and the outputs of one test.
        dir = Files.createTempDirectory("wrapper").toFile();
    }

    @After
    public void tearDown() {
        if (wrapper != null) {
            // Kills the wrapper and its descendants, which include the simulation processes.
            TestSupport.kill(wrapper);
        }
    }

    private void startWrapper(String... args) throws Exception {
        // The config sets the definitions and results databases and the host identity.
        // TestSupport.java writes it to stdin and then closes the stream.
        String config = "definitions.host=localhost\ndefinitions.database=distsim\ndefinitions.username=distsim\n"
                + "definitions.password=distsim\nresults.host=localhost\nresults.database=distsim\n"
                + "results.username=distsim\nresults.password=distsim\nhost.id=" + ID + "\n"
                + "host.description=test\nhost.architecture=test-arch\nhost.name=testhost\n";
        String[] all = new String[args.length + 1];
        // The class name goes first and any extra arguments follow it.
        all[0] = "brn.distsim.wrapper.Main";
        System.arraycopy(args, 0, all, 1, args.length);
        wrapper = TestSupport.java(config, all);
    }

    private String stdout(int simulationId) throws Exception {
        // The output is stored in chunks; joining them in chunk order and casting to text gives
        // the whole output.
        return value("SELECT GROUP_CONCAT(CAST(data AS CHAR) ORDER BY chunk SEPARATOR '') FROM stdout WHERE simulationId = "
                + simulationId);
    }

    private void awaitState(int simulationId, String state) throws Exception {
        // Polls until the progress row of the simulation reaches the given state.
        TestSupport.waitFor(() -> state.equals(value("SELECT state FROM progress WHERE simulationId = " + simulationId)));
    }

    @Test
    public void runsSimulationsFromTheDatabase() throws Exception {
        File zip = new File(dir, "pkg.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Unpacked under dir/pkg, this entry becomes the dir/pkg/data/hello.txt that the
            // script reads.
            out.putNextEntry(new ZipEntry("data/hello.txt"));
            out.write("from package".getBytes());
        }
        // The script prints its first argument, then its stdin, then the packaged file, and writes
        // "result" to out.txt. For code 42 the first run creates the "again" marker and exits 42,
        // and the rerun finds the marker and exits 0. Any other code is used as the exit status.
        String script = "echo \"$1\"; cat; cat " + dir + "/pkg/data/hello.txt; echo result > " + dir + "/out.txt\n"
                + "if [ \"$2\" = 42 ]; then [ -e " + dir + "/again ] && exit 0; touch " + dir + "/again; fi\n"
                + "exit $2\n";
        // Simulation 1 runs a study that needs a package only for "other-arch". Simulations 2 to 4
        // run the script with $greeting$ and $code$ filled from params. Simulation 5's input file
        // lies in a folder that does not exist. Simulation 6's group points at study 9, which has
        // no row.
        sql("INSERT INTO studies VALUES (1, '/bin/true'), (2, '/bin/sh " + dir + "/run.sh $greeting$ $code$'), (3, '/bin/true')",
                "INSERT INTO `groups` VALUES (1, 1), (2, 2), (3, 3), (4, 9)",
                "INSERT INTO packages VALUES ('other', '1', 'other-arch', 'file:/nowhere', '/tmp'), "
                        + "('pkg', '1', 'all', '" + zip.toURI() + "', '" + dir + "/pkg')",
                "INSERT INTO study_packages VALUES (1, 'other', '1'), (2, 'pkg', '1')",
                "INSERT INTO group_in_files VALUES (2, 1, '" + dir + "/run.sh'), (3, 1, '" + dir + "/missing/run.sh')",
                "INSERT INTO group_out_files VALUES (2, '" + dir + "/out.txt')",
                "INSERT INTO simulations VALUES (1, 1, NULL), (2, 2, NULL), (3, 2, NULL), (4, 2, NULL), (5, 3, NULL), (6, 4, NULL)",
                "INSERT INTO params VALUES (2, 'greeting', 'hello'), (2, 'code', '0'), (3, 'greeting', 'x'), "
                        + "(3, 'code', '3'), (4, 'greeting', 'y'), (4, 'code', '42')");
        // In-file 1 holds the script, which group 2 writes to dir/run.sh before its runs.
        try (PreparedStatement in = TestSupport.db().prepareStatement("INSERT INTO in_files VALUES (1, ?)")) {
            in.setBytes(1, script.getBytes());
            in.execute();
        }
        startWrapper();

        awaitState(2, "FINISHED");
        // The simulation was assigned to the wrapper's host id.
        assertEquals("7", value("SELECT assigned FROM simulations WHERE id = 2"));
        assertEquals("testhost", value("SELECT name FROM hosts WHERE id = 7"));
        assertEquals("100", value("SELECT percentageDone FROM progress WHERE simulationId = 2"));
        String out = stdout(2);
        assertTrue(out, out.startsWith("hello\n"));
        // The stdin of the process carries the parameters and the configuration as key=value
        // lines.
        assertTrue(out, out.contains("greeting=hello\n") && out.contains("definitions.database=distsim\n"));
        assertTrue(out, out.endsWith("from package"));
        // The output file's content was stored under its path.
        assertEquals("result\n", value("SELECT CAST(content AS CHAR) FROM out_files WHERE simulationId = 2 AND path = '"
                + dir + "/out.txt'"));

        // Exit code 3 leads to CANCELED.
        awaitState(3, "CANCELED");
        // The first run exits 42, the rerun exits 0, and the simulation ends FINISHED.
        awaitState(4, "FINISHED");
        assertTrue(new File(dir, "again").exists());
        // the output of the first run is dropped before the second one
        String repeated = stdout(4);
        // "package" appears once, so only the rerun's output is kept.
        assertTrue(repeated, repeated.startsWith("y\n") && repeated.indexOf("package") == repeated.lastIndexOf("package"));

        // the study of simulation 1 needs a package that this architecture lacks
        assertNull(value("SELECT assigned FROM simulations WHERE id = 1"));
        assertNull(value("SELECT state FROM progress WHERE simulationId = 1"));
        // The unpacked folder and the input file are removed after the runs.
        assertFalse(new File(dir, "pkg/data").exists());
        assertFalse(new File(dir, "run.sh").exists());

        // the input file of simulation 5 cannot be written: not run, and left to others; the study
        // of simulation 6 is missing: canceled
        awaitState(6, "CANCELED");
        assertNull(value("SELECT assigned FROM simulations WHERE id = 5"));
        assertNull(value("SELECT state FROM progress WHERE simulationId = 5"));
        // the input and output files were closed
        assertTrue(Files.list(Paths.get("/proc/" + wrapper.pid() + "/fd")).noneMatch(fd -> {
            try {
                return Files.readSymbolicLink(fd).startsWith(dir.toPath());
            } catch (IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void turnsOnlyTheProgramAntIntoAntBatOnWindows() throws Exception {
        sql("INSERT INTO studies VALUES (1, '/bin/echo constant')");
        // Configuration fields in constructor order: definitions database, results database, then
        // id, description, architecture and name.
        DBConnector db = new DBConnector(new Main.ConfigData("localhost", "distsim", "distsim", "distsim", "localhost",
                "distsim", "distsim", "distsim", ID, "test", "test-arch", "testhost"));
        // The study and params result sets feed the Simulation; stdout(0) later reads its output
        // under the 0 given here.
        Simulation simulation = new Simulation(TestSupport.db().createStatement().executeQuery("SELECT * FROM studies"),
                TestSupport.db().createStatement().executeQuery("SELECT * FROM params"), new Properties(), 0, db);
        String os = System.getProperty("os.name");
        // os.name is changed only for this call and restored in finally, so later tests see the
        // real value.
        System.setProperty("os.name", "Windows 10");
        try {
            assertTrue(simulation.execute(new Properties()));
        } finally {
            System.setProperty("os.name", os);
        }
        // /bin/echo stays unchanged, and its output reaches the stdout table.
        assertEquals("constant\n", stdout(0));
    }

    @Test
    public void isControlledOverJmxAndRmi() throws Exception {
        // With a JMX URL as its argument, the wrapper opens its own endpoint "/wrapper7" on the
        // local registry.
        startWrapper(brn.distsim.Main.getJmxUrlLocalPrefix() + "/wrapper" + ID);
        // the JMX endpoint starts before the bean is registered
        TestSupport.waitFor(() -> TestSupport.connect(brn.distsim.Main.getJmxUrlLocalPrefix() + "/wrapper" + ID)
                .isRegistered(new ObjectName(Main.JMX_NAME)));
        MainMXBean main = JMX.newMXBeanProxy(TestSupport.connect(brn.distsim.Main.getJmxUrlLocalPrefix() + "/wrapper" + ID),
                new ObjectName(Main.JMX_NAME), MainMXBean.class);
        assertEquals("test-arch", main.getArchitecture());

        // The wrapper is paused before the job exists. Waiting 12 s covers its longest gap between
        // queries, so a wrapper that still took jobs would have claimed this one by then.
        main.pauseSim();
        sql("INSERT INTO studies VALUES (1, '/bin/sleep 600')", "INSERT INTO `groups` VALUES (1, 1)",
                "INSERT INTO simulations VALUES (1, 1, NULL)");
        Thread.sleep(12000);
        assertNull(value("SELECT assigned FROM simulations"));
        main.continueSim();
        // The job is picked up once the wrapper is resumed.
        awaitState(1, "RUNNING");
        // the progress row is written before the wrapper holds the simulation
        TestSupport.waitFor(() -> main.getCurrentSimulation().startsWith("Simulation(id=1,"));
        // a cancel before the command's process has started leaves it running: wait for the process itself
        TestSupport.waitFor(() -> wrapper.children()
                .anyMatch(child -> child.info().command().orElse("").endsWith("/sleep")));
        // the job's result still reaches the database it came from
        main.changeDatabase("127.0.0.1", "distsim", "distsim", "distsim", "127.0.0.1", "distsim", "distsim", "distsim");
        // The cancel comes after the database switch, and the state still lands in the progress
        // table that is polled here.
        main.cancelSim();
        awaitState(1, "CANCELED");
        main.stop();
        // stop ends the wrapper's JVM.
        assertTrue(wrapper.waitFor(30, TimeUnit.SECONDS));

        // Without arguments the wrapper binds itself in the registry as "host7"; its registration
        // is awaited before the lookup.
        startWrapper();
        TestSupport.waitFor(() -> Arrays.asList(TestSupport.registry().list()).contains("host" + ID));
        RemoteSimulation remote = (RemoteSimulation) TestSupport.registry().lookup("host" + ID);
        // stop over RMI reports true, and the process exits.
        assertTrue(remote.stop());
        assertTrue(wrapper.waitFor(30, TimeUnit.SECONDS));
    }
}
