/*
 * Runs one job as an external process: the constructor builds the command from the first template
 * row and fills each $name$ placeholder with the matching parameter value, also adding each
 * parameter to the job properties. execute starts the process, writes the properties to its
 * standard input, hands its output to the DBConnector and repeats the run while the exit code asks
 * for it. destroy may be called from another thread to kill the process and make execute report
 * failure.
 */
package brn.distsim.wrapper;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

public class Simulation {

    private static final long serialVersionUID = 4941091157101209595L;
    /**
     * Exit code that makes execute start the same command again after reporting jobRepeated.
     */
    private static final int REPEAT_SIMULATION = 42;
    private String commandLine = "";
    private String[] commandArgs = new String[0];
    /**
     * Starts true and is only ever set false, by a nonzero exit, an exception or destroy.
     */
    private boolean success = true;
    private Process simulation;
    private DBConnector db;
    private int id;

    public Simulation(ResultSet template, ResultSet params, Properties properties, int id, DBConnector db) throws RemoteException, SQLException {
        try {
            this.db = db;
            this.id = id;
            properties.put("simulationId", "" + id);
            if (template.next()) {
                commandLine = template.getString("command");
                // Split on whitespace before substitution, so a value with spaces stays one
                // argument: "sim -n $n$" with n = "a b" gives [sim, -n, a b], while commandLine,
                // used only for printing, becomes "sim -n a b".
                StringTokenizer tokens = new StringTokenizer(commandLine);
                commandArgs = new String[tokens.countTokens()];
                for (int i = 0; tokens.hasMoreTokens(); i++) {
                    commandArgs[i] = tokens.nextToken();
                }
                while (params.next()) {
                    String name = params.getString("name");
                    String val = params.getString("value");
                    String pattern = "\\$" + name + "\\$";
                    // quoteReplacement keeps $ and \ in the value literal instead of treating them
                    // as group references.
                    String replacement = Matcher.quoteReplacement(val);
                    commandLine = commandLine.replaceAll(pattern, replacement);
                    for (int i = 0; i < commandArgs.length; i++) {
                        commandArgs[i] = commandArgs[i].replaceAll(pattern, replacement);
                    }
                    properties.put(name, val);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * executes the command for this simulation with the given argument
     *
     * @param input to be fed to the stdin of the executed simulation
     * program
     * @return <code>true</code> if the simulation finished with return
     * <code>0</code>, <code>false</code> otherwise
     * @throws java.sql.SQLException if results cannot be written back to DB
     */
    public boolean execute(Properties input) throws SQLException {
        try {
            while (true) {
                // ant on windows requires ant.bat
                if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                    // only the program ant itself, alone or at the end of a path
                    commandLine = commandLine.replaceAll("(^|[\\s\\\\/])ant(?=\\s|$)", "$1ant.bat");
                    for (int i = 0; i < commandArgs.length; i++) {
                        // Only a whole argument "ant" or one ending in /ant or \ant changes, e.g.
                        // "tools/ant" to "tools/ant.bat", while "antlr" stays; "ant.bat" no longer
                        // matches, so repeated runs do not append it twice.
                        commandArgs[i] = commandArgs[i].replaceAll("(^|[\\\\/])ant$", "$1ant.bat");
                    }
                }
                System.out.println("new simulation " + id + ": " + commandLine);
                // With no template row or a blank command there is nothing to run, and this ends
                // execute with false.
                if (commandArgs.length == 0) {
                    throw new IllegalArgumentException("Empty command");
                }
                // The array form runs the program directly, without shell parsing of the
                // arguments.
                simulation = Runtime.getRuntime().exec(commandArgs);
                try {
                    input.store(simulation.getOutputStream(), null);
                    // Closing standard input lets the program see end of input after the
                    // properties.
                    simulation.getOutputStream().close();
                } catch (IOException e) {
                    // the program ended without reading all of its input; its exit code decides
                }
                db.writeStdOutToDB(simulation.getInputStream());
                db.writeStdErrToDB(simulation.getErrorStream());
                // An interrupt while waiting ends execute with false through the
                // InterruptedException handler.
                int returnValue = simulation.waitFor();
                if (returnValue == Simulation.REPEAT_SIMULATION) {
                    System.out.println("repeating simulation");
                    db.jobRepeated();
                }
                else {
                    if (returnValue == 0) {
                        System.out.println("simulation successful");
                    } else {
                        success = false;
                        System.out.println("simulation failed. return value: " + returnValue);
                    }
                    break;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public void destroy() {
        // Set before the kill, so execute returns false even if the program still exits with 0.
        success = false;
        if (simulation != null) {
            simulation.destroy();
        }
    }

    @Override
    public String toString() {
        return "Simulation(id=" + id + ",db=" + db.toString() + ")";
    }
}
