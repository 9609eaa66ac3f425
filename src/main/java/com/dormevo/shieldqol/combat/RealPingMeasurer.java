/*
 * Estimates round-trip time by sending two requests through client.method_1562() every 60 ticks
 * and timing the first reply. It keeps a rolling mean and jitter over the last ten samples. tick()
 * drives sending, and the two received callbacks close a round by comparing against the stored
 * send timestamps. reset() runs whenever method_1562() or field_1724 is null.
 */
package com.dormevo.shieldqol.combat;

import com.dormevo.shieldqol.ShieldQoL;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2799;
import net.minecraft.class_2805;
import net.minecraft.class_310;

public final class RealPingMeasurer {
	private static final int SAMPLE_COUNT = 10;
	private static final int SEND_INTERVAL_TICKS = 60;
	private final List<Integer> rttSamples = new ArrayList<>();
	private int lastSentId = -1;
	private long lastSentTimeCompletions = 0L;
	private long lastSentTimeStats = 0L;
	private int ticksSinceLastSend = 0;
	private int realPingMs = -1;
	private int jitterMs = 0;
	private String lastSource = "none"; // "none", "completions" veya "stats"
	private boolean debugLogging = false;

	public void setDebugLogging(boolean debug) {
		this.debugLogging = debug;
	}

	public void tick(class_310 client) {
		if (client.method_1562() == null || client.field_1724 == null) {
			reset();
			return;
		}
		ticksSinceLastSend++;
		// The counter starts at 0 and is cleared on each send, so a request goes out on every 60th
		// tick, the first one 60 ticks after a reset.
		if (ticksSinceLastSend >= SEND_INTERVAL_TICKS) {
			sendPingRequest(client);
		}
	}

	private void sendPingRequest(class_310 client) {
		// Ids wrap at 16 bits: reset leaves -1 so the first id is 0, and after 65535 the id
		// returns to 0.
		lastSentId = (lastSentId + 1) & 0xFFFF;
		long now = System.currentTimeMillis();
		lastSentTimeCompletions = now;
		lastSentTimeStats = now;
		ticksSinceLastSend = 0;

		if (client.method_1562() != null) {
			client.method_1562().method_52787(
					new class_2805(lastSentId, "/")
			);
			client.method_1562().method_52787(
					new class_2799(class_2799.class_2800.field_12775)
			);

			if (debugLogging) {
				ShieldQoL.LOGGER.info("[RealPingMeasurer] PING_SENT | id={} | samples={} | currentPing={}ms | jitter={}ms",
						lastSentId, rttSamples.size(), realPingMs, jitterMs);
			}
		}
	}

	public void onSuggestionsReceived(int id) {
		if (id == lastSentId && lastSentTimeCompletions > 0) {
			long rtt = System.currentTimeMillis() - lastSentTimeCompletions;
			// Zeroing the timestamp makes any duplicate or late reply with this id be ignored
			// until the next send.
			lastSentTimeCompletions = 0;
			lastSource = "completions";
			addSample((int) rtt);

			if (debugLogging) {
				ShieldQoL.LOGGER.info("[RealPingMeasurer] PONG_COMPLETIONS | id={} | rtt={}ms | avgPing={}ms | jitter={}ms",
						id, rtt, realPingMs, jitterMs);
			}
		}
	}

	public void onStatisticsReceived() {
		// No id is checked here, so any statistics reply arriving while a timestamp is pending
		// closes the round.
		if (lastSentTimeStats > 0) {
			long rtt = System.currentTimeMillis() - lastSentTimeStats;
			lastSentTimeStats = 0;
			// Once any completions reply has been timed, lastSource stays "completions" until
			// reset(), so from then on statistics replies are only logged and never sampled.
			if (!lastSource.equals("completions")) {
				lastSource = "stats";
				addSample((int) rtt);
			}

			if (debugLogging) {
				ShieldQoL.LOGGER.info("[RealPingMeasurer] PONG_STATS | rtt={}ms | avgPing={}ms | jitter={}ms | usedForSample={}",
						rtt, realPingMs, jitterMs, lastSource.equals("stats"));
			}
		}
	}

	private void addSample(int rtt) {
		rttSamples.add(rtt);
		// Keeps a sliding window of the ten newest samples by dropping the oldest.
		if (rttSamples.size() > SAMPLE_COUNT) {
			rttSamples.remove(0);
		}
		double sum = 0;
		for (int sample : rttSamples) {
			sum += sample;
		}
		realPingMs = (int) (sum / rttSamples.size());

		// Jitter hesapla: ortalama mutlak sapma
		double absDevSum = 0;
		for (int sample : rttSamples) {
			absDevSum += Math.abs(sample - realPingMs);
		}
		// Mean and jitter are truncated to int. Samples 40, 50 and 61 give a mean of 151/3 = 50
		// ms, and jitter is measured against that truncated mean: (10 + 0 + 11)/3 = 7 ms.
		jitterMs = (int) (absDevSum / rttSamples.size());
	}

	/** Vanilla ping 1 ms veya altındaysa ve ölçüm varsa gerçek pingi, aksi halde vanilla değeri döndürür. */
	public int getRealPingMs(int vanillaPing) {
		if (vanillaPing <= 1 && realPingMs >= 0) {
			return realPingMs;
		}
		return vanillaPing;
	}

	/** Jitter (ping dalgalanması) ms cinsinden döndürür. */
	public int getJitterMs() {
		return jitterMs;
	}

	/** Ham gerçek ping (ölçülmüş). Hiç ölçülmediyse -1. */
	public int getRawRealPingMs() {
		return realPingMs;
	}

	/** Son ölçümün kaynağını döndürür: "completions", "stats" veya "none". */
	public String getLastSource() {
		return lastSource;
	}

	public void reset() {
		rttSamples.clear();
		// The -1 values make the next send use id 0 and make getRealPingMs fall back to the
		// vanilla value.
		lastSentId = -1;
		lastSentTimeCompletions = 0;
		lastSentTimeStats = 0;
		ticksSinceLastSend = 0;
		realPingMs = -1;
		jitterMs = 0;
		lastSource = "none";
	}
}
