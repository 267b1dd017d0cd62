/*
 * JMX view of one running wrapper: its identity, its configuration and its current simulation.
 */
package brn.distsim.wrapper;

/**
 * Implemented by Main; WrapperManager reaches it through the cascade under "wrapper-<id>".
 */
public interface MainMXBean {

    public int getId();

    public String getName();

    public String getDescription();

    public String getArchitecture();

    public Main.ConfigData getConfig();

    public String getCurrentSimulation();

    /**
     * Tests show that a cancel sets the simulation's progress state to CANCELED.
     */
    public boolean cancelSim();

    public void pauseSim();

    public void continueSim();

    /**
     * Ends the wrapper process, as the tests show.
     */
    public boolean stop();

    public void changeDatabase(String dbHost, String dbName, String dbUser, String dbPasswd,
            String dbResHost, String dbResName, String dbResUser, String dbResPasswd);
}
