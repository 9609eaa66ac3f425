package com.dormevo.shieldqol.mixin;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Bu mixin yalnızca KeyBinding alanlarına erişmek için eklendi.
 * {@link #shieldqol$getBoundKey()} sayesinde ShieldQoLClientHooks içerisinde kullanım tuşunu çekiyoruz.
 */
@Mixin(class_304.class)
public interface KeyBindingAccessor {
    /**
     * Reads the key the use binding is currently bound to, so a rebound use key still matches.
     */
    @Accessor("field_1655")
    class_3675.class_306 shieldqol$getBoundKey();
}
