/*
 * Dispatches incoming RMI calls on a Main object for its three remote methods: cancel, stop and
 * stopLater. dispatch first resolves which method the caller means and checks the hash sent with
 * the call, then runs the method and writes its boolean result back.
 */
package brn.distsim.wrapper;

public final class Main_Skel implements java.rmi.server.Skeleton {
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("boolean cancel()"),
	new java.rmi.server.Operation("boolean stop()"),
	new java.rmi.server.Operation("boolean stopLater()")
    };
    
    private static final long interfaceHash = 2445109289958265444L;
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws java.lang.Exception
    {
	// A negative opnum means the caller named the method by a per-method hash, which is mapped to
	// index 0, 1 or 2; a non-negative opnum must come with the interface hash, otherwise the call
	// is rejected.
	if (opnum < 0) {
	    if (hash == -8964256826185130223L) {
		opnum = 0;
	    } else if (hash == -3658490181275058564L) {
		opnum = 1;
	    } else if (hash == 4751740941240438468L) {
		opnum = 2;
	    } else {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
	} else {
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	}
	
	brn.distsim.wrapper.Main server = (brn.distsim.wrapper.Main) obj;
	switch (opnum) {
	case 0: // cancel()
	{
	    // None of the three methods takes arguments, so the input stream is released before the
	    // call.
	    call.releaseInputStream();
	    boolean $result = server.cancel();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeBoolean($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	case 1: // stop()
	{
	    call.releaseInputStream();
	    boolean $result = server.stop();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeBoolean($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	case 2: // stopLater()
	{
	    call.releaseInputStream();
	    boolean $result = server.stopLater();
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeBoolean($result);
	    } catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	default:
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
    
    public java.rmi.server.Operation[] getOperations() {
	// A copy is returned so callers cannot change the shared array.
	return (java.rmi.server.Operation[]) operations.clone();
    }
}
