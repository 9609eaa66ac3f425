// Stand-in for Minecraft's ClientStatusC2SPacket.
package net.minecraft;

public record class_2799(class_2800 mode) implements class_2596 {
	/**
	 * One mode only, where Minecraft's has both the respawn and the statistics request.
	 */
	public enum class_2800 { field_12775 }
}
