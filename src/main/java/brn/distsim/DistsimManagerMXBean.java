/*
 * Management operations of one Distsim manager, reachable over JMX and used by a manager to call
 * the managers of attached hosts. They fall into three groups: this manager's own life cycle, the
 * set of attached hosts, and the wrapper instances on this host and on the attached ones. A host
 * is written as host[:port], and a list puts spaces between entries. The @Description and @Name
 * annotations become the operation and parameter texts in the MBean info, which ManagerTest
 * checks.
 */
package brn.distsim;

import brn.distsim.jmx.Description;
import brn.distsim.jmx.Name;

/**
 * Implemented by DistsimManager; also the interface through which it calls the managers of
 * attached hosts.
 */
@Description("MXBean for the management of Distsim managers on several hosts")
public interface DistsimManagerMXBean
{
    @Description("Shut down this manager")
    public void shutDown();

    @Description("Restart this manager")
    public void restart();

    @Description("Restart all attached managers, then this one")
    public void restartAll();

    /**
     * Tests wait more than a second before a restart, so the new value differs from the old one.
     */
    @Description("Time this manager was started")
    public String getStartTime();

    /**
     * The host of each entry ends in ":port", so DistsimManagerTest can strip it to "id@port".
     */
    @Description("Currently running wrappers on this and all attached hosts")
    public WrapperData [] getActiveWrappers();

    @Description("Currently attached hosts")
    public String [] getActiveDistsims();

    /**
     * DistsimManagerTest expects this: adding a host twice, or adding this manager's own address,
     * leaves one entry; a port that is not a number fails with NumberFormatException.
     */
    @Description("Attach the managers of other hosts")
    public void addDistsim(@Name("addressList") @Description("Space separated list of host[:port]") String addressList);

    /**
     * The hosts come from the name column of the hosts table, so a row named "host:1299" attaches
     * the manager on port 1299.
     */
    @Description("Attach the hosts listed in a database")
    public void addDistsimFromDb(@Name("dbHost") @Description("Database host name") String dbHost,
                                 @Name("dbName") @Description("Database name") String dbName,
                                 @Name("dbUser") @Description("Database user name") String dbUser,
                                 @Name("dbPasswd") @Description("Database password") String dbPasswd);

    /**
     * Removing a host that is not attached fails with IllegalArgumentException, as
     * DistsimManagerTest expects.
     */
    @Description("Detach hosts and leave them running")
    public void removeDistsim(@Name("host") @Description("Space separated list of host[:port]") String host);

    @Description("Detach all hosts and leave them running")
    public void removeDistsimAll();

    @Description("Detach hosts and shut them down")
    public void stopDistsim(@Name("host") @Description("Space separated list of host[:port]") String host);

    @Description("Detach all hosts and shut them down")
    public void stopDistsimAll();

    /**
     * The host must be this one or an attached one; DistsimManagerTest expects
     * IllegalArgumentException for any other host.
     */
    @Description("Start wrapper instances on a host")
    public void startWrapper(@Name("host") @Description("Host as host[:port]") String host,
                             @Name("idStart") @Description("Start id of the wrapper") int idStart,
                             @Name("number") @Description("Number of wrappers to start") int number,
                             @Name("dbHost") @Description("Database host name") String dbHost,
                             @Name("dbName") @Description("Database name") String dbName,
                             @Name("dbUser") @Description("Database user name") String dbUser,
                             @Name("dbPasswd") @Description("Database password") String dbPasswd);

    /**
     * Example: "hostA 1:2 hostB 5" starts ids 1 and 2 on hostA and id 5 on hostB. Blank database
     * settings are taken from the system properties of each host.
     */
    @Description("Start wrapper instances on several hosts")
    public void startWrapperAll(@Name("startString") @Description("Pairs of host[:port] id[:number]") String startString,
                                @Name("dbHost") @Description("Database host name") String dbHost,
                                @Name("dbName") @Description("Database name") String dbName,
                                @Name("dbUser") @Description("Database user name") String dbUser,
                                @Name("dbPasswd") @Description("Database password") String dbPasswd);

    /**
     * The host stays attached afterwards; only its wrappers end.
     */
    @Description("Stop all wrappers of a host")
    public void stopWrapper(@Name("host") @Description("Host as host[:port]") String host);

    @Description("Stop all wrappers on this and all attached hosts")
    public void stopWrapperAll();

    @Description("Pause all wrappers on this and all attached hosts")
    public void pauseWrapperAll();

    @Description("Resume all wrappers on this and all attached hosts")
    public void continueWrapperAll();

    /**
     * DistsimManagerTest checks the new definitions host through the JMX endpoint of a single
     * wrapper.
     */
    @Description("Change the database on all wrappers of this and all attached hosts")
    public void changeDatabaseAll(@Name("dbHost") @Description("Definitions database host name") String dbHost,
                                  @Name("dbName") @Description("Definitions database name") String dbName,
                                  @Name("dbUser") @Description("Definitions database user name") String dbUser,
                                  @Name("dbPasswd") @Description("Definitions database password") String dbPasswd,
                                  @Name("dbResHost") @Description("Result database host name") String dbResHost,
                                  @Name("dbResName") @Description("Result database name") String dbResName,
                                  @Name("dbResUser") @Description("Result database user name") String dbResUser,
                                  @Name("dbResPasswd") @Description("Result database password") String dbResPasswd);
}
