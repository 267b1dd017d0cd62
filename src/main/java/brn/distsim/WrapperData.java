package brn.distsim;

/**
 * Returned through the MXBean interface; the public no-arg constructor and setters let a proxy
 * rebuild it from the open-type data.
 */
public class WrapperData {

    private int id;

    private String simulation;

    private String host;

    public WrapperData() {
        super();
    }

    /**
     * Host is stored as given and not checked against any attached address.
     */
    public WrapperData(int id, String simulation, String host) {
        super();
        this.id = id;
        this.simulation = simulation;
        this.host = host;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the simulation
     */
    public String getSimulation() {
        return simulation;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @param simulation
     *            the simulation to set
     */
    public void setSimulation(String simulation) {
        this.simulation = simulation;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }

}
