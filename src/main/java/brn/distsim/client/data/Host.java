package brn.distsim.client.data;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The hosts table, written by each wrapper with its id and host name.
 */
public class Host {

    /**
     * @return host id mapped to host name, one entry for each row of the hosts table
     */
    public static Map<Integer, String> getHosts(Connection db) throws SQLException {
        Map<Integer, String> hosts = new HashMap<Integer, String>();
        ResultSet rs = db.createStatement().executeQuery("SELECT id, name FROM hosts;");
        while (rs.next()) {
            hosts.put(rs.getInt("id"), rs.getString("name"));
        }
        rs.close();
        return hosts;
    }
}
