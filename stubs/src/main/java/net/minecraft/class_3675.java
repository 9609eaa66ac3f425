// Stand-in for Minecraft's InputUtil: a key is its type and code.
package net.minecraft;

public final class class_3675 {
	public enum class_307 { field_1668, field_1672 }

	public record class_306(class_307 type, int code) {
	}
}
