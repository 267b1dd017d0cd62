/*
 * Declares the JMX management operations that WrapperManager implements, and the Description and
 * Name annotations give JMX clients readable text and parameter names for each operation and
 * argument. Both startWrapper forms start a consecutive range of ids, while the bulk operations
 * act on every wrapper the manager currently tracks.
 */
package brn.distsim;

import brn.distsim.jmx.Description;
import brn.distsim.jmx.Name;

@Description("MXBean for the management of local Wrapper instances")
public interface WrapperManagerMXBean
{
    /**
     * Ids whose threads have already ended are dropped before the list is built.
     */
    @Description("Currently running wrappers")
    public WrapperData [] getActiveWrappers();

    /**
     * Shorthand for the ten-argument form with the result database equal to the definitions
     * database.
     */
    @Description("Start wrapper instance (definition = result database)")
    public void startWrapper(@Name("idStart") @Description("Start if of the wrapper") int idStart,
                             @Name("number") @Description("Number of wrappers to start") int number,
                             @Name("dbHost") @Description("Definitions database host name") String dbHost,
                             @Name("dbName") @Description("Definitions database name") String dbName,
                             @Name("dbUser") @Description("Definitions database user name") String dbUser,
                             @Name("dbPasswd") @Description("Definitions database password") String dbPasswd);

    @Description("Start wrapper instance")
    public void startWrapper(@Name("idStart") @Description("Start if of the wrapper") int idStart,
                    @Name("number") @Description("Number of wrappers to start")  int number,
                    @Name("dbHost") @Description("Definitions database host name") String dbHost,
                    @Name("dbName") @Description("Definitions database name") String dbName,
                    @Name("dbUser") @Description("Definitions database user name") String dbUser,
                    @Name("dbPasswd") @Description("Definitions database password") String dbPasswd,
                    @Name("dbResHost") @Description("Result database host name") String dbResHost,
                    @Name("dbResName") @Description("Result database name") String dbResName,
                    @Name("dbResUser") @Description("Result database user name") String dbResUser,
                    @Name("dbResPasswd") @Description("Result database password") String dbResPasswd);

    /**
     * An id that is not running makes this throw IllegalArgumentException.
     */
    @Description("Stop the wrappers with the given id")
    public void stopWrapper(@Name("id") @Description("Id of the wrapper") int id);

    @Description("Stop all wrappers")
    public void stopWrapperAll();

    /**
     * Pause, resume and database change each stop at the first wrapper that fails, leaving later
     * ones untouched.
     */
    @Description("Pause all local wrappers")
    public void pauseWrapperAll();

    @Description("Resume all local wrappers")
    public void continueWrapperAll();

    @Description("Change the database on all local wrappers")
    public void changeDatabaseAll(@Name("dbHost") @Description("Definitions database host name") String dbHost,
                             @Name("dbName") @Description("Definitions database name") String dbName,
                             @Name("dbUser") @Description("Definitions database user name") String dbUser,
                             @Name("dbPasswd") @Description("Definitions database password") String dbPasswd,
                             @Name("dbResHost") @Description("Result database host name") String dbResHost,
                             @Name("dbResName") @Description("Result database name") String dbResName,
                             @Name("dbResUser") @Description("Result database user name") String dbResUser,
                             @Name("dbResPasswd") @Description("Result database password") String dbResPasswd);
}
