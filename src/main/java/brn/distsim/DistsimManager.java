/*
 * Attaches remote hosts over JMX by mounting each host's distsim MBeans into a local cascading
 * service, then sends wrapper operations (start, stop, pause, continue, change database) to the
 * local wrapper manager and to attached peers. run() registers the cascade and blocks until
 * shutDown() or restart(); it then stops wrappers, detaches every peer and unregisters the
 * cascade. The shared state is mapHostUrl, which maps each attached address to the mounted name of
 * that peer's manager. Every remote call goes through an MXBean proxy built on such a name in the
 * platform MBean server, so a peer is reachable only while its mount exists.
 */
package brn.distsim;

import brn.distsim.client.data.Host;
import brn.distsim.jmx.DescriptionMBean;

import com.sun.jdmk.remote.cascading.CascadingService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class DistsimManager extends DescriptionMBean implements DistsimManagerMXBean {

    public final static Logger log = Logger.getLogger(DistsimManager.class.getName());

    public final static String JMX_NAME = "brn.distsim.jmx:type=Manager,name=Distsim";

    public final static String JMX_DISTSIM = "com.sun.jdmk:type=CascadingService,name=DistsimCascade";

    /**
     * Created anew in each run(); until then it is null, so an addDistsim call fails inside
     * unmount and surfaces as a RuntimeException.
     */
    private CascadingService cascadeDistsim;

    /**
     * Key is the peer's host and port; value is the peer manager's name under its mount prefix,
     * for example "distsim-node1/brn.distsim.jmx:type=Manager,name=Distsim" for host node1.
     */
    private Map<InetSocketAddress, ObjectName> mapHostUrl;

    private WrapperManager wrapperManager;

    /**
     * Both flags are written only under this object's monitor and are only ever set to true, so
     * one instance goes through run() once.
     */
    private boolean restart = false;

    /** Set by shutDown(); run() waits only while neither this nor restart is set. */
    private boolean shutDown = false;

    private Date startTime;

    public DistsimManager(WrapperManager wrapperManager) {
        super(DistsimManagerMXBean.class, true);
        this.mapHostUrl = Collections.synchronizedMap(new HashMap<InetSocketAddress, ObjectName>());
        this.wrapperManager = wrapperManager;
        this.startTime = new Date();

        log.info("running...");
    }

    /**
     * For host "node1" this gives "distsim-node1", used both as the mount prefix and as the word
     * that unmount() matches when the host is detached.
     */
    private String getMountPrefix(String host) {
        return new StringBuilder("distsim-").append(host).toString();
    }

    /**
     * The name passed in is a mounted name, so calls on the proxy go through the cascade to the
     * remote manager.
     */
    private DistsimManagerMXBean getMXBean(ObjectName name) {
        MBeanServer server = java.lang.management.ManagementFactory.getPlatformMBeanServer();
        return JMX.newMXBeanProxy(server, name, DistsimManagerMXBean.class);
    }

    /**
     * Blocks the caller until shutDown() or restart() has been called, then tears down and returns
     * true only after restart(). The cascade must be registered here before any addDistsim call,
     * which mounts into it.
     */
    public synchronized boolean run() {
        MBeanServer server = java.lang.management.ManagementFactory.getPlatformMBeanServer();
        try {
            // A fresh cascade per run, so mounts from an earlier run are not carried over.
            cascadeDistsim = new CascadingService();
            server.registerMBean(cascadeDistsim, new ObjectName(DistsimManager.JMX_DISTSIM));
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new RuntimeException(e1);
        }

        try {
            // wait() releases the monitor so shutDown() or restart() can set a flag and notify;
            // the loop also covers wakeups with neither flag set.
            while (!shutDown && !restart) {
                wait();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait and the teardown below still runs; run() then returns
            // false unless restart was set.
            e.printStackTrace();
        }
        wrapperManager.shutDown();

        // Remote wrappers are stopped before detaching, since stopWrapperAll reaches peers only
        // through mapHostUrl, which removeDistsimAll empties.
        stopWrapperAll();
        removeDistsimAll();

        try {
            server.unregisterMBean(new ObjectName(DistsimManager.JMX_DISTSIM));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // removeDistsimAll unmounts each host by its prefix, so no mount IDs are expected to
        // remain here.
        assert cascadeDistsim.getMountPointIDs().length == 0;

        return restart;
    }

    public synchronized void shutDown() {
        log.info("shutting down...");
        shutDown = true;
        // Wakes the thread blocked in run().
        notify();
    }

    public synchronized void restart() {
        log.info("restarting down...");
        restart = true;
        notify();
    }

    public void restartAll() {
        // Peers are told to restart while their mounts still exist, because the proxies need them.
        Iterator<ObjectName> iter = mapHostUrl.values().iterator();
        while (iter != null && iter.hasNext()) {
            DistsimManagerMXBean other = getMXBean(iter.next());
            other.restartAll();
        }
        // detached, so that the teardown in run() does not call them while they restart
        removeDistsimAll();
        restart();
    }

    /**
     * Local wrappers first, then each peer's. A peer that cannot be queried is detached without
     * being shut down, and its wrappers are left out of the result.
     */
    public WrapperData[] getActiveWrappers() {
        List<WrapperData> list = new ArrayList<WrapperData>();
        list.addAll(Arrays.asList(wrapperManager.getActiveWrappers()));
        // iterate over a copy, removeDistsim drops hosts from the map
        Iterator<ObjectName> iter = new ArrayList<ObjectName>(mapHostUrl.values()).iterator();
        while (iter != null && iter.hasNext()) {
            ObjectName next = iter.next();
            DistsimManagerMXBean other = getMXBean(next);
            List<WrapperData> res = null;
            try {
                res = Arrays.asList(other.getActiveWrappers());
            } catch (Exception e) {
                log.error("Unable to query " + next + " (" + e.getMessage() + "), removing");
                log.debug(e);
                removeDistsim(next);
                continue;
            }
            list.addAll(res);
        }
        return list.toArray(new WrapperData[] {});
    }

    /**
     * Finds the address whose value equals the given name. It returns after the first match,
     * because detaching changes the map, and does nothing when no entry matches.
     */
    private void removeDistsim(ObjectName name) {
        Iterator<Map.Entry<InetSocketAddress, ObjectName>> iter = mapHostUrl.entrySet().iterator();
        while (iter != null && iter.hasNext()) {
            Map.Entry<InetSocketAddress, ObjectName> next = iter.next();
            if (name.equals(next.getValue())) {
                removeDistsim(next.getKey(), false);
                return;
            }
        }
    }

    /**
     * Each entry is attached in order; an entry that fails throws and the entries after it are not
     * tried.
     */
    public void addDistsim(String addressList) {
        List<InetSocketAddress> lstAddr = addrListToArray(addressList);
        for (int i = 0; i < lstAddr.size(); i++) {
            addDistsim(lstAddr.get(i));
        }
    }

    /**
     * The connection is closed before any host is attached. Each host string is parsed like an
     * address list, and a host that fails is logged at debug and skipped. Only a failure to load
     * the driver, connect or read the hosts throws.
     */
    public void addDistsimFromDb(String dbHost, String dbName, String dbUser, String dbPasswd) {
        Connection db;
        try {
            // do not remove, database driver will be initialized
            Class.forName("com.mysql.jdbc.Driver");

            String dbUrl = new StringBuilder("jdbc:mysql://").append(dbHost.trim()).append("/").append(
                    dbName.trim()).toString();
            db = DriverManager.getConnection(dbUrl, dbUser, dbPasswd);
            Map<Integer, String> mapHosts;
            try {
                mapHosts = Host.getHosts(db);
            } finally {
                db.close();
            }
            Iterator<String> iter = mapHosts.values().iterator();
            while (iter != null && iter.hasNext()) {
                String host = iter.next();
                try {
                    addDistsim(host);
                } catch (Exception e) {
                    log.debug(new StringBuilder("Unable to add ").append(host).append(" from db").toString(), e);
                }
            }
        } catch (Exception e) {
            log.error("Unable to fetch hosts from db", e);
            throw new RuntimeException(e);
        }
    }

    private void addDistsim(InetSocketAddress addr) {
        // Skipped without error: this manager's own address, an address already attached, and any
        // host named "test".
        if (wrapperManager.getSocketAddr().equals(addr) || mapHostUrl.containsKey(addr) || addr.getHostName().equals("test")) {
            // don't change my local jmx bean!!
            log.debug(new StringBuilder("Skip distsim at ").append(addr).toString());
            return;
        }
        log.info(new StringBuilder("Adding distsim at ").append(addr).toString());
        String host = addr.getHostName();
        int port = addr.getPort();
        try {
            String mountPrefix = getMountPrefix(host);
            String mountPoint = Main.getJmxUrlPrefix(host, port) + "/jmxrmi";

            // Clears a stale mount for the same URL first, so the mount below replaces it instead
            // of adding a second one.
            unmount(mountPoint);
            // Only MBeans whose domain matches the pattern are mounted; the manager's own domain
            // "brn.distsim.jmx" matches, so its proxy becomes available under the prefix.
            cascadeDistsim.mount(new JMXServiceURL(mountPoint), null, new ObjectName("*distsim.*:*"), mountPrefix);

            InetSocketAddress address = new InetSocketAddress(host, port);
            ObjectName name = new ObjectName(new StringBuilder(mountPrefix).append("/").append(JMX_NAME).toString());
            // The entry is stored only after the mount succeeded, so a failed attach leaves the
            // map unchanged.
            mapHostUrl.put(address, name);
        } catch (Exception e) {
            log.debug(new StringBuilder("Unable to add distsim at ").append(addr).toString(), e);
            throw new RuntimeException(new StringBuilder("Unable to add distsim at ").append(addr).toString(), e);
        }
    }

    /**
     * Unmounts every mount ID that has the given text as one of its words (URL, pattern, prefix).
     */
    private void unmount(String url) throws IOException {
        String[] ids = cascadeDistsim.getMountPointIDs();
        for (int i = 0; i < ids.length; i++) {
            // Matching is on whole words, so unmount("distsim-node1") does not remove a mount with
            // prefix "distsim-node10".
            if (Arrays.asList(ids[i].split(" ")).contains(url)) {
                try {
                    cascadeDistsim.unmount(ids[i]);
                } catch (IOException e) {
                    // the mount point is gone even when closing the connection to a stopped host fails
                    log.debug(new StringBuilder("Unmounted ").append(ids[i]).toString(), e);
                }
            }
        }
    }

    private void removeDistsim(InetSocketAddress address, boolean stop) {
        // The entry is removed before anything else, so it is gone even if shutting down the peer
        // or unmounting fails afterwards.
        ObjectName name = mapHostUrl.remove(address);
        if (stop && name != null) {
            DistsimManagerMXBean other = getMXBean(name);
            // Shut down through the proxy before unmounting, since the proxy stops working once
            // the mount is removed.
            other.shutDown();
        }
        try {
            // Unmounting is by host name only, so mounts for every port of that host are removed.
            unmount(getMountPrefix(address.getHostName()));
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(new StringBuilder("Unable to remove distsim at ").append(address).toString(), e);
        }
        // Checked after unmounting, so a leftover mount for an unattached host is still cleared
        // before the exception is thrown.
        if (name == null) {
            log.error(new StringBuilder("Distsim on ").append(address).append(" not attached.").toString());
            throw new IllegalArgumentException(new StringBuilder("Distsim on ").append(address).append(
                    " not attached.").toString());
        }
    }

    private void removeDistsim(String addressList, boolean stop) {
        List<InetSocketAddress> lstAddr = addrListToArray(addressList);
        for (int i = 0; i < lstAddr.size(); i++) {
            // The first address that fails throws, and the rest of the list is left attached.
            removeDistsim(lstAddr.get(i), stop);
        }
    }

    /**
     * Parses a whitespace separated list of host[:port] entries; without a port
     * the RMI registry port is used.
     */
    private List<InetSocketAddress> addrListToArray(String addressList) {
        // Tokens are split on whitespace. "node1:9999 node2" gives node1 port 9999 and node2 with
        // the registry port, and an empty string gives an empty list.
        StringTokenizer toki = new StringTokenizer(addressList);
        List<InetSocketAddress> ret = new ArrayList<InetSocketAddress>(toki.countTokens());
        while (toki.hasMoreTokens()) {
            String token = toki.nextToken();
            // The limit of 2 keeps everything after the first colon as the port, so "h:1:2" throws
            // NumberFormatException on "1:2".
            String[] s = token.split(":", 2);
            String hostName = s[0];
            int port = 0;
            if (s.length > 1) {
                port = Integer.parseInt(s[1]);
            } else {
                port = Main.getRmiRegistryPort();
            }
            ret.add(new InetSocketAddress(hostName, port));
        }
        return ret;
    }

    public void removeDistsim(String host) {
        removeDistsim(host, false);
    }

    public void removeDistsimAll() {
        // The first key is taken fresh each time because each removal changes the map; an
        // exception from a removal ends the loop.
        while (!mapHostUrl.isEmpty()) {
            InetSocketAddress host = mapHostUrl.keySet().iterator().next();
            removeDistsim(host, false);
        }
    }

    public void stopDistsim(String host) {
        // Asks each listed peer to shut down, then detaches it.
        removeDistsim(host, true);
    }

    public void stopDistsimAll() {
        while (!mapHostUrl.isEmpty()) {
            InetSocketAddress addr = mapHostUrl.keySet().iterator().next();
            removeDistsim(addr, true);
        }
    }

    public String[] getActiveDistsims() {
        Set<InetSocketAddress> hosts = mapHostUrl.keySet();
        String[] ret = new String[hosts.size()];
        Iterator<InetSocketAddress> iter = hosts.iterator();
        int i = 0;
        while (iter.hasNext()) {
            // Uses InetSocketAddress.toString, which shows the host name and/or address followed
            // by ":port".
            ret[i] = iter.next().toString();
            i++;
        }
        return ret;
    }

    public void startWrapper(String host, int idStart, int number, String dbHost, String dbName, String dbUser, String dbPasswd) {
        // Only the first entry is used; an empty string throws IndexOutOfBoundsException.
        InetSocketAddress addr = addrListToArray(host).get(0);
        startWrapper(addr, idStart, number, dbHost, dbName, dbUser, dbPasswd);
    }

    public void startWrapper(InetSocketAddress addr, int idStart, int number, String dbHost, String dbName, String dbUser, String dbPasswd) {
        if (wrapperManager.getSocketAddr().equals(addr)) {
            // Empty or null database settings fall back to system properties; dbHost has no
            // fallback. The same four values are passed as both database sets.
            if (dbName == null || dbName.length() == 0) {
                dbName = System.getProperty("brn.distsim.db.name");
            }
            if (dbUser == null || dbUser.length() == 0) {
                dbUser = System.getProperty("brn.distsim.db.user");
            }
            if (dbPasswd == null || dbPasswd.length() == 0) {
                dbPasswd = System.getProperty("brn.distsim.db.password");
            }

            wrapperManager.startWrapper(idStart, number, dbHost, dbName, dbUser, dbPasswd, dbHost, dbName, dbUser, dbPasswd);
            return;
        }
        ObjectName name = mapHostUrl.get(addr);
        if (name == null) {
            log.error(new StringBuilder("Distsim on host ").append(addr).append(" not attached.").toString());
            throw new IllegalArgumentException(new StringBuilder("Distsim on host ").append(addr).append(
                    " not attached.").toString());
        }
        DistsimManagerMXBean other = getMXBean(name);
        // Only the host name is forwarded, so the peer parses it again with the default registry
        // port.
        other.startWrapper(addr.getHostName(), idStart, number, dbHost, dbName, dbUser, dbPasswd);
    }

    public void startWrapperAll(String startString, String dbHost, String dbName, String dbUser, String dbPasswd) {
        // Tokens come in pairs of address and "id[:number]". "node1:9999 5:3 node2 10" starts 3
        // wrappers from id 5 on node1 and 1 wrapper with id 10 on node2. An odd token count throws
        // NoSuchElementException.
        StringTokenizer toki = new StringTokenizer(startString);
        while (toki.hasMoreTokens()) {
            InetSocketAddress socketAddr = addrListToArray(toki.nextToken()).get(0);
            String[] idNumber = toki.nextToken().split(":");
            int idStart = Integer.parseInt(idNumber[0]);
            int number = 1;
            if (idNumber.length > 1) {
                number = Integer.parseInt(idNumber[1]);
            }
            startWrapper(socketAddr, idStart, number, dbHost, dbName, dbUser, dbPasswd);
        }
    }

    /**
     * For this manager's own address all local wrappers stop; for an attached address the call is
     * forwarded with the original host string, and the host stays attached.
     */
    public void stopWrapper(String host) {
        InetSocketAddress addr = addrListToArray(host).get(0);
        if (wrapperManager.getSocketAddr().equals(addr)) {
            wrapperManager.stopWrapperAll();
            return;
        }

        ObjectName name = mapHostUrl.get(addr);
        if (name == null) {
            log.error(new StringBuilder("Distsim on ").append(addr).append(" not attached.").toString());
            throw new IllegalArgumentException(new StringBuilder("Distsim on ").append(addr).append(
                    " not attached.").toString());
        }
        DistsimManagerMXBean other = getMXBean(name);
        other.stopWrapper(host);
    }

    public void stopWrapperAll() {
        // Local wrappers first, then the call is forwarded to each attached peer.
        wrapperManager.stopWrapperAll();
        Iterator<ObjectName> iter = mapHostUrl.values().iterator();
        while (iter != null && iter.hasNext()) {
            DistsimManagerMXBean other = getMXBean(iter.next());
            other.stopWrapperAll();
        }
    }

    public void continueWrapperAll() {
        // Same order as stopWrapperAll: local first, then each attached peer.
        wrapperManager.continueWrapperAll();
        Iterator<ObjectName> iter = mapHostUrl.values().iterator();
        while (iter != null && iter.hasNext()) {
            DistsimManagerMXBean other = getMXBean(iter.next());
            other.continueWrapperAll();
        }
    }

    public void pauseWrapperAll() {
        wrapperManager.pauseWrapperAll();
        Iterator<ObjectName> iter = mapHostUrl.values().iterator();
        while (iter != null && iter.hasNext()) {
            DistsimManagerMXBean other = getMXBean(iter.next());
            other.pauseWrapperAll();
        }
    }

    public void changeDatabaseAll(String dbHost, String dbName, String dbUser, String dbPasswd, String dbResHost, String dbResName, String dbResUser, String dbResPasswd) {
        // Both database sets are applied locally first, then forwarded unchanged to each attached
        // peer.
        wrapperManager.changeDatabaseAll(dbHost, dbName, dbUser, dbPasswd, dbResHost, dbResName, dbResUser, dbResPasswd);
        Iterator<ObjectName> iter = mapHostUrl.values().iterator();
        while (iter != null && iter.hasNext()) {
            DistsimManagerMXBean other = getMXBean(iter.next());
            other.changeDatabaseAll(dbHost, dbName, dbUser, dbPasswd, dbResHost, dbResName, dbResUser, dbResPasswd);
        }
    }

    public String getStartTime() {
        // The time this manager was constructed, in Date.toString format.
        return startTime.toString();
    }

}
