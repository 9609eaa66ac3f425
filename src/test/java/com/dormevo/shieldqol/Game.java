/*
 * Boots the game once, in the static initializer, and gives the tests a shared client, the
 * registered sword and shield items, a captured copy of System.err, and helpers that drive ticks,
 * keys, cooldowns and the settings screen. Class initialization deletes the config file before the
 * client is created, so CONFIG_AT_BOOT holds the file exactly as the mod first writes it. Every
 * test starts with join, which closes any screen, drops the old connection, resets the ping
 * measurer and key state, equips a new player and runs settling ticks before clearing the log. All
 * of this state is static, so one test's effects are undone only by the next join.
 */
package com.dormevo.shieldqol;

import com.dormevo.shieldqol.combat.ShieldRenderOptimizer;
import com.dormevo.shieldqol.platform.ShieldQoLClientHooks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * The stand-in game, booted once per test JVM: the agent has applied the mixins and creating the
 * client starts the mod's client entrypoint from fabric.mod.json. The mod logs to System.err,
 * which is kept here as well.
 */
final class Game {
	/**
	 * The file the mod writes in FabricLoader's config folder. The static block deletes it before
	 * boot, and tests that overwrite it put CONFIG_AT_BOOT back.
	 */
	static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("shieldoptimizer.json");
	static final class_2960 SHIELD_ID = class_2960.method_60655("minecraft", "shield");
	/**
	 * Static fields initialize in textual order, so both items are registered before the static
	 * block below creates the client.
	 */
	static final class_1819 SHIELD = class_7923.field_41178.register("shield", new class_1819());
	static final class_1792 SWORD = class_7923.field_41178.register("diamond_sword", new class_1792());
	static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	static final String CONFIG_AT_BOOT;
	static final class_310 CLIENT;
	/**
	 * Replaced on every join. Tests keep their own reference from join's return value.
	 */
	static class_746 player;

	static {
		PrintStream err = System.err;
		// Every byte goes to LOG and also to the previous System.err, with autoflush on, so the
		// mod's output can be asserted on and is still printed.
		System.setErr(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				LOG.write(b);
				err.write(b);
			}
		}, true));
		try {
			// Deleting first makes the boot write a default config. If the mod writes none,
			// readString throws, Game fails to initialize and so does every test that uses it.
			Files.deleteIfExists(CONFIG);
			CLIENT = new class_310();
			CONFIG_AT_BOOT = Files.readString(CONFIG);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Game() {
	}

	/** Rejoins with a fresh player: sword in the main hand, shield in the off hand, keys up. */
	static class_746 join() {
		// Closes any screen first, so one left open in field_1755 by an earlier test does not
		// carry over.
		CLIENT.method_1507(null);
		if (CLIENT.field_1724 != null) {
			CLIENT.disconnect();
		}
		// Without this reset, a ping measured in the previous test would carry into this test's
		// buffer windows, which grow with ping.
		optimizer().getRealPingMeasurer().reset();
		CLIENT.field_1690.field_1904.release();
		CLIENT.field_1690.field_1886.release();
		// Cleared because the attack tests set field_1765, and the value would otherwise outlive
		// the player.
		CLIENT.field_1765 = null;
		player = CLIENT.joinWorld();
		player.mainHand = new class_1799(SWORD);
		player.offHand = new class_1799(SHIELD);
		// Lets the optimizer take the new connection's ping and settle.
		ticks(20);
		// Cleared after the settling ticks, so log() holds only what the test itself causes.
		LOG.reset();
		return player;
	}

	static ShieldRenderOptimizer optimizer() {
		return ShieldQoLClientHooks.optimizer();
	}

	static ShieldRenderOptimizer.DebugSnapshot snapshot() {
		return optimizer().debugSnapshot();
	}

	static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			CLIENT.tick();
		}
	}

	static void cooldown(int ticks) {
		player.method_7357().set(SHIELD_ID, ticks);
	}

	/**
	 * Press and release both happen between ticks, so the tap lasts less than one tick.
	 */
	static void tapUse() {
		CLIENT.field_1690.field_1904.press();
		CLIENT.field_1690.field_1904.release();
	}

	static String log() {
		return LOG.toString();
	}

	/** Presses O, then sets debug logging in the settings screen and closes it. */
	static void setDebug(boolean on) {
		class_3675.class_306 o = new class_3675.class_306(class_3675.class_307.field_1668, 79);
		class_304.method_1420(o);
		CLIENT.tick();
		class_4185 debug = button("shieldoptimizer.config.debug");
		if (debug.message().toString().endsWith(".on") != on) {
			debug.press();
		}
		CLIENT.field_1755.method_25419();
	}

	/**
	 * Takes the first button on the open screen whose message starts with key. Throws
	 * NoSuchElementException when none matches, and NullPointerException when field_1755 holds no
	 * screen.
	 */
	static class_4185 button(String key) {
		return CLIENT.field_1755.buttons.stream()
				.filter(b -> b.message().toString().startsWith(key)).findFirst().orElseThrow();
	}
}
