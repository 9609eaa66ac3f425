/*
 * Wraps class_310.method_1508 so ShieldQoLClientHooks sees the client before the method body runs
 * and again at its end, letting the optimizer act on both sides of that call.
 */
package com.dormevo.shieldqol.mixin;

import com.dormevo.shieldqol.platform.ShieldQoLClientHooks;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftClientInputMixin {
    @Inject(method = "method_1508", at = @At("HEAD"))
    private void shieldqol$beforeInput(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a subtype of class_310
        // at compile time.
        ShieldQoLClientHooks.onBeforeInput((class_310) (Object) this);
    }

    @Inject(method = "method_1508", at = @At("TAIL"))
    private void shieldqol$afterInput(CallbackInfo ci) {
        ShieldQoLClientHooks.onAfterInput((class_310) (Object) this);
    }
}
