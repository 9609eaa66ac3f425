/*
 * Gives Mod Menu a settings screen factory that loads a fresh config instance from disk for each
 * screen, separate from the instance held by the client initializer.
 */
package com.dormevo.shieldqol.compat;

import com.dormevo.shieldqol.config.ShieldQoLConfig;
import com.dormevo.shieldqol.config.ShieldQoLConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> new ShieldQoLConfigScreen(parent, ShieldQoLConfig.load());
    }
}
