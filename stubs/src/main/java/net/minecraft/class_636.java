// Stand-in for Minecraft's ClientPlayerInteractionManager.
package net.minecraft;

public class class_636 {
	public boolean breakingBlock;

	/**
	 * Nothing is sent, while Minecraft also tells the server the item was released.
	 */
	public void method_2897(class_746 player) {
		player.stopUsing();
	}

	public boolean method_2923() {
		return breakingBlock;
	}
}
