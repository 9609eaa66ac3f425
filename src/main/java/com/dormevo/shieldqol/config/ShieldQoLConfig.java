/*
 * Holds three boolean settings, stored as a flat JSON object in shieldoptimizer.json inside the
 * Fabric config directory. load() builds a defaults instance and overlays the stored values. The
 * setters change memory only, so save() must be called to persist anything.
 */
package com.dormevo.shieldqol.config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dormevo.shieldqol.ShieldQoL;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class ShieldQoLConfig {
	private static final Path CONFIG_PATH = FabricLoader.getInstance()
			.getConfigDir()
			.resolve("shieldoptimizer.json");

	private boolean enabled = true;
	private boolean indicatorEnabled = true;
	private boolean debugLogging = false;

	public static ShieldQoLConfig load() {
		ShieldQoLConfig config = new ShieldQoLConfig();
		// A missing file is written out with the defaults before the method returns.
		if (!Files.exists(CONFIG_PATH)) {
			config.save();
			return config;
		}

		try {
			String json = Files.readString(CONFIG_PATH);
			JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
			config.enabled = getBool(obj, "enabled", true);
			config.indicatorEnabled = getBool(obj, "indicatorEnabled", true);
			config.debugLogging = getBool(obj, "debugLogging", false);
		} catch (Exception e) {
			ShieldQoL.LOGGER.warn("Shield Optimizer config yüklenemedi, varsayılanlar kullanılıyor.", e);
		}
		return config;
	}

	public void save() {
		JsonObject obj = new JsonObject();
		obj.addProperty("enabled", enabled);
		obj.addProperty("indicatorEnabled", indicatorEnabled);
		obj.addProperty("debugLogging", debugLogging);
		// Write failures are logged and swallowed, so the in-memory values stay in use even when
		// the file was not updated.
		try {
			Files.createDirectories(CONFIG_PATH.getParent());
			Files.writeString(CONFIG_PATH, obj.toString());
		} catch (IOException e) {
			ShieldQoL.LOGGER.error("Shield Optimizer config kaydedilemedi.", e);
		}
	}

	public boolean enabled() {
		return enabled;
	}

	public void setEnabled(boolean value) {
		this.enabled = value;
	}

	public boolean indicatorEnabled() {
		return indicatorEnabled;
	}

	public void setIndicatorEnabled(boolean value) {
		this.indicatorEnabled = value;
	}

	public boolean debugLogging() {
		return debugLogging;
	}

	public void setDebugLogging(boolean value) {
		this.debugLogging = value;
	}

	/** indicatorEnabled ile aynı değeri döndürür. */
	public boolean readyIndicatorEnabled() {
		return indicatorEnabled;
	}

	private static boolean getBool(JsonObject obj, String key, boolean defaultValue) {
		// A missing key yields the default, so a file that holds only some of the keys still
		// loads.
		return obj.has(key) ? obj.get(key).getAsBoolean() : defaultValue;
	}
}
