// Stand-in for Minecraft's PlayerListEntry: the tab-list latency.
package net.minecraft;

public class class_640 {
	public int latency;

	public int method_2959() {
		return latency;
	}
}
