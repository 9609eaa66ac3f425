/*
 * Mixin-generated accessor on class_310 that reads the int field field_1752 and calls method_1583
 * directly, used by casting a class_310 to this interface.
 */
package com.dormevo.shieldqol.mixin;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_310.class)
public interface MinecraftClientAccessor {
    @Accessor("field_1752")
    int shieldqol$getItemUseCooldown();

    @Invoker("method_1583")
    void shieldqol$invokeDoItemUse();
}
