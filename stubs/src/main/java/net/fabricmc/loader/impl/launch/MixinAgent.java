// Stand-in for Fabric Loader's mixin bootstrap: a -javaagent that loads every mod's mixin configs and applies them.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
	private static final String[] SKIPPED = {"java.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.", "net.fabricmc.loader.impl.launch."};

	public static void premain(String args, Instrumentation inst) throws Exception {
		MixinBootstrap.init();
		for (JsonObject mod : FabricLoader.getInstance().getModJsons()) {
			JsonElement mixins = mod.get("mixins");
			if (mixins == null) continue;
			for (JsonElement e : mixins.getAsJsonArray()) {
				Mixins.addConfiguration(e.getAsString());
			}
		}
		// Always the client side here, whereas Fabric Loader sets the side from the environment it
		// runs in.
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		MixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
		IMixinTransformer transformer = MixinService.factory.createTransformer();
		inst.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				if (className == null) return null;
				String name = className.replace('/', '.');
				for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
				try {
					return transformer.transformClassBytes(name, name, bytes);
				} catch (Throwable t) {
					System.err.println("Mixin failed to transform " + name + ":");
					t.printStackTrace();
					return null;
				}
			}
		});
	}
}
