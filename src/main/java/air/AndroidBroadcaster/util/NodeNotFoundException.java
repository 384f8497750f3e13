package air.AndroidBroadcaster.util;

/**
 * Thrown if a node with the given name can´t be found.
 */
public class NodeNotFoundException extends Exception {

	/**
	 * A null name is concatenated as the text "null".
	 */
	public NodeNotFoundException(String node_name) {
		super("Node: "+node_name+" not found");
	}

}
