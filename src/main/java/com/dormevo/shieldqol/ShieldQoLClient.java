/*
 * Client entry point that loads the config once and passes that same instance to the render
 * optimizer, to the ready-indicator HUD and to any settings screen opened by the key binding.
 * Optimizer stats are reset on every disconnect, and the HUD draws through the HUD render
 * callback.
 */
package com.dormevo.shieldqol;

import com.dormevo.shieldqol.combat.ShieldRenderOptimizer;
import com.dormevo.shieldqol.config.ShieldQoLConfig;
import com.dormevo.shieldqol.config.ShieldQoLConfigScreen;
import com.dormevo.shieldqol.platform.ShieldQoLClientHooks;
import com.dormevo.shieldqol.render.ReadyIndicatorHud;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class ShieldQoLClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		ShieldQoLConfig config = ShieldQoLConfig.load();
		ShieldRenderOptimizer optimizer = new ShieldRenderOptimizer(config);
		ShieldQoLClientHooks.install(optimizer);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> optimizer.resetStats());

		ReadyIndicatorHud readyIndicatorHud = new ReadyIndicatorHud(config);
		HudRenderCallback.EVENT.register(readyIndicatorHud::render);

		class_304 settingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
				"key.shieldqol.settings",
				class_3675.class_307.field_1668,
				79,
				class_304.class_11900.field_62556
		));

		// Every queued press is drained each tick so presses do not pile up. A screen is opened
		// only while field_1755 is null, so pressing the key while another screen is shown does
		// nothing.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			while (settingsKey.method_1436()) {
				if (client.field_1755 == null) {
					client.method_1507(new ShieldQoLConfigScreen(null, config));
				}
			}
		});


		ShieldQoL.LOGGER.info("ShieldQoL input scheduler initialized");
	}
}
