/*
 * Finds a route between two cells of a row-major byte grid with a greedy best-first search.
 * findPath stores its inputs, resets the shared lists and neighbour offsets, then calls search.
 * search repeatedly expands the newest closed node and moves the cheapest open node into the
 * closed list. Cells holding 100, and the goal itself, are passable in all eight directions. On
 * reaching the goal, buildPath fills path from start to goal; if the open list empties first, path
 * is null. All state is static, so each call overwrites the previous result.
 */
import java.util.Vector;

//Map
public final class PathFinder {
	public static int mapWidth = 16;
	public static byte[] map;
	public static Vector openList = new Vector();
	public static Vector closedList = new Vector();
	public static Vector pathCells = new Vector();
	public static int startIndex, goalIndex;	
	public static int[] path;
	/**
	 * Row-major index steps to the eight neighbours; findPath recomputes them because they depend
	 * on mapWidth.
	 */
	static int neighborOffsets[] = new int[] {
		-mapWidth,       // N
		-mapWidth + 1,   // NE
		1,               // E
		mapWidth + 1,    // SE
		mapWidth ,       // S
		mapWidth - 1,    // SW
		-1,              // W
		-mapWidth - 1    // NW
		};
	static boolean found;

	public static void findPath(int start, int goal, byte[] mappa, int mw, int mh) {
		startIndex = start;
		goalIndex = goal;
		mapWidth = mw;
		map = mappa;
	
		openList.removeAllElements();
		closedList.removeAllElements();
		pathCells.removeAllElements();
		
		neighborOffsets[0] = -mapWidth;
		neighborOffsets[1] = -mapWidth + 1;
		neighborOffsets[2] = 1;
		neighborOffsets[3] = mapWidth + 1;
		neighborOffsets[4] = mapWidth;
		neighborOffsets[5] = mapWidth - 1;
		neighborOffsets[6] = -1;
		neighborOffsets[7] = -mapWidth - 1;
		
		found = false;
		search();
	}

	private static void search() {
		/*Aggiungo la cella iniziale a closedList*/
		addClosed(new PathNode(startIndex, 0, null));
		
		while(!found) {
			
			// The last closed node is the one just moved from the open list, or the start node on
			// the first pass.
			expand((PathNode)closedList.elementAt(closedList.size() - 1));
			
			int index = findBestOpen();
			if (index != -100) {
				PathNode node = (PathNode)openList.elementAt(index);
				addClosed(node);
				openList.removeElementAt(index);
			} else {
				// An empty open list means the goal cannot be reached, so the loop ends with path
				// null.
				found = true;
				path = null;
			}
		}
	}
	
	private static int estimateCost(int index) {
		int startX = startIndex % mapWidth;
		int startY = startIndex / mapWidth;
		int goalX = goalIndex % mapWidth;
		int goalY = goalIndex / mapWidth;
		int x = index % mapWidth;
		int y = index / mapWidth;
		
		// Cost does not build up along the route: it is 1 plus the Manhattan distance from the
		// start plus the distance to the goal. With width 16, start 0 and goal 35 (x3,y2), cell 17
		// (x1,y1) costs 1+2+3=6.
		return 1 + (Math.abs(x - startX) + Math.abs(y - startY)) + (Math.abs(x - goalX) + Math.abs(y - goalY));
	}
	
	
	private static int findBestOpen() {
		
		if(openList.size() > 0) {
			
			int index = 0;
			
			for (int i = 0; i < openList.size(); i++) {
				// Strict less-than keeps the earliest node when costs are equal.
				if(((PathNode)openList.elementAt(i)).cost < ((PathNode)openList.elementAt(index)).cost)
					index = i;
			}
			return index;
		}	else {
	
		// -100 marks an empty open list.
		return -100;
			}
	}
	
	private static void addOpenNode(int index, PathNode node) {
		// A cell that is already open keeps its first parent and cost.
		if (notInOpen(index))
			openList.addElement(new PathNode(index, estimateCost(index), node));
				}
	/*Cerco gli spazi liberi attorno alla cella corrente*/
	private static void expand(PathNode node) {
	
		for (int i = 0; i < neighborOffsets.length; i++) {
			
			int index = node.index + neighborOffsets[i];
			int oldX = node.index % mapWidth;
			int newX = index % mapWidth;
						
			// Comparing columns rejects steps that wrap across a row edge. From x 15, moving E
			// lands at x 0 of the next row, a gap of 15.
			if (index >= 0 && index < map.length && Math.abs(oldX - newX) < 2 && notInClosed(index)) {
				if (map[index] == 100 || index == goalIndex) {
					addOpenNode(index, node);
					if(index == goalIndex) {
						found = true;
						// The goal was just appended: it cannot be open already, since the search
						// stops the first time an expanded node touches it.
						PathNode toSolution = (PathNode)openList.elementAt(openList.size() - 1);
						buildPath(toSolution);
						}
					}
				}
		}
	}
	
	private static void buildPath(PathNode toSolution) {
	 
		PathNode node = toSolution;

		// Follows parent links from the goal back to the start, then reverses them so path[0] is
		// the start and the last entry is the goal.
		pathCells.addElement(new Integer(node.index));
		do {
			node = node.parent;
			pathCells.addElement(new Integer(node.index));
		} while (node.index != startIndex);
		
		int len = pathCells.size();
		path = new int[len];

		for (int i = 0; i < len; i++) {
			path[i] = ((Integer)pathCells.elementAt(len - 1 - i)).intValue();
		}
	}

	
	private static void addClosed(PathNode node) {
		closedList.addElement(node);
	}
	private static boolean notInClosed(int index) {
		for (int i = 0; i < closedList.size(); i++) {
			if (index == ((PathNode)closedList.elementAt(i)).index)
				return false;
		}
		return true;
	}

	private static boolean notInOpen(int index) {
		for (int i = 0; i < openList.size(); i++) {
			if (index == ((PathNode)openList.elementAt(i)).index)
				return false;
		}
		return true;
	}
}
