/*
 * Injects at the start of three class_634 methods and forwards each packet's arrival to the
 * optimizer held by ShieldQoLClientHooks, before the target method's own body runs. Two hooks feed
 * the optimizer's real ping measurer: one passes the packet's comp_2262() value and the other only
 * signals that the packet arrived. The third hook hands the whole class_2656 packet to
 * onCooldownUpdateReceived.
 */
package com.dormevo.shieldqol.mixin;

import com.dormevo.shieldqol.combat.ShieldRenderOptimizer;
import com.dormevo.shieldqol.platform.ShieldQoLClientHooks;

import net.minecraft.class_2617;
import net.minecraft.class_2639;
import net.minecraft.class_2656;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {
    @Inject(method = "method_11081", at = @At("HEAD"))
    private void shieldqol$onCommandSuggestions(class_2639 packet, CallbackInfo ci) {
        ShieldRenderOptimizer optimizer = ShieldQoLClientHooks.optimizer();
        // The optimizer stays null until install is called, so packets arriving before that are
        // skipped instead of failing.
        if (optimizer != null) {
            optimizer.getRealPingMeasurer().onSuggestionsReceived(packet.comp_2262());
        }
    }

    @Inject(method = "method_11087", at = @At("HEAD"))
    private void shieldqol$onCooldownUpdate(class_2656 packet, CallbackInfo ci) {
        ShieldRenderOptimizer optimizer = ShieldQoLClientHooks.optimizer();
        if (optimizer != null) {
            optimizer.onCooldownUpdateReceived(packet);
        }
    }

    @Inject(method = "method_11129", at = @At("HEAD"))
    private void shieldqol$onStatistics(class_2617 packet, CallbackInfo ci) {
        ShieldRenderOptimizer optimizer = ShieldQoLClientHooks.optimizer();
        if (optimizer != null) {
            optimizer.getRealPingMeasurer().onStatisticsReceived();
        }
    }
}
