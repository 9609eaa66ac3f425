// Stand-in for Minecraft's MutableText: a translation key with what is appended to it. It is not
// translated: toString gives the key and the appended parts.
package net.minecraft;

public class class_5250 implements class_2561 {
	private final StringBuilder content;

	class_5250(String key) {
		this.content = new StringBuilder(key);
	}

	public class_5250 method_27692(class_124 formatting) {
		// The formatting is ignored, while Minecraft applies it to the text's style.
		return this;
	}

	public class_5250 method_27693(String text) {
		content.append(text);
		return this;
	}

	public class_5250 method_10852(class_2561 text) {
		content.append(text);
		return this;
	}

	@Override
	public String toString() {
		return content.toString();
	}
}
