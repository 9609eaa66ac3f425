// Stand-in for Minecraft's ItemCooldownManager: ticks left per cooldown group (the item's id).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1796 {
	private final Map<class_2960, Integer> ticksLeft = new HashMap<>();

	public boolean method_7904(class_1799 stack) {
		// The group is always the item's registry id here, while Minecraft first takes a group
		// named by the item's use cooldown component.
		return !stack.method_7960() && ticksLeft.getOrDefault(class_7923.field_41178.method_10221(stack.method_7909()), 0) > 0;
	}

	/** Driver, and the cooldown packet's effect: puts the group on cooldown for the given ticks. */
	public void set(class_2960 group, int ticks) {
		ticksLeft.put(group, ticks);
	}

	void tick() {
		ticksLeft.replaceAll((group, ticks) -> Math.max(0, ticks - 1));
	}
}
