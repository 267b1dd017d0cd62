/*
 * Starts, tracks, controls and stops local wrapper instances for a JMX client. startWrapper turns
 * the database settings into properties text and feeds it as input to an Ant project parsed from
 * build.xml. It runs that project's "run" target on a daemon thread, waits for the wrapper to bind
 * its RMI name, then mounts the wrapper's remote MBeans under a "wrapper-<id>" prefix of a
 * cascading service in the platform MBean server. The antThreads map, keyed by id, is the shared
 * state: stopWrapper removes from it, checkDeadAnt prunes ended threads, and the bulk calls
 * iterate over a snapshot of its keys. shutDown belongs last, since it stops every wrapper and
 * unregisters the cascading service.
 */
package brn.distsim;

import brn.distsim.jmx.DescriptionMBean;
import brn.distsim.wrapper.MainMXBean;

import com.sun.jdmk.remote.cascading.CascadingService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

public class WrapperManager extends DescriptionMBean implements WrapperManagerMXBean
{
    public static final Logger log = Logger.getLogger(WrapperManager.class.getName());
    public static final String JMX_NAME = "brn.distsim.jmx:type=Manager,name=Wrapper";
    /**
     * The constructor registers the cascading service under this name and shutDown unregisters it;
     * every wrapper's MBeans are mounted into this service.
     */
    public static final String JMX_WRAPPER = "com.sun.jdmk:type=CascadingService,name=WrapperCascade";

    /**
     * Maps wrapper id (boxed Integer) to the thread running its Ant target; an entry exists from
     * just before the thread starts until stopWrapper removes it, with at most one entry per id.
     */
    private Map antThreads = Collections.synchronizedMap(new HashMap());
    private CascadingService cascadeWrapper;
    /**
     * Local host plus RMI registry port, reported in every WrapperData and used as host.name in
     * the wrapper configuration.
     */
    private InetSocketAddress socketAddr;

    /**
     * Throws RuntimeException if the local host name cannot be resolved or the cascading service
     * cannot be registered, e.g. when JMX_WRAPPER is already registered in this JVM.
     */
    public WrapperManager()
    {
        super(WrapperManagerMXBean.class, true);
        try
        {
            socketAddr = new InetSocketAddress(InetAddress.getLocalHost(), Main.getRmiRegistryPort());
        }
        catch(UnknownHostException e)
        {
            log.error("Unable to determine name of localhost", e);
            throw new RuntimeException(e);
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try
        {
            cascadeWrapper = new CascadingService();
            server.registerMBean(cascadeWrapper, new ObjectName(JMX_WRAPPER));
        }
        catch(Exception x){
            x.printStackTrace();
            throw new RuntimeException(x);
        }
        log.info("running...");
    }

    /**
     * For id 3 this yields "wrapper-3", used both as the mount point ID and as the prefix of
     * mounted MBean names.
     */
    private String getMountPrefix(int id)
    {
        return "wrapper-"+id;
    }

    private MainMXBean getMXBean(int id) throws MalformedObjectNameException
    {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // The name as seen through the cascade: mount prefix, a slash, then the name the wrapper
        // registers under, so id 3 gives "wrapper-3/" followed by that name.
        ObjectName name = new ObjectName(getMountPrefix(id) + "/" + brn.distsim.wrapper.Main.JMX_NAME);
        // Creating the proxy does no lookup; an unmounted wrapper only fails when a method is
        // called on the proxy.
        return JMX.newMBeanProxy(server, name, MainMXBean.class);
    }

    public InetSocketAddress getSocketAddr()
    {
        return socketAddr;
    }

    /**
     * Stops every wrapper first so their mount points are gone before the cascading service itself
     * is unregistered; a second call throws, because unregisterMBean finds no MBean.
     */
    public synchronized void shutDown() {
        log.info("shutting down...");

        // stop all still running wrapper instances
        stopWrapperAll();

        // unregister cascading service
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try{
            server.unregisterMBean(new ObjectName(JMX_WRAPPER));
        }catch(Exception x){
            x.printStackTrace();
            throw new RuntimeException(x);
        }
        assert(cascadeWrapper.getMountPointIDs().length == 0);
    }

    /**
     * Starts ids idStart to idStart+number-1 in turn, so idStart 5 with number 3 starts 5, 6 and
     * 7; a failure on one id throws and leaves the earlier ones running.
     */
    public void startWrapper(int idStart, int number,
                             String dbHost, String dbName, String dbUser, String dbPasswd,
                             String dbResHost, String dbResName, String dbResUser, String dbResPasswd)
    {
        if(number <= 0)
            throw new IllegalArgumentException("number must be non-negative");
        for(int i=0;i < number;i++)
            startWrapper(idStart + i, dbHost, dbName, dbUser, dbPasswd, dbResHost, dbResName, dbResUser, dbResPasswd);
    }

    private void startWrapper(int id,
                             String dbHost, String dbName, String dbUser, String dbPasswd,
                             String dbResHost, String dbResName, String dbResUser, String dbResPasswd)
    {

        // Early duplicate check before any work; putIfAbsent below repeats it atomically for calls
        // that race past this point.
        if(antThreads.get(id) != null)
        {
            log.error("Wrapper with id " + id + " already running");
            throw new IllegalArgumentException("Wrapper with id " + id + " already running");
        }

        // Null and "" are both rejected, while a string of spaces passes.
        checkStringParams(dbHost, "dbHost");
        checkStringParams(dbName, "dbName");
        checkStringParams(dbUser, "dbUser");
        checkStringParams(dbPasswd, "dbPasswd");
        checkStringParams(dbResHost, "dbResHost");
        checkStringParams(dbResName, "dbResName");
        checkStringParams(dbResUser, "dbResUser");
        checkStringParams(dbResPasswd, "dbResPasswd");

        log.info("Starting wrapper " + id);

        // clear RMI registry
        try{
            // Drops a stale binding from an earlier wrapper with the same id, so the wait loop
            // below only ends once the new wrapper binds; any failure, including a missing
            // binding, is ignored.
            LocateRegistry.getRegistry(Main.getRmiRegistryPort()).unbind("wrapper" + id);
        }catch(Exception x){}

               // compose Wrapper Configuration Properties
        Properties wrapperProp = new Properties();
        wrapperProp.setProperty("definitions.host", dbHost);
        wrapperProp.setProperty("definitions.database", dbName);
        wrapperProp.setProperty("definitions.username", dbUser);
        wrapperProp.setProperty("definitions.password", dbPasswd);

        wrapperProp.setProperty("results.host", dbResHost);
        wrapperProp.setProperty("results.database", dbResName);
        wrapperProp.setProperty("results.username", dbResUser);
        wrapperProp.setProperty("results.password", dbResPasswd);

        // For example "amd64-Linux".
        String arch = System.getProperties().getProperty("os.arch") + "-" + System.getProperties().getProperty("os.name");

        wrapperProp.setProperty("host.id", String.valueOf(id));
        wrapperProp.setProperty("host.description", "gurkenhannes");
        wrapperProp.setProperty("host.architecture", arch);
        wrapperProp.setProperty("host.name", socketAddr.getHostName());

        // configure an ant project in order to start the wrapper target
        final StringWriter writer = new StringWriter();
        try{
            // Serializes the properties in the standard key=value text format that becomes the Ant
            // project's input.
            wrapperProp.store(writer, null);
        }catch(IOException x){
            log.error("Unable to store properties", x);
            throw new RuntimeException(x);
        }
        final String config = writer.toString();

        // create the project, automatically sets the useful system properties
        final Project p = new Project();

        // set the user properties
        final File buildFile = new File("build.xml");
        // build.xml is resolved against this JVM's working directory, so the manager must run from
        // the directory holding it.
        p.setUserProperty("ant.file" , buildFile.getAbsolutePath());

        // initialise the project (i.e. use the default tasks and types)
        p.init();

        // configure a helper instance to read the project
        final ProjectHelper helper = ProjectHelper.getProjectHelper();
        p.addReference("ant.projectHelper", helper);
        helper.parse(p, buildFile);

        // report messages to the screen
        final DefaultLogger consoleLogger = new DefaultLogger();
        consoleLogger.setErrorPrintStream(System.err);
        consoleLogger.setOutputPrintStream(System.out);
        consoleLogger.setMessageOutputLevel(Project.MSG_INFO);
        p.addBuildListener(consoleLogger);

        // direct the system.in of the ant project to our custom configuration
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(config.getBytes());
        // Whatever the project reads from its default input now comes from the properties text.
        p.setDefaultInputStream(byteArrayInputStream);

        // pass the wrapper jmx url to the ant project
        final String wrapperJmxServiceUrl = Main.getJmxUrlLocalPrefix() + "/wrapper" + id;
        // stopWrapper rebuilds this same URL to reach the wrapper directly.
        p.setProperty("brn.distsim.wrapper.jmxurl", wrapperJmxServiceUrl);

        // run the wrapper in another thread (allows us to continue)
        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                // execute the "run" wrapper target
                p.executeTarget("run");
            }
        }, "AntWrapperThread");
        // A daemon thread does not keep the JVM alive if the wrapper never finishes.
        thread.setDaemon(true);
        // If a concurrent call registered this id first, the new thread is never started.
        if(antThreads.putIfAbsent(id, thread) != null)
            throw new IllegalArgumentException("Wrapper with id " + id + " already running");
        thread.start();

        // yield so that the other thread is started
        Thread.yield();

        // wait until other thread has registered it's rmi port but at most 10 seconds
        try{
            // Polls every 100 ms for the "wrapper<id>" binding, at most 100 times (about 10
            // seconds); if it never appears, execution still goes on and the mount below decides
            // whether the start succeeded.
            Registry registry = LocateRegistry.getRegistry(Main.getRmiRegistryPort());
            int i=0;
            for( ; i < 100; i++)
            {
                try{
                    Thread.sleep(100);
                    registry.lookup("wrapper" + id);
                    break;
                }catch(NotBoundException x){}
            }
            //NOTE: if i equals 100 we were unable to get the rmi port
        }catch(Exception x){}

        // try to unmount old wrapper jmx context
        try{
            // Clears any mount left under this prefix so the new mount does not clash with a stale
            // one.
            unmount(getMountPrefix(id));
        }
        catch(Exception x){}

        // mount the new jmx subcontext (the target has registered the wrapper as mbean)
        try{
            // Mounts only MBeans whose domain starts with "brn." under "wrapper-<id>"; on failure
            // stopWrapper removes the map entry and tries to end the thread before rethrowing, so
            // the id can be started again.
            cascadeWrapper.mount(new JMXServiceURL(wrapperJmxServiceUrl), null, new ObjectName("brn.*:*"), getMountPrefix(id));
        }catch(Exception x){
            // wrapper was not started correctly
            stopWrapper(id);
            x.printStackTrace();
            throw new RuntimeException(x);
        }

        log.info("Wrapper " + id + " started");
    }

    private void checkStringParams(String params, String name)
    {
        if (params == null || params.length() == 0 ) {
            throw new IllegalArgumentException("Parameter <" + name + "> not set");
        }
    }

    /**
     * Removing the entry first means a repeated call for the same id throws at once, and the id
     * becomes free even if the later steps fail; unmount and JMX stop failures are only logged.
     */
    public void stopWrapper(int id)
    {
        // is the requested wrapper currently running?

        Thread thread = (Thread) antThreads.remove(id);
        if(thread == null)
        {
            log.error("Wrapper with id " + id + " not found");
            throw new IllegalArgumentException("Wrapper with id " + id + " not found");
        }

        // wrapper seems to be running unmount jmx
        try{
            unmount(getMountPrefix(id));
        }catch(Exception x){
            log.error("Unable to unmount wrapper " + id, x);
        }

        // wrapper seems to be running try to continue gracefull shutdown
        try{
            // Connects directly to the wrapper's own JMX URL rather than through the cascade,
            // whose mount was just removed.
            JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(Main.getJmxUrlLocalPrefix() + "/wrapper" + id));
            try{
                ObjectName name = new ObjectName(brn.distsim.wrapper.Main.JMX_NAME);
                connector.getMBeanServerConnection().invoke(name, "stop", null, null);
            }finally{
                connector.close();
            }
        }catch(Exception x){
            log.error("Unable to stop wrapper via JMX", x);
        }

        // try for 10 seconds to terminate the ant thread
        try{
            // Checks every 100 ms, at most 100 times; an interrupt ends the wait early.
            for(int i = 0; i < 100;i++)
            {
                Thread.sleep(100);
                if(!thread.isAlive())
                    break;
            }
        }catch(InterruptedException x){}

        // terminate the thread
        if(thread.isAlive()){
            // Interrupting does not force the thread to end; it only works if the running Ant
            // target responds to interrupts.
            thread.interrupt();
        }
    }

    /**
     * Calls stopWrapper for each id whose thread has ended, so wrappers that exited on their own
     * are unmounted and dropped from the map; stopWrapper errors are ignored.
     */
    private void checkDeadAnt()
    {
        // iterate over a copy, stopWrapper removes entries from the map
        Iterator iter = new ArrayList(antThreads.keySet()).iterator();
        while(iter != null && iter.hasNext())
        {
            Integer id = (Integer)iter.next();
            Thread thread = (Thread) antThreads.get(id);
            // thread is null when another call removed the id after the keys were copied.
            if(thread == null || !thread.isAlive())
            {
                // stop wrapper and unmount / unregister
                try{
                   stopWrapper(id);
                }catch(Exception x){}
            }
        }
    }

    /**
     * Prunes ended wrappers first so they are not queried, then asks each remaining one for its
     * current simulation through its mounted proxy; one unreachable wrapper makes the whole call
     * throw.
     */
    public WrapperData []getActiveWrappers()
    {
        checkDeadAnt();

        List list = new ArrayList();
        // a copy, wrappers may be started or stopped meanwhile
        List keys = new ArrayList(antThreads.keySet());
        Iterator iter = keys.iterator();

        // Bounded by the snapshot size, so ids started during the loop are not listed, while a
        // wrapper stopped meanwhile makes its query fail.
        for(int i=0;i < keys.size();i++)
        {
            int id = (Integer)iter.next();

            // try to retrieve the details of this wrapper via a JMX call
            String simulation = null;
            try{
                MainMXBean other = getMXBean(id);
                simulation = other.getCurrentSimulation();

            }catch(Exception x)
            {
                log.error("Unable to get simuliation", x);
               throw new RuntimeException("Unable to query wrapper " + id, x);
            }
            // Every entry carries the same address, this manager's socketAddr.
            list.add(new WrapperData(id, simulation, socketAddr.toString()));
        }

        return (WrapperData [])list.toArray(new WrapperData[0]);
    }

    public void stopWrapperAll()
    {
        // stopWrapper removes the id before anything else, so each pass shrinks the map by one
        // unless ids are added concurrently.
        while(!antThreads.isEmpty())
        {
            Integer id = (Integer) antThreads.keySet().iterator().next();
            stopWrapper(id);
        }
    }

    /**
     * Forwards continueSim to each id in a snapshot; the first failure throws and later wrappers
     * are not called.
     */
    public void continueWrapperAll()
    {
        Iterator iter = new ArrayList(antThreads.keySet()).iterator();
        while(iter != null && iter.hasNext())
        {
            int id = (Integer)iter.next();
            try{
                MainMXBean other = getMXBean(id);
                other.continueSim();
            }catch(Exception x)
            {
                x.printStackTrace();
                throw new RuntimeException("Unable to call wrapper " + id, x);
            }
        }
    }

    /**
     * Same pattern with pauseSim: a failure ends the loop, leaving later wrappers unpaused.
     */
    public void pauseWrapperAll()
    {
        Iterator iter = new ArrayList(antThreads.keySet()).iterator();
        while(iter != null && iter.hasNext())
        {
            int id = (Integer)iter.next();
            try{
                MainMXBean other = getMXBean(id);
                other.pauseSim();
            }catch(Exception x)
            {
                x.printStackTrace();
                throw new RuntimeException("Unable to call wrapper " + id, x);
            }
        }
    }

    /**
     * Sends the same eight settings to every wrapper in the snapshot, stopping at the first
     * failure.
     */
    public void changeDatabaseAll(String dbHost, String dbName, String dbUser, String dbPasswd, String dbResHost, String dbResName, String dbResUser, String dbResPasswd)
    {
        Iterator iter = new ArrayList(antThreads.keySet()).iterator();
        while(iter != null && iter.hasNext())
        {
            int id = (Integer)iter.next();
            try{
                MainMXBean other = getMXBean(id);
                other.changeDatabase(dbHost, dbName, dbUser, dbPasswd, dbResHost, dbResName, dbResUser, dbResPasswd);
            }catch(Exception x)
            {
                x.printStackTrace();
                throw new RuntimeException("Unable to call wrapper " + id, x);
            }
        }
    }

    /**
     * Removes every mount point whose ID has the given text as one of its words (URL, pattern,
     * prefix), since one wrapper may be mounted more than once.
     */
    private void unmount(String url) throws IOException
    {
        // scan mount point and remove wrapper contexts
        String mountpoints[] = cascadeWrapper.getMountPointIDs();
        // Matching whole space-separated words means "wrapper-1" does not match a mount ID
        // containing "wrapper-12".
        for(int i=0;i < mountpoints.length;i++)
        {
            //NOTE: A wrapper MBean could be mounted into multiple contexts
            if(Arrays.asList(mountpoints[i].split(" ")).contains(url))
                cascadeWrapper.unmount(mountpoints[i]);
        }
    }

    /**
     * Uses the definitions database for results too, by passing each of the four settings twice.
     */
    @Override
    public void startWrapper(int idStart, int number, String dbHost, String dbName, String dbUser, String dbPasswd)
    {
        startWrapper(idStart, number, dbHost, dbName, dbUser, dbPasswd, dbHost, dbName, dbUser, dbPasswd);
    }
}
