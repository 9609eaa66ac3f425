// Stand-in for Minecraft's KeyBinding: a pressed flag and a count of presses for each bound key.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
	private static final Map<class_3675.class_306, class_304> KEY_TO_BINDING = new HashMap<>();
	private class_3675.class_306 field_1655;
	private boolean pressed;
	private int timesPressed;

	/**
	 * The translation key and category are dropped, while Minecraft's KeyBinding keeps both for
	 * the controls screen.
	 */
	public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
		this.field_1655 = new class_3675.class_306(type, code);
		KEY_TO_BINDING.put(field_1655, this);
	}

	public static void method_1416(class_3675.class_306 key, boolean pressed) {
		class_304 binding = KEY_TO_BINDING.get(key);
		if (binding != null) {
			binding.pressed = pressed;
		}
	}

	public static void method_1420(class_3675.class_306 key) {
		class_304 binding = KEY_TO_BINDING.get(key);
		if (binding != null) {
			binding.timesPressed++;
		}
	}

	public boolean method_1434() {
		return pressed;
	}

	public boolean method_1436() {
		if (timesPressed == 0) {
			return false;
		}
		timesPressed--;
		return true;
	}

	/** Driver: the keyboard's press of the bound key, as the game reports it. */
	public void press() {
		method_1416(field_1655, true);
		method_1420(field_1655);
	}

	/** Driver: the keyboard's release of the bound key. */
	public void release() {
		method_1416(field_1655, false);
	}

	public record class_11900(String id) {
		public static final class_11900 field_62556 = new class_11900("misc");
	}
}
