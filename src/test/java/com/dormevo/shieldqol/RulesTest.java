/*
 * Checks the rules the features rest on: how the buffer window grows with ping and jitter, when a
 * buffer expires or is cancelled, the spacing between dispatches, the reasons recorded for missed
 * probes and skipped attack releases, how the ping measurer matches requests with replies and
 * wraps its ids, config loading from bad files, and the HUD colours for each state. Most tests run
 * on Game's shared client after a fresh join. The ping-measurer tests build their own
 * RealPingMeasurer and tick it with CLIENT directly, leaving the optimizer's measurer untouched.
 */
package com.dormevo.shieldqol;

import static com.dormevo.shieldqol.Game.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormevo.shieldqol.combat.RealPingMeasurer;
import com.dormevo.shieldqol.config.ShieldQoLConfig;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2656;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest {
	private class_746 player;
	private final class_304 useKey = CLIENT.field_1690.field_1904;
	private final class_304 attackKey = CLIENT.field_1690.field_1886;

	@BeforeEach
	void join() {
		player = Game.join();
	}

	@Test
	void bufferWindowGrowsWithPingAndJitter() throws InterruptedException {
		// Sets the connection entry's latency to 250. The 20 ticks let the optimizer take the new
		// ping up, as join's settling ticks do.
		CLIENT.method_1562().entry.latency = 250;
		Game.ticks(20);
		// A 40-tick cooldown outlasts any window here, so the buffer is still open when the
		// snapshot reports its size.
		Game.cooldown(40);
		Game.tapUse();
		Game.ticks(1);
		assertEquals("Mod: buffer 6t", Game.snapshot().modOutcome());

		// Two measured round trips, about 0 and 300 ms, give a jitter of about 150 ms.
		RealPingMeasurer measurer = Game.optimizer().getRealPingMeasurer();
		// Ticks until the first round trip, which has almost no delay, is measured. The bound of
		// 61 covers one 60-tick request interval.
		for (int i = 0; i < 61 && measurer.getRawRealPingMs() < 0; i++) {
			Game.ticks(1);
		}
		// The 59 ticks here plus the one after the sleep make 60, one request interval after the
		// first reply, so the 300 ms pause falls inside the second round trip.
		Game.ticks(59);
		Thread.sleep(300);
		Game.ticks(1);
		assertTrue(measurer.getJitterMs() >= 100);
		Game.cooldown(40);
		Game.tapUse();
		Game.ticks(1);
		assertEquals("Mod: buffer 8t", Game.snapshot().modOutcome());
	}

	@Test
	void bufferExpiresAfterItsWindowWithoutTheItemUseCooldownGrace() {
		// With join's ping, the buffer survives 4 ticks and is gone on the 5th. The 20-tick
		// cooldown ensures it expires instead of being replayed.
		Game.cooldown(20);
		Game.tapUse();
		Game.ticks(4);
		assertTrue(Game.snapshot().buffered());
		Game.ticks(1);
		assertFalse(Game.snapshot().buffered());
		assertEquals("Result: expired", Game.snapshot().resultOutcome());
	}

	@Test
	void dispatchSpacingHoldsBackAPreFireRightAfterADispatch() throws InterruptedException {
		// The use key stays held through both rounds. The second packet comes right after the
		// first dispatch, so its pre-fire is held back. That leaves one replay, and after the
		// second method_2897 call the player is not using an item.
		useKey.press();
		for (int i = 0; i < 2; i++) {
			CLIENT.method_1562().receive(new class_2656(Game.SHIELD_ID, 1));
			Game.ticks(1);
			Thread.sleep(200);
			Game.ticks(1);
			CLIENT.field_1761.method_2897(player);
		}
		assertEquals(1, Game.snapshot().cooldownEdgeReplays());
		assertFalse(player.method_6115());
	}

	@Test
	void bufferIsCancelledForUnsafeControlsMissingShieldAndHeldAttack() {
		// The three cases run one after another on the same player. The 20-tick cooldown is still
		// running when the second tap is made two ticks later, so that tap buffers again.
		Game.cooldown(20);
		Game.tapUse();
		Game.ticks(1);
		CLIENT.method_1507(new class_437(class_2561.method_43471("test.screen")) {
		});
		Game.ticks(1);
		assertEquals("Result: unsafe_controls", Game.snapshot().resultOutcome());
		CLIENT.method_1507(null);

		Game.tapUse();
		Game.ticks(1);
		player.offHand = class_1799.field_8037;
		Game.ticks(1);
		assertEquals("Result: shield_missing", Game.snapshot().resultOutcome());
		player.offHand = new class_1799(Game.SHIELD);

		// A fresh 2-tick cooldown buffers the third tap. The attack key, held for the 4 ticks up
		// to the replay, cancels it.
		Game.cooldown(2);
		Game.tapUse();
		Game.ticks(1);
		attackKey.press();
		Game.ticks(4);
		assertEquals("Result: attack_key_held", Game.snapshot().resultOutcome());
	}

	@Test
	void missedProbeNamesTheShieldCooldownFirst() {
		// After 5 ticks the tap has been replayed, as in JobsTest. The new 20-tick cooldown then
		// makes the replayed use fail, and 10 ticks later the probe gives shield_cooldown as the
		// reason.
		Game.cooldown(2);
		Game.tapUse();
		Game.ticks(5);
		Game.cooldown(20);
		Game.ticks(1);
		assertFalse(player.method_6115(), "the replayed tap was let go");
		Game.ticks(10);
		assertEquals("Result: missed shield_cooldown", Game.snapshot().resultOutcome());
	}

	@Test
	void attackReleaseIsSkippedWithItsReason() {
		Game.setDebug(true);
		try {
			useKey.press();
			Game.ticks(6);
			// Each setup keeps the state left by the one before it and undoes that earlier cause.
			// The second restores the sword, the third zeroes field_1771, and the fifth replaces
			// the field_1332 hit result. So at each step only the cause being tested blocks the
			// release.
			Runnable[] setups = {
					() -> player.mainHand = class_1799.field_8037,
					() -> {
						player.mainHand = new class_1799(Game.SWORD);
						CLIENT.field_1771 = 3;
					},
					() -> CLIENT.field_1771 = 0,
					() -> CLIENT.field_1765 = new class_239(class_239.class_240.field_1332),
					() -> {
						CLIENT.field_1765 = new class_239(class_239.class_240.field_1331);
						player.attackCharge = 0.5F;
					}
			};
			// In the same order as the setups. "attack_cooldown_3t" carries the field_1771 value
			// of 3 set just before.
			String[] reasons = {"main_hand_not_weapon", "attack_cooldown_3t", "no_crosshair_target", "target_field_1332", "low_attack_charge"};
			for (int i = 0; i < setups.length; i++) {
				setups[i].run();
				attackKey.press();
				Game.ticks(1);
				attackKey.release();
				Game.ticks(1);
				// The log is not cleared between iterations, so only the new reason string tells
				// the iterations apart.
				assertTrue(Game.log().contains("ATTACK_RELEASE_SKIPPED | tick=") && Game.log().contains("reason=" + reasons[i]), reasons[i]);
			}
			// None of the five attacks released the block.
			assertTrue(player.method_6039());
		} finally {
			Game.setDebug(false);
		}
	}

	@Test
	void pingRepliesCountOncePerRequestAndStatisticsYieldToCompletions() throws InterruptedException {
		RealPingMeasurer measurer = new RealPingMeasurer();
		// With no sample yet, the argument is returned as it is.
		assertEquals(0, measurer.getRealPingMs(0));
		// 60 ticks send one request, whose id is 0. A reply carrying id 1 is ignored and leaves
		// the raw ping at -1.
		sendRequest(measurer, 60);
		measurer.onSuggestionsReceived(1);
		assertEquals(-1, measurer.getRawRealPingMs(), "a reply to another id");
		Thread.sleep(40);
		measurer.onSuggestionsReceived(0);
		int first = measurer.getRawRealPingMs();
		assertTrue(first >= 40);
		Thread.sleep(20);
		// A second reply to the same id and a later statistics reply both leave the first sample
		// untouched.
		measurer.onSuggestionsReceived(0);
		measurer.onStatisticsReceived();
		assertEquals(first, measurer.getRawRealPingMs(), "a repeated reply and a later statistics reply");
		assertEquals("completions", measurer.getLastSource());

		// The second request has id 1 and is answered at once, so the samples are about first and
		// 0. For example, 41 and 0 give an average of 20 and a mean absolute deviation of 41 - 20
		// = 21.
		sendRequest(measurer, 60);
		measurer.onSuggestionsReceived(1);
		int average = measurer.getRawRealPingMs();
		assertTrue(average <= first / 2 + 1);
		assertTrue(Math.abs(measurer.getJitterMs() - (first - average)) <= 1, "mean absolute deviation of two samples");
		// With an average of about 20 ms, an argument of 1 returns the average, but 2 comes back
		// unchanged.
		assertEquals(average, measurer.getRealPingMs(1));
		assertEquals(2, measurer.getRealPingMs(2));

		RealPingMeasurer statsFirst = new RealPingMeasurer();
		sendRequest(statsFirst, 60);
		// When the statistics reply answers the pending request first, that reply is the one that
		// counts.
		statsFirst.onStatisticsReceived();
		assertEquals("stats", statsFirst.getLastSource());
	}

	@Test
	void pingRequestIdsWrapWithinSixteenBits() {
		RealPingMeasurer measurer = new RealPingMeasurer();
		// 60 * 65537 ticks send 65537 requests, with ids 0 to 65536. Wrapped to 16 bits, the last
		// id is 65536 mod 65536 = 0, so a reply with id 0 matches it.
		sendRequest(measurer, 60 * 65537);
		measurer.onSuggestionsReceived(0);
		assertTrue(measurer.getRawRealPingMs() >= 0);
	}

	@Test
	void configLoadKeepsDefaultsForAMalformedFileAndForKeysAfterANonBoolean() throws Exception {
		try {
			Files.writeString(Game.CONFIG, "{not json");
			ShieldQoLConfig malformed = ShieldQoLConfig.load();
			assertTrue(malformed.enabled() && malformed.indicatorEnabled() && !malformed.debugLogging());

			// enabled is read as false, but the array under indicatorEnabled stops the reading.
			// Both it and debugLogging keep their defaults, even though the file says true for
			// debugLogging.
			Files.writeString(Game.CONFIG, "{\"enabled\":false,\"indicatorEnabled\":[],\"debugLogging\":true}");
			ShieldQoLConfig partial = ShieldQoLConfig.load();
			assertFalse(partial.enabled());
			assertTrue(partial.indicatorEnabled());
			assertFalse(partial.debugLogging());
		} finally {
			Files.writeString(Game.CONFIG, Game.CONFIG_AT_BOOT);
		}
	}

	@Test
	void hudShowsEachStateAndColoursThePanelLines() {
		Game.setDebug(true);
		try {
			List<class_332.Drawn> idle = CLIENT.renderHud().drawn;
			// While idle, only the panel's box is drawn as fills, two of them, and the ping reads
			// 0 from join.
			assertEquals(2, idle.stream().filter(d -> d.text() == null).count(), "only the panel's box");
			assertTrue(idle.stream().anyMatch(d -> "Ping 0ms | Ready: idle".equals(d.text())));

			// With 100 ms of ping the window is 4 ticks, so the tap is replayed at +4t inside it.
			CLIENT.method_1562().entry.latency = 100;
			Game.ticks(20);
			Game.cooldown(2);
			Game.tapUse();
			Game.ticks(1);
			List<class_332.Drawn> buffered = CLIENT.renderHud().drawn;
			assertTrue(buffered.stream().anyMatch(d -> d.text() == null && d.color() == 0xFFFFD166));
			assertTrue(buffered.stream().anyMatch(d -> "Ping 100ms | Ready: buffered".equals(d.text())));
			// After 4 more ticks the replay is due, and each panel line is matched against its own
			// colour.
			Game.ticks(4);
			List<class_332.Drawn> replayed = CLIENT.renderHud().drawn;
			assertEquals(0xFF9ADBE8, colour(replayed, "ShieldQoL debug"));
			assertEquals(0xFFFFD166, colour(replayed, "Mod: replay at +4t"));
			assertEquals(0xFFFF8A80, colour(replayed, "Vanilla: missed tap"));
			assertEquals(0xFFE8EEF5, colour(replayed, "Ping 100ms | Ready in 4t"));

			useKey.press();
			Game.ticks(6);
			List<class_332.Drawn> blocking = CLIENT.renderHud().drawn;
			// Blocking draws two fills with the same low six hex digits, one with top byte FF and
			// one with AA.
			assertTrue(blocking.stream().anyMatch(d -> d.text() == null && d.color() == 0xFF65E6A3));
			assertTrue(blocking.stream().anyMatch(d -> d.text() == null && d.color() == 0xAA65E6A3), "the top edge");
			assertTrue(blocking.stream().anyMatch(d -> "Ping 100ms | Ready: blocking".equals(d.text())));
		} finally {
			Game.setDebug(false);
		}
	}

	/**
	 * Colour of the first entry drawn with exactly this text. Throws NoSuchElementException when
	 * no entry has it.
	 */
	private static int colour(List<class_332.Drawn> drawn, String text) {
		return drawn.stream().filter(d -> text.equals(d.text())).findFirst().orElseThrow().color();
	}

	/**
	 * Ticks the measurer directly with the shared client. The tests count 60 ticks per request
	 * sent.
	 */
	private static void sendRequest(RealPingMeasurer measurer, int ticks) {
		for (int i = 0; i < ticks; i++) {
			measurer.tick(CLIENT);
		}
	}
}
