// Stand-in for Minecraft's ClientPlayNetworkHandler, with a stand-in server behind it: each request
// sent is answered with its reply packet, handled when the client next ticks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_634 {
	public final class_640 entry = new class_640();
	private final class_310 client;
	private List<class_2596> inbox = new ArrayList<>();

	class_634(class_310 client) {
		this.client = client;
	}

	public class_640 method_2871(java.util.UUID uuid) {
		// Any UUID gets the same entry, while Minecraft gives null for a player not in the list.
		return entry;
	}

	public void method_52787(class_2596 packet) {
		if (packet instanceof class_2805 request) {
			receive(new class_2639(request.id()));
		} else if (packet instanceof class_2799) {
			receive(new class_2617());
		}
	}

	/** Driver: the server sends a packet, handled on the client's next tick. */
	public void receive(class_2596 packet) {
		inbox.add(packet);
	}

	void tick() {
		List<class_2596> arrived = inbox;
		inbox = new ArrayList<>();
		for (class_2596 packet : arrived) {
			if (packet instanceof class_2639 suggestions) {
				method_11081(suggestions);
			} else if (packet instanceof class_2656 cooldown) {
				method_11087(cooldown);
			} else if (packet instanceof class_2617 statistics) {
				method_11129(statistics);
			}
		}
	}

	/**
	 * Left empty, while Minecraft completes the pending suggestions request.
	 */
	public void method_11081(class_2639 packet) {
	}

	public void method_11087(class_2656 packet) {
		if (client.field_1724 != null) {
			client.field_1724.method_7357().set(packet.comp_3082(), packet.comp_2199());
		}
	}

	public void method_11129(class_2617 packet) {
	}
}
