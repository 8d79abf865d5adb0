/**
 * Holds one kind's animation state: its island type, taken from IslandConquestCanvas.islandTypes
 * at construction, plus five counters and five flags.
 */
public final class AnimationState {
	int[] counts = new int[]{0,0,0,0,0};
	public int kind;
	public int islandType;
	public boolean flags[] = new boolean[]{false,false,false,false,false};
	
	public AnimationState(int kind){
		this.kind = kind;
		this.islandType = 
			IslandConquestCanvas.islandTypes[kind];
			
	}
}
