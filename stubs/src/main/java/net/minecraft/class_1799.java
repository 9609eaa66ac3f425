// Stand-in for Minecraft's ItemStack: one item, or none for the empty stack.
package net.minecraft;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799(null);
	private final class_1792 item;

	public class_1799(class_1792 item) {
		this.item = item;
	}

	public boolean method_7960() {
		return item == null;
	}

	/**
	 * The empty stack gives null here, while Minecraft's ItemStack gives the air item; there is no
	 * count either.
	 */
	public class_1792 method_7909() {
		return item;
	}
}
