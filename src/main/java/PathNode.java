/**
 * Search node that links a cell index and its estimated cost to the node it was reached from.
 */
public final class PathNode{
	public int index, cost;
	public PathNode parent;
	
	public PathNode (int index, int cost, PathNode parent) {
		this.index = index;
		this.cost = cost;
		this.parent = parent;
	}
}
