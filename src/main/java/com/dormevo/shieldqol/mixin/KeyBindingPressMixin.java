package com.dormevo.shieldqol.mixin;

import com.dormevo.shieldqol.platform.ShieldQoLClientHooks;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * KeyBinding katmanında fiziksel kullanım basışlarını yakalayıp niyet kuyruğuna kaydederiz.
 * Böylece input tick'ini beklemeden erken basılan kullanım komutu elimizde olur.
 */
@Mixin(class_304.class)
public abstract class KeyBindingPressMixin {
    /**
     * Static HEAD hook that sees every key sent to method_1420, not only the use key. The
     * filtering happens in ShieldQoLClientHooks.onKeyPressed.
     */
    @Inject(method = "method_1420", at = @At("HEAD"))
    private static void shieldqol$onKeyPressed(class_3675.class_306 key, CallbackInfo ci) {
        ShieldQoLClientHooks.onKeyPressed(key);
    }
}
