/*
 * Static bridge between mixin injection points and one ShieldRenderOptimizer: install stores it in
 * a static field, and each hook forwards to it only once it is set. onKeyPressed reduces raw key
 * presses to those equal to the key bound to field_1904 of the client's field_1690.
 */
package com.dormevo.shieldqol.platform;

import com.dormevo.shieldqol.combat.ShieldRenderOptimizer;
import com.dormevo.shieldqol.mixin.KeyBindingAccessor;

import net.minecraft.class_310;
import net.minecraft.class_3675;

public final class ShieldQoLClientHooks {
    private static ShieldRenderOptimizer optimizer;

    private ShieldQoLClientHooks() {
    }

    public static void install(ShieldRenderOptimizer optimizer) {
        ShieldQoLClientHooks.optimizer = optimizer;
    }

    public static ShieldRenderOptimizer optimizer() {
        return optimizer;
    }

    public static void onBeforeInput(class_310 client) {
        // Reading the field once into a local makes the null check and the call use the same
        // instance even if install runs in between.
        ShieldRenderOptimizer active = optimizer;
        if (active != null) {
            active.onBeforeInput(client);
        }
    }

    public static void onAfterInput(class_310 client) {
        ShieldRenderOptimizer active = optimizer;
        if (active != null) {
            active.onAfterInput(client);
        }
    }

    public static void onKeyPressed(class_3675.class_306 key) {
        ShieldRenderOptimizer active = optimizer;
        class_310 client = class_310.method_1551();
        // Key presses can arrive before the client or its field_1690 exists, so the hook returns
        // quietly in those cases.
        if (active == null || client == null || client.field_1690 == null) {
            return;
        }

        class_3675.class_306 useKey = ((KeyBindingAccessor) client.field_1690.field_1904).shieldqol$getBoundKey();
        if (useKey.equals(key)) {
            active.onPhysicalUsePress(client);
        }
    }
}
