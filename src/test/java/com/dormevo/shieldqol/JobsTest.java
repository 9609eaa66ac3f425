/*
 * Drives each feature of the mod end to end through the game client. Every test starts with a
 * fresh player from Game.join, then applies key presses, cooldowns, packets and ticks, and reads
 * the results back from the optimizer's debug snapshot, the HUD draw list, the captured log and
 * the config file. Tests that turn debug logging on turn it off again in finally, because the
 * client and the config file are shared by every test in the JVM. Some tests sleep between ticks
 * so that timing measured on the wall clock, such as ping and pre-fire, sees real delay.
 */
package com.dormevo.shieldqol;

import static com.dormevo.shieldqol.Game.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormevo.shieldqol.config.ShieldQoLConfigScreen;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_239;
import net.minecraft.class_2656;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test for each job, through the mod as the stand-in game runs it. */
class JobsTest {
	private class_746 player;
	/**
	 * Read once per test instance. CLIENT is shared, so this is the same binding object in every
	 * test.
	 */
	private final class_304 useKey = CLIENT.field_1690.field_1904;

	@BeforeEach
	void join() {
		player = Game.join();
	}

	@Test
	void startCreatesTheConfigAndInstallsTheOptimizer() {
		// The exact defaults the mod wrote at boot, when no config file existed.
		assertEquals("{\"enabled\":true,\"indicatorEnabled\":true,\"debugLogging\":false}", Game.CONFIG_AT_BOOT);
		assertNotNull(Game.optimizer());
	}

	@Test
	void earlyTapDuringCooldownIsReplayedOnceLegal() {
		// Trace: the cooldown runs out after 2 ticks, yet the tap is still only buffered after 4
		// ticks and is replayed on the 5th, counted both as an early-tap replay and as a
		// cooldown-edge replay.
		Game.cooldown(2);
		Game.tapUse();
		Game.ticks(4);
		assertFalse(player.method_6115());
		assertTrue(Game.snapshot().buffered());
		Game.ticks(1);
		assertTrue(player.method_6115(), "the replay's doItemUse raised the shield");
		assertEquals(1, Game.snapshot().earlyTapReplays());
		assertEquals(1, Game.snapshot().cooldownEdgeReplays());
		Game.ticks(5);
		assertEquals("Result: KURTARILDI block +5t", Game.snapshot().resultOutcome(), "the replayed tap is held until the block");
	}

	@Test
	void useKeyReleasedDuringTheRaiseIsHeldUntilTheBlock() {
		// The key is held for one tick and released before the shield is up. The mod keeps the use
		// held until the block is confirmed, one tick after the fourth.
		useKey.press();
		Game.ticks(1);
		useKey.release();
		Game.ticks(4);
		assertTrue(player.method_6039());
		assertFalse(useKey.method_1434(), "the forced key is restored after each input pass");
		Game.ticks(1);
		assertEquals(1, Game.snapshot().releaseDebounces());
		assertEquals(1, Game.snapshot().confirmedBlocking());
	}

	@Test
	void attackWhileBlockingDropsTheShield() {
		useKey.press();
		Game.ticks(6);
		assertTrue(player.method_6039());
		// A field_1331 hit result stands in front of the player, so the attack press counts as a
		// real attack and the block is dropped for it.
		CLIENT.field_1765 = new class_239(class_239.class_240.field_1331);
		CLIENT.field_1690.field_1886.press();
		Game.ticks(1);
		assertFalse(player.method_6039());
		assertEquals(1, Game.snapshot().attackReleases());
	}

	@Test
	void shieldCooldownPacketPreFiresAUseAtItsEnd() throws InterruptedException {
		// A 1-tick shield cooldown arrives as a class_2656 packet. The 200 ms sleep lets its end
		// pass on the wall clock, so the next tick pre-fires the use.
		CLIENT.method_1562().receive(new class_2656(Game.SHIELD_ID, 1));
		useKey.press();
		Game.ticks(1);
		assertFalse(player.method_6115());
		Thread.sleep(200);
		Game.ticks(1);
		assertTrue(player.method_6115(), "raised before the 4-tick item-use cooldown ends");
		assertEquals(1, Game.snapshot().cooldownEdgeReplays());

		// The second half repeats the packet with a single tap instead of a held key, checking
		// that the pre-fired use is held until the block.
		player = Game.join();
		CLIENT.method_1562().receive(new class_2656(Game.SHIELD_ID, 1));
		Game.tapUse();
		Game.ticks(1);
		Thread.sleep(200);
		Game.ticks(6);
		assertEquals("Result: KURTARILDI block +6t", Game.snapshot().resultOutcome(), "a pre-fired tap is held until the block");
	}

	@Test
	void pingIsMeasuredWithTheRequestsAndLoggedWhenDebugIsOn() throws InterruptedException {
		Game.setDebug(true);
		try {
			// Waits at most 60 ticks for the first request to be logged. The 30 ms sleep then puts
			// at least that much into its measured round trip.
			for (int i = 0; i < 60 && !Game.log().contains("PING_SENT"); i++) {
				Game.ticks(1);
			}
			Thread.sleep(30);
			Game.ticks(20);
			assertTrue(Game.snapshot().pingMs() >= 30, "tab-list ping 0 is replaced by the measured one");
			assertTrue(Game.log().contains("PONG_COMPLETIONS"));
			assertTrue(Game.log().contains("PONG_STATS"));
		} finally {
			Game.setDebug(false);
		}
		// Cleared so that lines logged while debug was on do not count. 61 ticks is one more than
		// the 60-tick request spacing that RulesTest.sendRequest uses, so a request would have
		// been logged if the logging were still on.
		Game.LOG.reset();
		Game.ticks(61);
		assertFalse(Game.log().contains("PING_SENT"));
	}

	@Test
	void hudDrawsTheChargingBarAndTheDebugPanel() {
		Game.setDebug(true);
		try {
			// After 3 ticks of holding use, the bar is still charging, and the panel shows 2 ticks
			// left.
			useKey.press();
			Game.ticks(3);
			List<class_332.Drawn> drawn = CLIENT.renderHud().drawn;
			assertTrue(drawn.stream().anyMatch(d -> d.text() == null && d.color() == 0xFF4DB6FF), "charging bar");
			assertTrue(drawn.stream().anyMatch(d -> "ShieldQoL debug".equals(d.text())));
			assertTrue(drawn.stream().anyMatch(d -> d.text() != null && d.text().endsWith("Ready in 2t")));
		} finally {
			Game.setDebug(false);
		}
	}

	@Test
	void settingsKeyOpensTheScreenWhoseTogglesApplyAtOnceAndSaveOnClose() throws Exception {
		Game.setDebug(true);
		try {
			// setDebug has already closed the screen, so the file is read after the save that
			// closing does.
			assertTrue(Files.readString(Game.CONFIG).contains("\"debugLogging\":true"));
			assertTrue(CLIENT.renderHud().drawn.stream().anyMatch(d -> "ShieldQoL debug".equals(d.text())));
		} finally {
			Game.setDebug(false);
		}
		assertTrue(Files.readString(Game.CONFIG).contains("\"debugLogging\":false"));
	}

	@Test
	void modMenuOpensTheScreenWithTheConfigOnDisk() throws Exception {
		// Writes a config with the indicator off and debug on straight to disk. The screen that
		// the Mod Menu entrypoint creates must show these values rather than the ones loaded at
		// boot.
		Files.writeString(Game.CONFIG, "{\"enabled\":true,\"indicatorEnabled\":false,\"debugLogging\":true}");
		try {
			// Takes the first "modmenu" entrypoint listed in any fabric.mod.json on the class
			// path.
			ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
			class_437 screen = api.getModConfigScreenFactory().create(null);
			assertInstanceOf(ShieldQoLConfigScreen.class, screen);
			CLIENT.method_1507(screen);
			assertTrue(Game.button("shieldoptimizer.config.debug").message().toString().endsWith(".on"));
			assertTrue(Game.button("shieldoptimizer.config.indicator").message().toString().endsWith(".off"));
		} finally {
			Files.writeString(Game.CONFIG, Game.CONFIG_AT_BOOT);
		}
	}

	@Test
	void disconnectResetsTheStatsAndTheBuffer() {
		// A 10-tick cooldown keeps the tap buffered well past the single tick run here, so the
		// buffer is still pending when the disconnect comes.
		Game.cooldown(10);
		Game.tapUse();
		Game.ticks(1);
		assertTrue(Game.snapshot().buffered());
		CLIENT.disconnect();
		assertFalse(Game.snapshot().buffered());
		// The running totals are cleared together with the pending buffer.
		assertEquals(0, Game.snapshot().totalBuffers());
	}
}
