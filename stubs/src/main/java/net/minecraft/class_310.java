// Stand-in for Minecraft's MinecraftClient: a game loop without a window. Creating it starts the
// mods' client entrypoints; the driver methods join a world, tick, render the HUD and disconnect.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.loader.api.FabricLoader;

public class class_310 {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	private static class_310 instance;
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	public final class_315 field_1690 = new class_315();
	public final class_327 field_1772 = new class_327();
	public class_746 field_1724;
	public class_636 field_1761;
	public Object field_1687;
	public class_437 field_1755;
	public class_239 field_1765;
	public int field_1771;
	public class_642 serverEntry;
	private int field_1752;
	private class_634 networkHandler;

	public class_310() {
		instance = this;
		FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
				.forEach(ClientModInitializer::onInitializeClient);
	}

	public static class_310 method_1551() {
		return instance;
	}

	public boolean method_1493() {
		return false;
	}

	public Object method_18506() {
		return null;
	}

	public class_642 method_1558() {
		return serverEntry;
	}

	public class_634 method_1562() {
		return networkHandler;
	}

	/**
	 * A null screen only clears it, while Minecraft swaps in the death screen for a dead player
	 * and the title screen when no world is loaded.
	 */
	public void method_1507(class_437 screen) {
		field_1755 = screen;
		if (screen != null) {
			screen.init(this, WIDTH, HEIGHT);
		}
	}

	public void execute(Runnable task) {
		// Always queued until the next tick, while Minecraft runs a task at once when called on
		// its own thread with nothing queued.
		tasks.add(task);
	}

	/** Handles the keys pressed since the last tick, as the game does. */
	private void method_1508() {
		// Only the use key is handled, while Minecraft's loop also handles attack, pick block and
		// the other bindings.
		class_304 useKey = field_1690.field_1904;
		if (field_1724.method_6115()) {
			if (!useKey.method_1434()) {
				field_1761.method_2897(field_1724);
			}
			while (useKey.method_1436()) {
				// Presses made while an item is in use are dropped.
			}
		} else {
			while (useKey.method_1436()) {
				method_1583();
			}
		}
		if (useKey.method_1434() && field_1752 == 0 && !field_1724.method_6115()) {
			method_1583();
		}
	}

	/** Starts using the first shield in hand that is not cooling down. */
	private void method_1583() {
		field_1752 = 4;
		for (class_1799 stack : new class_1799[] {field_1724.mainHand, field_1724.offHand}) {
			if (stack.method_7909() instanceof class_1819 && !field_1724.method_7357().method_7904(stack)) {
				field_1724.startUsing(stack);
				return;
			}
		}
	}

	/** Driver: joins a world with a new player and a connection to the stand-in server. */
	public class_746 joinWorld() {
		field_1724 = new class_746();
		field_1761 = new class_636();
		field_1687 = new Object();
		networkHandler = new class_634(this);
		return field_1724;
	}

	/** Driver: one client tick. */
	public void tick() {
		if (field_1752 > 0) {
			field_1752--;
		}
		for (Runnable task; (task = tasks.poll()) != null; ) {
			task.run();
		}
		if (networkHandler != null) {
			networkHandler.tick();
		}
		if (field_1724 != null) {
			method_1508();
			field_1724.tick();
		}
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	/** Driver: one HUD frame; the returned context holds what was drawn. */
	public class_332 renderHud() {
		class_332 context = new class_332();
		HudRenderCallback.EVENT.invoker().onHudRender(context, tickDelta -> 0.0F);
		return context;
	}

	/** Driver: leaves the server. */
	public void disconnect() {
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
		field_1724 = null;
		field_1761 = null;
		field_1687 = null;
		networkHandler = null;
	}
}
