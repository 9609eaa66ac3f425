// Stand-in for Minecraft's TextRenderer: 6 pixels a character, 9 a line.
package net.minecraft;

public class class_327 {
	public final int field_2000 = 9;

	public int method_1727(String text) {
		return text.length() * 6;
	}
}
