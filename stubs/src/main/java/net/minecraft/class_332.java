// Stand-in for Minecraft's DrawContext. Nothing is rendered: each fill and text is kept, so a
// caller can read what was drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
	public final List<Drawn> drawn = new ArrayList<>();

	public int method_51421() {
		return class_310.WIDTH;
	}

	public int method_51443() {
		return class_310.HEIGHT;
	}

	public void method_25294(int x1, int y1, int x2, int y2, int color) {
		// Corners are kept as given, while Minecraft's fill swaps them when the first is the
		// smaller.
		drawn.add(new Drawn(null, x1, y1, x2, y2, color));
	}

	public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
		drawn.add(new Drawn(text, x, y, x + textRenderer.method_1727(text), y + textRenderer.field_2000, color));
		return x + textRenderer.method_1727(text);
	}

	public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
		method_25303(textRenderer, text.toString(), centerX - textRenderer.method_1727(text.toString()) / 2, y, color);
	}

	/** One fill (text is null) or one line of text, with its ARGB colour. */
	public record Drawn(String text, int x1, int y1, int x2, int y2, int color) {
	}
}
