/*
 * Draws a small bar below the screen centre that shows how close a held shield is to blocking and,
 * with debug logging on, a text panel of the optimizer's snapshot beneath it. render picks a
 * target fraction and colour from the player's state in priority order: blocking, using, pressed
 * or buffered, idle. displayedProgress, the only mutable state, eases toward that target from
 * frame to frame instead of jumping.
 */
package com.dormevo.shieldqol.render;

import com.dormevo.shieldqol.combat.ShieldRenderOptimizer;
import com.dormevo.shieldqol.config.ShieldQoLConfig;
import com.dormevo.shieldqol.platform.ShieldQoLClientHooks;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.minecraft.class_9779;

public final class ReadyIndicatorHud {
    private final ShieldQoLConfig config;
    private float displayedProgress;

    public ReadyIndicatorHud(ShieldQoLConfig config) {
        this.config = config;
    }

    public void render(class_332 context, class_9779 tickCounter) {
        if (!config.readyIndicatorEnabled()) {
            // Each early exit still decays the fill, so when the bar reappears it starts near zero
            // rather than at a stale value.
            displayedProgress = approach(displayedProgress, 0.0F, 0.2F);
            return;
        }

        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        if (player == null) {
            displayedProgress = approach(displayedProgress, 0.0F, 0.2F);
            return;
        }

        class_1799 shieldStack = resolveShieldStack(player);
        // resolveShieldStack returns class_1799.field_8037 when neither hand holds a shield, and
        // this check catches that case.
        if (shieldStack.method_7960()) {
            displayedProgress = approach(displayedProgress, 0.0F, 0.2F);
            return;
        }

        ShieldRenderOptimizer optimizer = ShieldQoLClientHooks.optimizer();
        boolean buffered = optimizer != null && optimizer.hasBufferedIntent();
        boolean usePressed = client.field_1690.field_1904.method_1434();
        // Both flags also require the active item to be a shield, so using or blocking with
        // another item counts as neither.
        boolean isUsing = player.method_6115() && ShieldRenderOptimizer.isShieldStack(player.method_6030());
        boolean blocking = player.method_6039() && ShieldRenderOptimizer.isShieldStack(player.method_6030());
        boolean showDebug = optimizer != null && config.debugLogging();

        String readinessText = "Ready: idle";
        float targetProgress = 0.0F;
        int color = 0;

        if (blocking) {
            targetProgress = 1.0F;
            color = 0xFF65E6A3;
            readinessText = "Ready: blocking";
        } else if (isUsing) {
            int useTime = player.method_6048();
            int delay = ShieldRenderOptimizer.blockDelayTicks(player.method_6030());
            // Example: useTime 2 with delay 5 gives 0.4 and "Ready in 3t"; at useTime 7 the
            // fraction clamps to 1 and the countdown to 0.
            targetProgress = Math.min(1.0F, (float) useTime / delay);
            color = 0xFF4DB6FF;
            readinessText = "Ready in " + Math.max(0, delay - useTime) + "t";
        } else if (usePressed || buffered) {
            targetProgress = 0.15F;
            color = 0xFFFFD166;
            readinessText = buffered ? "Ready: buffered" : "Ready: input";
        } else {
            targetProgress = 1.0F;
            color = 0xFF9ADBE8;
        }

        int barWidth = 26;
        int barHeight = 3;
        // Centres the 26-pixel bar horizontally, e.g. a width of 480 gives x = 240 - 13 = 227, and
        // places it 12 pixels below the vertical centre.
        int x = context.method_51421() / 2 - barWidth / 2;
        int y = context.method_51443() / 2 + 12;

        // This test ignores blocking, so the bar is drawn only while using, pressed or buffered;
        // otherwise the fill decays and at most the debug panel is drawn.
        if (!isUsing && !usePressed && !buffered) {
            displayedProgress = approach(displayedProgress, 0.0F, 0.2F);
            if (showDebug) {
                drawDebugPanel(context, client, optimizer.debugSnapshot(), readinessText, y);
            }
            return;
        }

        // The step is 0.18 plus 0.04 times tickCounter.method_60637(false); with that value at 0.5
        // the step is 0.20.
        displayedProgress = approach(displayedProgress, targetProgress, 0.18F + (tickCounter.method_60637(false) * 0.04F));

        // Rounds to the nearest pixel: 0.4 * 26 = 10.4, plus 0.5 gives 10.
        int filled = (int) (displayedProgress * barWidth + 0.5F);

        // Draw order matters: border, then track, then fill, each painted over the one before.
        context.method_25294(x - 1, y - 1, x + barWidth + 1, y + barHeight + 1, 0x66000000);
        context.method_25294(x, y, x + barWidth, y + barHeight, 0x5531363F);
        if (filled > 0) {
            context.method_25294(x, y, x + filled, y + barHeight, color);
        }

        // While blocking, the top border row is repainted green as an extra cue.
        if (blocking) {
            context.method_25294(x - 1, y - 1, x + barWidth + 1, y, 0xAA65E6A3);
        }

        if (showDebug) {
            drawDebugPanel(context, client, optimizer.debugSnapshot(), readinessText, y);
        }
    }

    private static void drawDebugPanel(class_332 context,
                                       class_310 client,
                                       ShieldRenderOptimizer.DebugSnapshot snapshot,
                                       String readinessText,
                                       int anchorY) {
        // Shows age over total lifetime: age 3 with 5 remaining reads "Buf 3/8t".
        String bufferText = snapshot.buffered()
                ? "Buf " + snapshot.bufferAgeTicks() + "/" + (snapshot.bufferAgeTicks() + snapshot.bufferRemainingTicks()) + "t"
                : "Buf idle";
        String savedText = snapshot.savedEstimateTicks() > 0
                ? " | Saved~" + snapshot.savedEstimateTicks() + "t"
                : "";

        String[] lines = new String[] {
                "ShieldQoL debug",
                "Ping " + snapshot.pingMs() + "ms | " + readinessText,
                bufferText + " | Edge " + snapshot.cooldownEdgeReplays(),
                "Replay " + snapshot.earlyTapReplays() + " | Debounce " + snapshot.releaseDebounces() + " | Block " + snapshot.confirmedBlocking(),
                "Vanilla: " + stripPrefix(snapshot.vanillaOutcome(), "Vanilla: "),
                "Mod: " + stripPrefix(snapshot.modOutcome(), "Mod: "),
                stripPrefix(snapshot.resultOutcome(), "Result: ") + savedText
        };

        // The box is sized to the widest line as measured by method_1727, so every line fits
        // inside it.
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, client.field_1772.method_1727(line));
        }

        int padding = 4;
        int lineHeight = client.field_1772.field_2000 + 1;
        int boxWidth = width + padding * 2;
        int boxHeight = lines.length * lineHeight + padding * 2;
        int boxX = context.method_51421() / 2 - boxWidth / 2;
        // Starts the panel 9 pixels below the bar's top edge, leaving a gap under the bar and its
        // border.
        int boxY = anchorY + 9;

        context.method_25294(boxX - 1, boxY - 1, boxX + boxWidth + 1, boxY + boxHeight + 1, 0x66000000);
        context.method_25294(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xBB101820);

        for (int i = 0; i < lines.length; i++) {
            // The header keeps a fixed colour; other lines are coloured by their content.
            int lineColor = i == 0 ? 0xFF9ADBE8 : lineColor(lines[i]);
            context.method_25303(client.field_1772, lines[i], boxX + padding, boxY + padding + i * lineHeight, lineColor);
        }
    }

    /**
     * Rules are tested in order, so a line matching several of them gets the colour of the first
     * match.
     */
    private static int lineColor(String line) {
        if (line.contains("KURTARILDI") || line.startsWith("Kurtarildi")) {
            return 0xFF65E6A3;
        }
        if (line.contains("miss") || line.contains("expired") || line.contains("damage")) {
            return 0xFFFF8A80;
        }
        if (line.startsWith("Vanilla: missed") || line.startsWith("Mod: replay")) {
            return 0xFFFFD166;
        }
        return 0xFFE8EEF5;
    }

    /**
     * Removes the prefix only when present, so a label is not doubled: "Mod: replay" becomes
     * "replay" before "Mod: " is added back.
     */
    private static String stripPrefix(String value, String prefix) {
        return value.startsWith(prefix) ? value.substring(prefix.length()) : value;
    }

    /**
     * The off hand wins when both hands hold a shield.
     */
    private static class_1799 resolveShieldStack(class_746 player) {
        class_1799 offHand = player.method_6079();
        if (ShieldRenderOptimizer.isShieldStack(offHand)) {
            return offHand;
        }
        class_1799 mainHand = player.method_6047();
        return ShieldRenderOptimizer.isShieldStack(mainHand) ? mainHand : class_1799.field_8037;
    }

    /**
     * Moves current toward target by step without overshooting: 0.3 toward 0 with step 0.2 gives
     * 0.1, then 0. When current equals target, the second branch clamps straight back to target.
     */
    private static float approach(float current, float target, float step) {
        if (current < target) {
            float next = current + step;
            return next > target ? target : next;
        }

        float next = current - step;
        return next < target ? target : next;
    }
}
