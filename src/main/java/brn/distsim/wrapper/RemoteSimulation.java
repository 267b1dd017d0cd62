package brn.distsim.wrapper;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteSimulation extends Remote {

    /**
     * Cancels the currently running simulation, if there is one.
     *
     * @return <code>true</code>
     * @throws java.rmi.RemoteException
     */
    public boolean cancel() throws RemoteException;

    /**
     * @return <code>true</code> if the wrapper is about to stop, no matter what
     * @throws java.rmi.RemoteException
     */
    public boolean stop() throws RemoteException;

    /**
     * @return <code>true</code> if an active simulation will be finished up, but no more simulations
     * are started
     * @throws java.rmi.RemoteException
     */
    public boolean stopLater() throws RemoteException;
}
