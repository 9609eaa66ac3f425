/*
 * Buffers shield-use presses on the client and, when the game does not raise the shield itself,
 * dispatches an item use through MinecraftClientAccessor within a short window. It then watches
 * the following ticks to record whether blocking actually followed. onBeforeInput and onAfterInput
 * are meant to run once per client tick, in that order, around the game's own input step. The
 * first advances clientTick, refreshes ping, resolves probes, expires or starts buffers and may
 * force the use key down. The second decides whether to dispatch and always releases any forced
 * key. A cooldown-packet path schedules a pre-fire on a daemon thread that hops back to the client
 * thread; both dispatch paths share one rate limiter and the same buffer, probe and counter fields
 * that debugSnapshot exposes.
 */
package com.dormevo.shieldqol.combat;

import com.dormevo.shieldqol.ShieldQoL;
import com.dormevo.shieldqol.config.ShieldQoLConfig;
import com.dormevo.shieldqol.mixin.KeyBindingAccessor;
import com.dormevo.shieldqol.mixin.MinecraftClientAccessor;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_239;
import net.minecraft.class_2656;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_746;
import net.minecraft.class_7923;

public final class ShieldRenderOptimizer {
    /**
     * Minimum buffer window; bufferWindowTicks adds ping and jitter ticks on top and caps the sum
     * at MAX_BUFFER_TICKS.
     */
    private static final int BASE_BUFFER_TICKS = 3;
    private static final int MAX_BUFFER_TICKS = 8;
    /**
     * Caps the ping term of the buffer window, which grows by one tick per started 100 ms of ping.
     */
    private static final int MAX_PING_COMPENSATION_TICKS = 3;
    /**
     * Minimum ticks between two dispatches. With the 20-tick window limited to
     * MAX_DISPATCHES_PER_SECOND, this spacing alone already allows at most five per window (ticks
     * 0, 4, 8, 12, 16).
     */
    private static final int MIN_DISPATCH_SPACING_TICKS = 4;
    private static final int MAX_DISPATCHES_PER_SECOND = 5;
    /**
     * Ticks a probe keeps waiting beyond the expected block delay before it is counted as missed.
     */
    private static final int RESULT_GRACE_TICKS = 4;
    /**
     * Extra ticks a buffer stays live when its latest wait reason was the client item-use
     * cooldown, so a replay can land just after that cooldown ends.
     */
    private static final int COOLDOWN_EDGE_GRACE_TICKS = 2;
    /**
     * Upper bound on how many ticks forceUseKeyForDebounce plans to hold the use key in one
     * window.
     */
    private static final int RELEASE_DEBOUNCE_MAX_TICKS = 5;

    private final ShieldQoLConfig config;

    private int totalDispatches = 0;
    private long lastDispatchTimeMs = 0;
    private boolean lastTickWasActive = false;
    /**
     * Advanced only in onBeforeInput; every tick-valued field below is compared against it.
     * resetStats never resets it.
     */
    private int clientTick = 0;
    private int pingMs = 0;

    /**
     * Buffer state. bufferConsumed true means no pending intent. startBuffer clears it, and every
     * exit (dispatch, vanilla handled, cancel, expiry) sets it back.
     */
    private int bufferStartTick = -1;
    private int bufferUntilTick = -1;
    private int bufferWindowAtStart = 0;
    private boolean bufferConsumed = true;
    private boolean useDownPrevious = false;
    private boolean attackDownPrevious = false;
    /**
     * Set by onPhysicalUsePress and cleared by consumeFreshPhysicalUsePress. The -1000 start keeps
     * the first ticks from looking like a recent press to shouldDebounceRelease.
     */
    private boolean physicalUsePressPending = false;
    private int physicalUsePressTick = -1000;
    /**
     * True only between forcing the use key in onBeforeInput and restoring it in onAfterInput.
     */
    private boolean releaseDebounceForcedThisTick = false;
    private int releaseDebounceUntilTick = -1;
    private int releaseDebounceStartTick = -1;
    /**
     * Starting at -1000 lets the very first dispatch pass both the spacing check and the window
     * check.
     */
    private int lastDispatchTick = -1000;
    private int dispatchWindowStartTick = -1000;
    private int dispatchesInWindow = 0;
    private int lastBufferWaitStartTick = -1;
    /**
     * Besides deduplicating BUFFER_WAIT logs, this decides whether the buffer gets cooldown grace
     * ticks.
     */
    private String lastBufferWaitReason = "";
    /**
     * Probe state for the latest dispatch or vanilla-handled use. A new probe overwrites the
     * previous one even if that one was still unresolved.
     */
    private boolean dispatchProbeActive = false;
    private int dispatchProbeTick = -1;
    private int dispatchProbeDeadlineTick = -1;
    private int dispatchProbeBlockDelay = 5;
    private boolean dispatchProbeEarlyTap = false;
    private boolean dispatchProbeUseHeld = false;
    private ProbeSource dispatchProbeSource = ProbeSource.NONE;
    private float dispatchProbeStartHealth = 0.0F;
    private boolean dispatchProbeDamageLogged = false;
    /**
     * Session totals, cleared by resetStats and mostly exposed through debugSnapshot.
     */
    private int totalCapturedPresses = 0;
    private int totalBufferStarts = 0;
    private int totalVanillaHandledBuffers = 0;
    private int totalEarlyTapReplays = 0;
    private int totalHeldFallbackDispatches = 0;
    private int totalCooldownEdgeReplays = 0;
    private int totalBufferExpirations = 0;
    private int totalAttackReleases = 0;
    private int totalAttackReleaseSkips = 0;
    private int totalReleaseDebounces = 0;
    private int totalReleaseDebounceTicks = 0;
    private int totalConfirmedBlocking = 0;
    private int totalFailedProbes = 0;
    private int totalDamageDuringProbe = 0;
    /**
     * HUD texts are rewritten at each buffer, dispatch and probe outcome. The tick fields use -1
     * for unknown.
     */
    private String hudVanillaOutcome = "Vanilla: no sample";
    private String hudModOutcome = "Mod: no replay yet";
    private String hudResultOutcome = "Result: waiting";
    private int hudLastAgeTicks = -1;
    private int hudLastBlockTicks = -1;
    private int hudLastSavedEstimateTicks = 0;

    // Predictive ping system
    private final RealPingMeasurer realPingMeasurer = new RealPingMeasurer();
    /**
     * One daemon thread that only waits out pre-fire delays; as a daemon it does not keep the JVM
     * from exiting.
     */
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ShieldQoL-PreFire");
                t.setDaemon(true);
                return t;
            });
    /**
     * Absolute wall-clock millisecond of the pending pre-fire, where 0 means none. The
     * client-thread task puts it back to 0.
     */
    private long targetPreFireTimeMs = 0;

    public ShieldRenderOptimizer(ShieldQoLConfig config) {
        this.config = config;
    }

    public RealPingMeasurer getRealPingMeasurer() {
        return realPingMeasurer;
    }

    // ---- Predictive pre-fire system ----

    /**
     * Handles a cooldown update for the shield item.
     * Schedules a shield use for when the cooldown ends, offset by ping and a jitter margin.
     */
    public void onCooldownUpdateReceived(class_2656 packet) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        class_746 player = client.field_1724;
        if (player == null) return;

        // Only a packet naming the item of the stack resolveShieldStack picks is acted on;
        // cooldowns for any other item are ignored.
        class_1799 shieldStack = resolveShieldStack(player);
        if (shieldStack.method_7960()) return;

        class_2960 itemId = class_7923.field_41178.method_10221(shieldStack.method_7909());
        if (!packet.comp_3082().equals(itemId)) return;

        int cooldownTicks = packet.comp_2199();
        // A zero or negative cooldown leaves nothing to wait for, so nothing is scheduled.
        if (cooldownTicks <= 0) return;

        long recvTime = System.currentTimeMillis();
        // Ticks become milliseconds at 50 ms per tick. Example: 10 ticks give 500 ms; with ping 80
        // and jitter 5 the margin is 7, so the target is recv + 500 - 80 + 7, that is 427 ms after
        // arrival.
        long cooldownDurationMs = cooldownTicks * 50L;
        int realPing = pingMs;
        int jitter = realPingMeasurer.getJitterMs();

        // Safety margin: measured jitter plus 2ms, minimum 2ms
        int margin = Math.max(2, jitter + 2);

        // Fire this many ms after packet arrives
        targetPreFireTimeMs = recvTime + cooldownDurationMs - realPing + margin;

        if (config.debugLogging()) {
            ShieldQoL.LOGGER.info("[Shield Optimizer] COOLDOWN_UPDATE | ticks={} | ping={}ms | jitter={}ms | margin={}ms | delay={}ms",
                    cooldownTicks, realPing, jitter, margin, targetPreFireTimeMs - recvTime);
        }

        schedulePreFire();
    }

    private void schedulePreFire() {
        if (targetPreFireTimeMs <= 0) return;
        long delay = targetPreFireTimeMs - System.currentTimeMillis();
        // When ping exceeds the remaining cooldown the delay is not positive, and the pre-fire
        // runs at once on the calling thread. Even then, executePreFire defers all game access to
        // the client thread. Each call schedules its own task; nothing here cancels an earlier
        // one.
        if (delay <= 0) {
            executePreFire();
        } else {
            scheduler.schedule(this::executePreFire, delay, TimeUnit.MILLISECONDS);
        }
    }

    private void executePreFire() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        // All game state must be accessed on the main thread
        client.execute(() -> {
            if (!config.enabled()) return;
            class_746 player = client.field_1724;
            if (player == null || client.field_1761 == null) return;

            // A pre-fire only acts if the use key is still down or an unconsumed buffer exists; a
            // tap that was already resolved or expired is not replayed.
            boolean useHeld = client.field_1690.field_1904.method_1434();
            boolean buffered = hasBufferedIntent();
            if (!useHeld && !buffered) return;

            // Re-verify shield is still valid (could have changed while scheduler waited)
            class_1799 shieldStack = resolveShieldStack(player);
            if (shieldStack.method_7960()) return;

            // This is the same limiter the tick path uses, so a pre-fire dispatch blocks tick
            // dispatches for the next four ticks, and the reverse.
            if (dispatchAllowed()) {
                ((MinecraftClientAccessor) client).shieldqol$invokeDoItemUse();
                // recordDispatch counts a cooldown-edge replay only for a buffered early tap past
                // bufferUntilTick. Comparing against this snapshot makes every pre-fire dispatch
                // count exactly once in totalCooldownEdgeReplays.
                int edgeReplaysBefore = totalCooldownEdgeReplays;
                recordDispatch(player, shieldStack, useHeld, buffered);
                // Marks the intent as used so onAfterInput does not dispatch a second time for the
                // same press.
                bufferConsumed = true;
                lastTickWasActive = true;
                if (totalCooldownEdgeReplays == edgeReplaysBefore) totalCooldownEdgeReplays++;

                if (config.debugLogging()) {
                    ShieldQoL.LOGGER.info("[Shield Optimizer] PRE_FIRE_DISPATCH | tick={} | ping={}ms | useHeld={} | buffered={}",
                            clientTick, pingMs, useHeld, buffered);
                }
            }
            // Cleared even when the limiter refused, so a refused pre-fire is dropped rather than
            // retried; the tick path can still dispatch later.
            targetPreFireTimeMs = 0;
        });
    }

    // ---- Vanilla input pipeline hooks ----

    public void onPhysicalUsePress(class_310 client) {
        // A press recorded at tick 10 is still fresh when consumed at tick 12 (difference 2), but
        // is discarded unused at tick 13.
        physicalUsePressPending = true;
        physicalUsePressTick = clientTick;
        totalCapturedPresses++;
        if (config.debugLogging() && controlsAreSafe(client, client.field_1724)) {
            ShieldQoL.LOGGER.info("[Shield Optimizer] INPUT_CAPTURE | tick={} | totalCaptured={} | useHeld={}",
                    clientTick, totalCapturedPresses, client.field_1690.field_1904.method_1434());
        }
    }

    public void onBeforeInput(class_310 client) {
        // Incremented before any check, even on unsafe ticks, so buffer deadlines, spacing and
        // probe deadlines keep counting while controls are blocked.
        clientTick++;
        realPingMeasurer.setDebugLogging(config.debugLogging());
        realPingMeasurer.tick(client);
        class_746 player = client.field_1724;
        boolean physicalUseDown = client.field_1690.field_1904.method_1434();
        boolean attackDown = client.field_1690.field_1886.method_1434();

        // On a disabled or unsafe tick the buffer and any pending press are dropped. Key states
        // are still recorded, so a key held through a screen is not read as a new press once
        // controls return.
        if (!config.enabled() || !controlsAreSafe(client, player)) {
            cancelBufferedIntent("unsafe_controls");
            physicalUsePressPending = false;
            useDownPrevious = physicalUseDown;
            attackDownPrevious = attackDown;
            lastTickWasActive = false;
            return;
        }

        // Ping is refreshed before a buffer can start this tick, so the window is sized from
        // current values. Expiry runs before the new-press check, so an old buffer is counted as
        // expired before a new press replaces it.
        updatePing(client, player);
        updateDispatchProbe(player);
        expireBufferIfNeeded();

        // Runs only while the shield is in use with both keys up, holding the use key down across
        // the game's input step for this tick.
        if (shouldDebounceRelease(client, player, physicalUseDown, attackDown)) {
            forceUseKeyForDebounce(client, player);
            lastTickWasActive = true;
        }

        // Consumed on every safe tick, even when the rising-edge test alone would match, so a
        // stale pending press never survives.
        boolean capturedUsePress = consumeFreshPhysicalUsePress();
        // Either a captured event press or a rising edge of the use key since last tick starts, or
        // restarts, the buffer, provided a shield stack can be resolved.
        if (capturedUsePress || (physicalUseDown && !useDownPrevious)) {
            if (isShieldUseContext(player)) {
                startBuffer(player, capturedUsePress ? "event" : "tick");
            }
        }

        // Reacts only to the rising edge of the attack key while a shield is in use; holding
        // attack does not retrigger it.
        if (attackDown && !attackDownPrevious && isUsingShield(player) && client.field_1761 != null) {
            if (shouldReleaseForAttack(client, player)) {
                // Calls field_1761.method_2897 for the player; this counts as an attack release.
                client.field_1761.method_2897(player);
                lastTickWasActive = true;
                totalAttackReleases++;
                if (config.debugLogging()) {
                    ShieldQoL.LOGGER.info("[Shield Optimizer] ATTACK_RELEASE | tick={} | totalAttackReleases={} | useHeld={} | activeUseTime={}t | target={}",
                            clientTick, totalAttackReleases, physicalUseDown, player.method_6048(),
                            client.field_1765 == null ? "null" : client.field_1765.method_17783());
                }
            } else if (config.debugLogging()) {
                // This counter only advances when debug logging is on, and debugSnapshot does not
                // expose it.
                totalAttackReleaseSkips++;
                ShieldQoL.LOGGER.info("[Shield Optimizer] ATTACK_RELEASE_SKIPPED | tick={} | totalSkipped={} | reason={} | useHeld={} | activeUseTime={}t",
                        clientTick, totalAttackReleaseSkips, attackReleaseSkipReason(client, player),
                        physicalUseDown, player.method_6048());
            }
        }

        // Stored last, so next tick's edge tests compare against this tick's keys.
        useDownPrevious = physicalUseDown;
        attackDownPrevious = attackDown;
    }

    public void onAfterInput(class_310 client) {
        // The finally clause sets a forced use key back to released even if the dispatch logic
        // throws, so a forced press never outlives its tick.
        try {
            onAfterInputInternal(client);
        } finally {
            restoreForcedUseKey(client);
        }
    }

    private void onAfterInputInternal(class_310 client) {
        // Cleared every tick; only the branches below that dispatch or wait on the item-use
        // cooldown mark the tick active.
        lastTickWasActive = false;
        class_746 player = client.field_1724;
        if (!config.enabled() || !controlsAreSafe(client, player)) return;

        boolean useHeld = client.field_1690.field_1904.method_1434();
        boolean buffered = hasBufferedIntent();
        if (!useHeld && !buffered) return;

        // While player.method_6115 is true the mod never dispatches. With a shield in use, a
        // pending buffer counts as handled by the game and starts a probe; any other active item
        // cancels the buffer.
        if (player.method_6115()) {
            lastTickWasActive = isUsingShield(player);
            if (buffered && lastTickWasActive) {
                recordVanillaHandled(player, useHeld);
                bufferConsumed = true;
            } else if (buffered) {
                cancelBufferedIntent("using_non_shield_item");
            }
            return;
        }

        class_1799 shieldStack = resolveShieldStack(player);
        if (shieldStack.method_7960()) {
            cancelBufferedIntent("shield_missing");
            return;
        }

        // The shield's own cooldown makes the buffer wait rather than cancel, so it can still fire
        // if the cooldown ends before the deadline. This reason grants no grace ticks.
        if (player.method_7357().method_7904(shieldStack)) {
            logBufferWait("shield_item_cooldown");
            return;
        }

        if (client.field_1761 != null && client.field_1761.method_2923()) {
            logBufferWait("breaking_block");
            return;
        }

        int itemUseCooldown = ((MinecraftClientAccessor) client).shieldqol$getItemUseCooldown();
        // Waiting here marks the tick active. The reason, for example item_use_cooldown_3t, gives
        // the buffer COOLDOWN_EDGE_GRACE_TICKS extra ticks through bufferGraceTicks.
        if (itemUseCooldown > 0) {
            lastTickWasActive = true;
            logBufferWait("item_use_cooldown_" + itemUseCooldown + "t");
            return;
        }

        // A tap whose use key is already up is cancelled while attack is held, rather than raising
        // the shield during an attack.
        if (buffered && !useHeld && client.field_1690.field_1886.method_1434()) {
            cancelBufferedIntent("attack_key_held");
            return;
        }

        // A rate-limited buffer keeps waiting and is tried again on later ticks until its
        // deadline.
        if (!dispatchAllowed()) {
            logBufferWait("rate_limited");
            return;
        }

        ((MinecraftClientAccessor) client).shieldqol$invokeDoItemUse();
        // Reaching here with the use key held and no buffer is recorded as a held fallback
        // dispatch.
        recordDispatch(player, shieldStack, useHeld, buffered);
        bufferConsumed = true;
        lastTickWasActive = true;
    }

    // ---- Status ----

    public boolean hasBufferedIntent() {
        // True from the start tick through the deadline tick inclusive. Example: a start at 100
        // with a 5-tick window is live through 105, or through 107 once it waited on the item-use
        // cooldown; expireBufferIfNeeded clears it at 108.
        return config.enabled() && !bufferConsumed && clientTick <= bufferDeadlineTick();
    }

    public boolean isActive() {
        return config.enabled() && (lastTickWasActive || hasBufferedIntent());
    }

    public int totalDispatches() { return totalDispatches; }

    public long msSinceLastDispatch() {
        // -1 means no dispatch since construction or the last resetStats.
        if (lastDispatchTimeMs == 0) return -1L;
        return System.currentTimeMillis() - lastDispatchTimeMs;
    }

    public int currentPingMs() { return pingMs; }

    public DebugSnapshot debugSnapshot() {
        // Age and remaining are -1 without a live buffer; remaining reaches 0 on the deadline tick
        // itself.
        return new DebugSnapshot(
                pingMs,
                hasBufferedIntent(),
                hasBufferedIntent() ? Math.max(0, clientTick - bufferStartTick) : -1,
                hasBufferedIntent() ? Math.max(0, bufferDeadlineTick() - clientTick) : -1,
                totalBufferStarts,
                totalVanillaHandledBuffers,
                totalEarlyTapReplays,
                totalHeldFallbackDispatches,
                totalCooldownEdgeReplays,
                totalConfirmedBlocking,
                totalFailedProbes,
                totalDamageDuringProbe,
                totalAttackReleases,
                totalReleaseDebounces,
                clientTick <= releaseDebounceUntilTick,
                hudVanillaOutcome,
                hudModOutcome,
                hudResultOutcome,
                hudLastAgeTicks,
                hudLastBlockTicks,
                hudLastSavedEstimateTicks
        );
    }

    /** Resets session counters and buffer state. Does not touch the ping measurement. */
    public void resetStats() {
        // Leaves clientTick, pingMs, the previous key states, targetPreFireTimeMs and the probe
        // timing fields untouched. Dispatch ticks return to -1000, so the next dispatch passes the
        // limiter at once.
        totalDispatches = 0;
        lastDispatchTimeMs = 0;
        lastTickWasActive = false;
        bufferStartTick = -1;
        bufferUntilTick = -1;
        bufferWindowAtStart = 0;
        bufferConsumed = true;
        lastDispatchTick = -1000;
        dispatchWindowStartTick = -1000;
        dispatchesInWindow = 0;
        lastBufferWaitStartTick = -1;
        lastBufferWaitReason = "";
        dispatchProbeActive = false;
        dispatchProbeSource = ProbeSource.NONE;
        physicalUsePressPending = false;
        releaseDebounceForcedThisTick = false;
        releaseDebounceUntilTick = -1;
        releaseDebounceStartTick = -1;
        totalBufferStarts = 0;
        totalCapturedPresses = 0;
        totalVanillaHandledBuffers = 0;
        totalEarlyTapReplays = 0;
        totalHeldFallbackDispatches = 0;
        totalCooldownEdgeReplays = 0;
        totalBufferExpirations = 0;
        totalAttackReleases = 0;
        totalAttackReleaseSkips = 0;
        totalReleaseDebounces = 0;
        totalReleaseDebounceTicks = 0;
        totalConfirmedBlocking = 0;
        totalFailedProbes = 0;
        totalDamageDuringProbe = 0;
        hudVanillaOutcome = "Vanilla: no sample";
        hudModOutcome = "Mod: no replay yet";
        hudResultOutcome = "Result: waiting";
        hudLastAgeTicks = -1;
        hudLastBlockTicks = -1;
        hudLastSavedEstimateTicks = 0;
    }

    // ---- Static helpers ----

    public static boolean isShieldStack(class_1799 stack) {
        if (stack.method_7960()) return false;
        // Any item whose class is class_1819 or a subclass counts; an empty stack never does.
        return stack.method_7909() instanceof class_1819;
    }

    /** Always 5 ticks. */
    public static int blockDelayTicks(class_1799 stack) {
        // The stack is ignored. Probe deadlines (5 + 4 = 9 ticks after dispatch) and debounce
        // windows are all sized from this constant.
        return 5;
    }

    // ---- Private helpers ----

    private boolean controlsAreSafe(class_310 client, class_746 player) {
        // Every condition must hold. In onBeforeInput a failure cancels the buffer, and in
        // onAfterInput it skips dispatch.
        return player != null
                && client.field_1687 != null
                && client.field_1761 != null
                && client.field_1755 == null
                && client.method_18506() == null
                && !client.method_1493()
                && !player.method_7325()
                && !player.method_3144();
    }

    private void updatePing(class_310 client, class_746 player) {
        // Runs only on ticks divisible by 20; between updates pingMs keeps its last value, which
        // starts at 0.
        if (clientTick % 20 != 0) return;
        class_634 networkHandler = client.method_1562();
        if (networkHandler == null) return;

        int tabPing = 0;
        class_640 entry = networkHandler.method_2871(player.method_5667());
        if (entry != null) tabPing = Math.max(0, entry.method_2959());

        int serverListPing = 0;
        if (client.method_1558() != null) {
            serverListPing = (int) Math.max(0L, client.method_1558().field_3758);
        }

        // A tab value above 1 is preferred, then a positive server-list value, then the tab value
        // as is. Example: tab 0 and list 45 give 45; tab 1 and list 0 give 1.
        int rawPing = (tabPing > 1) ? tabPing : (serverListPing > 0 ? serverListPing : tabPing);
        pingMs = realPingMeasurer.getRealPingMs(rawPing);
    }

    private void startBuffer(class_746 player, String source) {
        // Restarts even while an older buffer is live. The window is frozen at start, so later
        // ping or jitter changes do not move this buffer's deadline.
        bufferStartTick = clientTick;
        bufferWindowAtStart = bufferWindowTicks();
        bufferUntilTick = clientTick + bufferWindowAtStart;
        bufferConsumed = false;
        lastBufferWaitStartTick = -1;
        lastBufferWaitReason = "";
        totalBufferStarts++;
        hudVanillaOutcome = "Vanilla: pending input";
        hudModOutcome = "Mod: buffer " + bufferWindowAtStart + "t";
        hudResultOutcome = "Result: waiting";
        hudLastAgeTicks = 0;
        hudLastBlockTicks = -1;
        hudLastSavedEstimateTicks = 0;

        if (config.debugLogging()) {
            ShieldQoL.LOGGER.info("[Shield Optimizer] BUFFER_START | tick={} | source={} | window={}t | ping={}ms | shield={} | main={} | off={} | totalBuffers={}",
                    clientTick, source, bufferWindowAtStart, pingMs,
                    itemId(resolveShieldStack(player)), itemId(player.method_6047()), itemId(player.method_6079()),
                    totalBufferStarts);
        }
    }

    private int bufferWindowTicks() {
        int pingCompensation = Math.min(MAX_PING_COMPENSATION_TICKS, (pingMs + 99) / 100);
        // Jitter compensation: 1 extra tick per 50ms of measured jitter, max 2
        int jitterMs = realPingMeasurer.getJitterMs();
        int jitterCompensation = Math.min(2, (jitterMs + 49) / 50);
        // Both terms round up. Example: ping 150 and jitter 30 give 3 + 2 + 1 = 6 ticks; ping 400
        // and jitter 120 give 3 + 3 + 2 = 8, at the cap; zero ping and jitter give 3.
        return Math.min(MAX_BUFFER_TICKS, BASE_BUFFER_TICKS + pingCompensation + jitterCompensation);
    }

    private int bufferDeadlineTick() {
        return bufferUntilTick + bufferGraceTicks();
    }

    private int bufferGraceTicks() {
        // Depends on the latest logged wait reason, so grace can switch on in the middle of a
        // buffer; startBuffer clears the reason.
        return lastBufferWaitReason.startsWith("item_use_cooldown") ? COOLDOWN_EDGE_GRACE_TICKS : 0;
    }

    private void expireBufferIfNeeded() {
        // Fires at most once per buffer because it ends by setting bufferConsumed.
        if (!bufferConsumed && clientTick > bufferDeadlineTick()) {
            totalBufferExpirations++;
            hudVanillaOutcome = "Vanilla: missed/expired";
            hudModOutcome = "Mod: no legal replay";
            hudResultOutcome = "Result: expired";
            hudLastAgeTicks = clientTick - bufferStartTick;
            hudLastBlockTicks = -1;
            hudLastSavedEstimateTicks = 0;
            if (config.debugLogging()) {
                ShieldQoL.LOGGER.info("[Shield Optimizer] BUFFER_EXPIRED | tick={} | age={}t | window={}t | waits={} | totalExpired={}",
                        clientTick, clientTick - bufferStartTick, bufferWindowAtStart + bufferGraceTicks(),
                        lastBufferWaitReason.isEmpty() ? "none" : lastBufferWaitReason,
                        totalBufferExpirations);
            }
            bufferConsumed = true;
        }
    }

    private void cancelBufferedIntent(String reason) {
        // A no-op with nothing pending, so repeated cancels on unsafe ticks neither log nor
        // overwrite the HUD outcome.
        if (bufferConsumed) return;
        if (config.debugLogging()) {
            ShieldQoL.LOGGER.info("[Shield Optimizer] BUFFER_CANCELLED | tick={} | age={}t | reason={}",
                    clientTick, clientTick - bufferStartTick, reason);
        }
        hudVanillaOutcome = "Vanilla: cancelled";
        hudModOutcome = "Mod: no replay";
        hudResultOutcome = "Result: " + reason;
        hudLastAgeTicks = clientTick - bufferStartTick;
        hudLastBlockTicks = -1;
        hudLastSavedEstimateTicks = 0;
        bufferConsumed = true;
    }

    private void logBufferWait(String reason) {
        // Waits are recorded only for live buffers, so a wait seen while only the key is held
        // leaves the reason and grace untouched.
        if (!hasBufferedIntent()) return;
        // A change is either a new buffer or a new reason string; item_use_cooldown_3t followed by
        // item_use_cooldown_2t logs twice.
        boolean changed = lastBufferWaitStartTick != bufferStartTick || !reason.equals(lastBufferWaitReason);
        lastBufferWaitStartTick = bufferStartTick;
        lastBufferWaitReason = reason;
        if (config.debugLogging() && changed) {
            ShieldQoL.LOGGER.info("[Shield Optimizer] BUFFER_WAIT | tick={} | age={}t | reason={} | expiresIn={}t",
                    clientTick, clientTick - bufferStartTick, reason, Math.max(0, bufferDeadlineTick() - clientTick));
        }
    }

    private boolean dispatchAllowed() {
        // Example: after a dispatch at tick 100, tick 103 is refused (3 < 4) and tick 104 may
        // pass.
        if (clientTick - lastDispatchTick < MIN_DISPATCH_SPACING_TICKS) return false;
        // The window restarts lazily once 20 or more ticks have passed since it began, rather than
        // sliding. recordDispatch increments the count, not this check.
        if (clientTick - dispatchWindowStartTick >= 20) {
            dispatchWindowStartTick = clientTick;
            dispatchesInWindow = 0;
        }
        return dispatchesInWindow < MAX_DISPATCHES_PER_SECOND;
    }

    private void recordVanillaHandled(class_746 player, boolean useHeld) {
        totalVanillaHandledBuffers++;
        hudVanillaOutcome = "Vanilla: handled";
        hudModOutcome = "Mod: idle";
        hudResultOutcome = "Result: vanilla probing";
        hudLastAgeTicks = clientTick - bufferStartTick;
        hudLastBlockTicks = blockDelayTicks(player.method_6030());
        hudLastSavedEstimateTicks = 0;
        // The probe follows the stack from player.method_6030, the item already in use, rather
        // than a resolved shield.
        startBlockProbe(player, player.method_6030(), useHeld, ProbeSource.VANILLA_HANDLED);
        if (config.debugLogging()) {
            ShieldQoL.LOGGER.info("[Shield Optimizer] VANILLA_HANDLED | tick={} | age={}t | useHeld={} | useTime={}t | blockDelay={}t | vanillaHandled={} | modReplays={}",
                    clientTick, clientTick - bufferStartTick, useHeld, player.method_6048(), blockDelayTicks(player.method_6030()),
                    totalVanillaHandledBuffers, totalEarlyTapReplays);
        }
    }

    private void recordDispatch(class_746 player, class_1799 shieldStack, boolean useHeld, boolean buffered) {
        lastDispatchTick = clientTick;
        dispatchesInWindow++;
        totalDispatches++;
        lastDispatchTimeMs = System.currentTimeMillis();
        // A buffered press whose key is already up is an early tap, and past bufferUntilTick it
        // falls in the grace ticks as a cooldown-edge replay. Any dispatch with the key held is a
        // held fallback, even if buffered. Example: start 100, window 5, dispatch at 107 with the
        // key up is a cooldown-edge replay.
        boolean earlyTapReplay = buffered && !useHeld;
        boolean cooldownEdgeReplay = buffered && clientTick > bufferUntilTick;
        ProbeSource probeSource;

        if (earlyTapReplay) {
            totalEarlyTapReplays++;
            hudVanillaOutcome = "Vanilla: missed tap";
            hudModOutcome = "Mod: replay at +" + (bufferStartTick < 0 ? -1 : clientTick - bufferStartTick) + "t";
            hudResultOutcome = "Result: probing";
            // The estimate shown is the whole frozen window, at least 1 tick.
            hudLastSavedEstimateTicks = Math.max(1, bufferWindowAtStart);
            probeSource = cooldownEdgeReplay ? ProbeSource.COOLDOWN_EDGE_REPLAY : ProbeSource.EARLY_TAP_REPLAY;
            if (cooldownEdgeReplay) {
                totalCooldownEdgeReplays++;
                hudModOutcome = "Mod: cooldown-edge replay";
            }
        } else {
            totalHeldFallbackDispatches++;
            hudVanillaOutcome = "Vanilla: delayed";
            hudModOutcome = "Mod: held fallback";
            hudResultOutcome = "Result: probing";
            hudLastSavedEstimateTicks = 0;
            probeSource = ProbeSource.HELD_FALLBACK;
        }

        // -1 when no buffer has started since construction or reset.
        hudLastAgeTicks = bufferStartTick < 0 ? -1 : clientTick - bufferStartTick;
        startBlockProbe(player, shieldStack, useHeld, probeSource);
        // Set after startBlockProbe, which is what assigns dispatchProbeBlockDelay.
        hudLastBlockTicks = dispatchProbeBlockDelay;

        if (config.debugLogging()) {
            ShieldQoL.LOGGER.info("[Shield Optimizer] {} | tick={} | total={} | age={}t | ping={}ms | buffer={}t | blockDelay={}t | heldFallbacks={} | earlyTapReplays={}",
                            probeSource.logName(), clientTick, totalDispatches,
                            bufferStartTick < 0 ? -1 : clientTick - bufferStartTick,
                            pingMs, bufferWindowAtStart, dispatchProbeBlockDelay,
                            totalHeldFallbackDispatches, totalEarlyTapReplays);
        }
    }

    private void startBlockProbe(class_746 player, class_1799 shieldStack, boolean useHeld, ProbeSource source) {
        dispatchProbeActive = true;
        dispatchProbeTick = clientTick;
        dispatchProbeBlockDelay = blockDelayTicks(shieldStack);
        // Example: a probe started at tick 200 has deadline 209.
        dispatchProbeDeadlineTick = clientTick + dispatchProbeBlockDelay + RESULT_GRACE_TICKS;
        dispatchProbeEarlyTap = source == ProbeSource.EARLY_TAP_REPLAY
                || source == ProbeSource.COOLDOWN_EDGE_REPLAY;
        dispatchProbeUseHeld = useHeld;
        dispatchProbeSource = source;
        dispatchProbeStartHealth = player.method_6032();
        dispatchProbeDamageLogged = false;
    }

    private void updateDispatchProbe(class_746 player) {
        if (!dispatchProbeActive) return;

        float health = player.method_6032();
        // The 0.001 tolerance ignores float noise. Damage is logged once per probe and does not
        // end it.
        if (!dispatchProbeDamageLogged && health + 0.001F < dispatchProbeStartHealth) {
            dispatchProbeDamageLogged = true;
            totalDamageDuringProbe++;
            hudResultOutcome = "Result: damage during probe";
            if (config.debugLogging()) {
                    ShieldQoL.LOGGER.info("[Shield Optimizer] DAMAGE_DURING_PROBE | tick={} | after={}t | health={}->{} | type={} | totalDamageEvents={}",
                        clientTick, clientTick - dispatchProbeTick, formatHealth(dispatchProbeStartHealth), formatHealth(health),
                        dispatchProbeSource.typeLabel(), totalDamageDuringProbe);
            }
        }

        // Blocking is checked before the deadline test, so a block seen on the deadline tick
        // itself still counts as confirmed.
        if (player.method_6039() && isShieldStack(player.method_6030())) {
            totalConfirmedBlocking++;
            int afterTicks = clientTick - dispatchProbeTick;
            hudResultOutcome = switch (dispatchProbeSource) {
                case EARLY_TAP_REPLAY, COOLDOWN_EDGE_REPLAY -> "Result: KURTARILDI block +" + afterTicks + "t";
                case VANILLA_HANDLED -> "Result: vanilla block +" + afterTicks + "t";
                case HELD_FALLBACK -> "Result: block +" + afterTicks + "t";
                case NONE -> "Result: block +" + afterTicks + "t";
            };
            hudLastBlockTicks = afterTicks;
            if (config.debugLogging()) {
                ShieldQoL.LOGGER.info("[Shield Optimizer] RESULT_BLOCKING | tick={} | after={}t | expectedDelay={}t | type={} | damageSeen={} | confirmed={} | failed={}",
                        clientTick, afterTicks, dispatchProbeBlockDelay,
                        dispatchProbeSource.typeLabel(), dispatchProbeDamageLogged, totalConfirmedBlocking, totalFailedProbes);
            }
            dispatchProbeActive = false;
            return;
        }

        // Strictly greater: a probe started at 200 can still succeed at 209 and fails at 210.
        if (clientTick > dispatchProbeDeadlineTick) {
            totalFailedProbes++;
            hudResultOutcome = "Result: missed " + probeFailureReason(player);
            hudLastBlockTicks = -1;
            if (config.debugLogging()) {
                ShieldQoL.LOGGER.info("[Shield Optimizer] RESULT_MISSED | tick={} | waited={}t | expectedDelay={}t | type={} | reason={} | useHeldAtDispatch={} | damageSeen={} | confirmed={} | failed={}",
                        clientTick, clientTick - dispatchProbeTick, dispatchProbeBlockDelay,
                        dispatchProbeSource.typeLabel(), probeFailureReason(player), dispatchProbeUseHeld, dispatchProbeDamageLogged,
                        totalConfirmedBlocking, totalFailedProbes);
            }
            dispatchProbeActive = false;
        }
    }

    private String probeFailureReason(class_746 player) {
        // The first matching check wins. The cooldown test uses the method_6079 stack, whatever
        // hand the probe came from.
        if (player.method_7357().method_7904(player.method_6079())) return "shield_cooldown";
        if (!player.method_6115()) return "not_using_item";
        if (!isShieldStack(player.method_6030())) return "using_non_shield";
        return "using_shield_but_not_blocking";
    }

    private boolean consumeFreshPhysicalUsePress() {
        if (!physicalUsePressPending) return false;
        // Freshness spans at most two ticks; the flag is cleared whether or not the press was
        // fresh.
        boolean fresh = clientTick - physicalUsePressTick <= 2;
        physicalUsePressPending = false;
        return fresh;
    }

    private boolean shouldReleaseForAttack(class_310 client, class_746 player) {
        class_1799 mainHand = player.method_6047();
        // A main-hand item that isMeleeWeapon rejects, such as a pickaxe, never triggers a
        // release.
        if (!isMeleeWeapon(mainHand)) return false;
        // Only release when the attack cooldown is ready and the crosshair is on an entity
        if (client.field_1771 > 0 || client.field_1765 == null) return false;
        if (client.field_1765.method_17783() != class_239.class_240.field_1331) return false;
        return player.method_7261(0.0F) >= 0.9F;
    }

    private String attackReleaseSkipReason(class_310 client, class_746 player) {
        // Checks run in the same order as shouldReleaseForAttack, so the reason names the first
        // failing condition; unknown means all passed.
        if (!isMeleeWeapon(player.method_6047())) return "main_hand_not_weapon";
        if (client.field_1771 > 0) return "attack_cooldown_" + client.field_1771 + "t";
        if (client.field_1765 == null) return "no_crosshair_target";
        if (client.field_1765.method_17783() != class_239.class_240.field_1331) return "target_" + client.field_1765.method_17783();
        if (player.method_7261(0.0F) < 0.9F) return "low_attack_charge";
        return "unknown";
    }

    private boolean shouldDebounceRelease(class_310 client, class_746 player, boolean physicalUseDown, boolean attackDown) {
        if (physicalUseDown || attackDown || !isUsingShield(player)) return false;
        class_1799 activeItem = player.method_6030();
        int blockDelay = blockDelayTicks(activeItem);
        int useTime = player.method_6048();
        // Only a use time within [0, blockDelay) qualifies, that is, before the 5-tick delay has
        // elapsed.
        if (useTime < 0 || useTime >= blockDelay) return false;
        // Example: a press at tick 100 with delay 5 allows debouncing through tick 106, because
        // 106 - 100 = 6 is not above 5 + 1.
        if (clientTick - Math.max(physicalUsePressTick, lastDispatchTick) > blockDelay + 1) return false;
        if (player.method_7357().method_7904(activeItem)) return false;
        return client.field_1761 != null && !client.field_1761.method_2923();
    }

    private void forceUseKeyForDebounce(class_310 client, class_746 player) {
        class_1799 activeItem = player.method_6030();
        // Example: use time 2 gives remaining 5 - 2 = 3, so hold is 3 and a window started at tick
        // 102 ends at 105.
        int remainingTicks = Math.max(1, blockDelayTicks(activeItem) - player.method_6048());
        int holdTicks = Math.min(RELEASE_DEBOUNCE_MAX_TICKS, remainingTicks);
        // A new window opens only after the previous one ended; calls inside a window never extend
        // it. The key is forced on each tick from start through until inclusive while
        // shouldDebounceRelease keeps returning true.
        if (clientTick > releaseDebounceUntilTick) {
            releaseDebounceStartTick = clientTick;
            releaseDebounceUntilTick = clientTick + holdTicks;
            totalReleaseDebounces++;
            if (config.debugLogging()) {
                ShieldQoL.LOGGER.info("[Shield Optimizer] RELEASE_DEBOUNCE_START | tick={} | useTime={}t | hold={}t | totalDebounces={}",
                        clientTick, player.method_6048(), holdTicks, totalReleaseDebounces);
            }
        }
        if (clientTick <= releaseDebounceUntilTick) {
            // The press state is set through class_304.method_1416 on the bound key read via
            // KeyBindingAccessor. The flag tells onAfterInput to undo it.
            class_304.method_1416(((KeyBindingAccessor) client.field_1690.field_1904).shieldqol$getBoundKey(), true);
            releaseDebounceForcedThisTick = true;
            totalReleaseDebounceTicks++;
            hudModOutcome = "Mod: release debounce";
            hudResultOutcome = "Result: holding +" + Math.max(0, clientTick - releaseDebounceStartTick) + "t";
            if (config.debugLogging()) {
                ShieldQoL.LOGGER.info("[Shield Optimizer] RELEASE_DEBOUNCE_HOLD | tick={} | useTime={}t | until={} | totalHoldTicks={}",
                        clientTick, player.method_6048(), releaseDebounceUntilTick, totalReleaseDebounceTicks);
            }
        }
    }

    private void restoreForcedUseKey(class_310 client) {
        // Only ticks that forced the key release it, so on other ticks the key state is left
        // alone.
        if (!releaseDebounceForcedThisTick) return;
        if (client.field_1690 != null) {
            class_304.method_1416(((KeyBindingAccessor) client.field_1690.field_1904).shieldqol$getBoundKey(), false);
        }
        releaseDebounceForcedThisTick = false;
    }

    private boolean isShieldUseContext(class_746 player) {
        return !resolveShieldStack(player).method_7960();
    }

    private class_1799 resolveShieldStack(class_746 player) {
        class_1799 offHand = player.method_6079();
        class_1799 mainHand = player.method_6047();
        // An off-hand shield is chosen only with an empty or melee main hand. Example: off-hand
        // shield with a pickaxe in the main hand resolves to the fallback class_1799.field_8037,
        // which callers test with method_7960.
        if (isShieldStack(offHand) && (mainHand.method_7960() || isMeleeWeapon(mainHand))) return offHand;
        if (isShieldStack(mainHand)) return mainHand;
        return class_1799.field_8037;
    }

    private boolean isUsingShield(class_746 player) {
        return player.method_6115() && isShieldStack(player.method_6030());
    }

    private static boolean isMeleeWeapon(class_1799 stack) {
        if (stack.method_7960()) return false;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        String path = id.method_12832();
        // Matches on the registry path only, so iron_pickaxe does not count (it ends with kaxe),
        // while diamond_sword and netherite_axe do.
        return path.endsWith("_sword") || path.endsWith("_axe") || path.equals("mace") || path.equals("trident");
    }

    private static class_2960 itemId(class_1799 stack) {
        // Empty stacks are logged as minecraft:air.
        return stack.method_7960() ? class_2960.method_60655("minecraft", "air")
                : class_7923.field_41178.method_10221(stack.method_7909());
    }

    private static String formatHealth(float health) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale.
        return String.format(Locale.ROOT, "%.2f", health);
    }

    /**
     * Immutable copy of counters and HUD text, in the order debugSnapshot builds it; buffer age
     * and remaining are -1 without a live buffer.
     */
    public record DebugSnapshot(
            int pingMs,
            boolean buffered,
            int bufferAgeTicks,
            int bufferRemainingTicks,
            int totalBuffers,
            int vanillaHandled,
            int earlyTapReplays,
            int heldFallbacks,
            int cooldownEdgeReplays,
            int confirmedBlocking,
            int failedProbes,
            int damageDuringProbe,
            int attackReleases,
            int releaseDebounces,
            boolean releaseDebounceActive,
            String vanillaOutcome,
            String modOutcome,
            String resultOutcome,
            int lastAgeTicks,
            int lastBlockTicks,
            int savedEstimateTicks
    ) {}

    /**
     * typeLabel fills the type= field of probe logs and logName names the dispatch log event. NONE
     * is only the value before any probe or after a reset.
     */
    private enum ProbeSource {
        NONE("none", "NONE"),
        VANILLA_HANDLED("vanilla_handled", "VANILLA_HANDLED_PROBE"),
        EARLY_TAP_REPLAY("early_tap_replay", "EARLY_TAP_REPLAY"),
        COOLDOWN_EDGE_REPLAY("cooldown_edge_replay", "COOLDOWN_EDGE_REPLAY"),
        HELD_FALLBACK("held_fallback", "HELD_FALLBACK_DISPATCH");

        private final String typeLabel;
        private final String logName;

        ProbeSource(String typeLabel, String logName) {
            this.typeLabel = typeLabel;
            this.logName = logName;
        }

        private String typeLabel() { return typeLabel; }
        private String logName() { return logName; }
    }
}
