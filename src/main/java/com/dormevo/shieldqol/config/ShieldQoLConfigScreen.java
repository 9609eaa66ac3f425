/*
 * Settings screen with one toggle button per config flag and a done button, plus a small status
 * icon to the left of each toggle. Clicks write straight into the config object in memory. Closing
 * the screen saves it to disk and returns to the parent. Toggle rows and icons are both laid out
 * from startY and ROW_HEIGHT, so the two must change together.
 */
package com.dormevo.shieldqol.config;

import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public final class ShieldQoLConfigScreen extends class_437 {
	private static final int BUTTON_WIDTH = 220;
	private static final int BUTTON_HEIGHT = 20;
	private static final int ROW_HEIGHT = 26;

	private final class_437 parent;
	private final ShieldQoLConfig config;

	/**
	 * parent may be null, as it is when the key binding opens the screen; it is passed to
	 * method_1507 when the screen closes.
	 */
	public ShieldQoLConfigScreen(class_437 parent, ShieldQoLConfig config) {
		super(class_2561.method_43471("shieldoptimizer.config.title"));
		this.parent = parent;
		this.config = config;
	}

	@Override
	protected void method_25426() {
		int centerX = this.field_22789 / 2;
		// Centers the fixed-width column: on a 400-wide screen buttonX is 200 - 110 = 90, and the
		// rows sit at y 45, 71 and 97.
		int buttonX = centerX - (BUTTON_WIDTH / 2);
		int startY = 45;

		addToggle(buttonX, startY, "shieldoptimizer.config.enabled", config.enabled(), config::setEnabled);
		addToggle(buttonX, startY + ROW_HEIGHT, "shieldoptimizer.config.indicator", config.indicatorEnabled(), config::setIndicatorEnabled);
		addToggle(buttonX, startY + ROW_HEIGHT * 2, "shieldoptimizer.config.debug", config.debugLogging(), config::setDebugLogging);

		// The done button sits 35 pixels above the bottom edge and closes the screen through
		// method_25419, which saves the config.
		this.method_37063(class_4185.method_46430(class_2561.method_43471("shieldoptimizer.config.done"), button -> method_25419())
				.method_46434(buttonX, this.field_22790 - 35, BUTTON_WIDTH, BUTTON_HEIGHT)
				.method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF);

		int centerX = this.field_22789 / 2;
		// With buttonX 90 the icon starts at 72 and, being at most 10 wide, leaves an 8-pixel gap.
		// The +4 on y puts the 11-pixel-tall icon near the middle of each 20-pixel row.
		int iconX = centerX - (BUTTON_WIDTH / 2) - 18; // Butonun soluna
		int startY = 45;

		// Config is read every frame, so an icon follows its toggle on the next frame.
		drawToggleIcon(context, iconX, startY + 4, 0, config.enabled()); // Power
		drawToggleIcon(context, iconX, startY + 4 + ROW_HEIGHT, 1, config.indicatorEnabled()); // Indicator
		drawToggleIcon(context, iconX, startY + 4 + ROW_HEIGHT * 2, 2, config.debugLogging()); // Console
	}

	private void drawToggleIcon(class_332 context, int x, int y, int type, boolean active) {
		// Every shape stays within x..x+10 and y..y+11. Only case 0 uses the green or red state
		// color; cases 1 and 2 show the off state by leaving out their green marks, and any other
		// type draws nothing.
		int color = active ? 0xFF55FF55 : 0xFFFF5555;
		switch (type) {
			case 0: // Power icon (Pixel Art)
				context.method_25294(x + 2, y + 1, x + 8, y + 3, color);
				context.method_25294(x + 1, y + 3, x + 3, y + 9, color);
				context.method_25294(x + 7, y + 3, x + 9, y + 9, color);
				context.method_25294(x + 2, y + 9, x + 8, y + 11, color);
				context.method_25294(x + 4, y, x + 6, y + 5, active ? 0xFFFFFFFF : 0xFFAAAAAA);
				break;
			case 1: // Pixel indicator bar
				context.method_25294(x, y + 3, x + 10, y + 7, 0xFF333333); // Frame
				context.method_25294(x + 1, y + 4, x + 9, y + 6, 0xFF111111); // Screen
				if (active) {
					context.method_25294(x + 1, y + 4, x + 6, y + 6, 0xFF55FF55); // Glow bar
				}
				break;
			case 2: // Pixel console
				context.method_25294(x, y + 1, x + 10, y + 11, 0xFF222222); // Frame
				context.method_25294(x + 1, y + 2, x + 9, y + 10, 0xFF111111); // Inner
				if (active) {
					context.method_25294(x + 2, y + 4, x + 4, y + 5, 0xFF55FF55); // Prompt
					context.method_25294(x + 3, y + 5, x + 5, y + 6, 0xFF55FF55);
					context.method_25294(x + 2, y + 6, x + 4, y + 7, 0xFF55FF55);
					context.method_25294(x + 6, y + 8, x + 7, y + 9, 0xFF55FF55); // Cursor
				}
				break;
		}
	}

	@Override
	public void method_25419() {
		// Saves on every close, even when nothing was toggled.
		config.save();
		if (this.field_22787 != null) {
			this.field_22787.method_1507(parent);
		}
	}

	private void addToggle(int x, int y, String translationKey, boolean initialValue, Consumer<Boolean> setter) {
		// A one-element array lets the click lambda flip a value it captured. Each click pushes
		// the new value through setter and relabels the button, but nothing reaches disk until the
		// screen closes.
		boolean[] state = new boolean[]{initialValue};
		class_4185 button = class_4185.method_46430(toggleText(translationKey, state[0]), btn -> {
					state[0] = !state[0];
					setter.accept(state[0]);
					btn.method_25355(toggleText(translationKey, state[0]));
				})
				.method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
				.method_46436(class_7919.method_47407(class_2561.method_43471(translationKey + ".tooltip")))
				.method_46431();
		this.method_37063(button);
	}

	private static class_2561 toggleText(String key, boolean value) {
		class_2561 stateText = class_2561.method_43471(value ? "shieldoptimizer.config.on" : "shieldoptimizer.config.off")
				.method_27692(value ? class_124.field_1060 : class_124.field_1061);
		return class_2561.method_43471(key).method_27693(": ").method_10852(stateText);
	}
}
