// Stand-in for Minecraft's Screen: a title and the buttons its init adds.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
	public final List<class_4185> buttons = new ArrayList<>();
	protected final class_2561 field_22785;
	protected class_310 field_22787;
	protected class_327 field_22793;
	public int field_22789;
	public int field_22790;

	protected class_437(class_2561 title) {
		this.field_22785 = title;
	}

	/** What setScreen does before showing the screen: sizes it, then calls its init. */
	void init(class_310 client, int width, int height) {
		field_22787 = client;
		field_22793 = client.field_1772;
		field_22789 = width;
		field_22790 = height;
		buttons.clear();
		method_25426();
	}

	protected void method_25426() {
	}

	/**
	 * Draws nothing, not even the buttons, which Minecraft's Screen renders here.
	 */
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
	}

	public void method_25419() {
		field_22787.method_1507(null);
	}

	protected class_4185 method_37063(class_4185 button) {
		buttons.add(button);
		return button;
	}
}
