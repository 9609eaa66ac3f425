// Stand-in for Minecraft's Registry: ids of registered entries.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_2378<T> {
	private final Map<T, class_2960> ids = new HashMap<>();

	public class_2960 method_10221(T entry) {
		// An entry that was never registered gives null, while Minecraft's item registry falls
		// back to its default id.
		return ids.get(entry);
	}

	/** Driver: registers an entry under minecraft:path and returns it. */
	public <E extends T> E register(String path, E entry) {
		ids.put(entry, class_2960.method_60655("minecraft", path));
		return entry;
	}
}
