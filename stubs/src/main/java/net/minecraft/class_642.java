// Stand-in for Minecraft's ServerInfo: the server-list ping.
package net.minecraft;

public class class_642 {
	public long field_3758;
}
