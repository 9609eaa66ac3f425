// The example: the host's part and no more. Creating the stand-in client lets the loader stand-in
// start the mod's client entrypoint from fabric.mod.json (its mixins are applied by the agent that
// `mvn -q compile exec:exec` starts this with); then it plays a short session at 20 ticks a second.
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_7923;

public class Session {
	public static void main(String[] args) throws InterruptedException {
		class_310 client = new class_310();
		class_746 player = client.joinWorld();
		player.mainHand = new class_1799(class_7923.field_41178.register("diamond_sword", new class_1792()));
		player.offHand = new class_1799(class_7923.field_41178.register("shield", new class_1819()));

		// Press O, turn debug logging on in the settings screen, then close it.
		class_3675.class_306 settingsKey = new class_3675.class_306(class_3675.class_307.field_1668, 79);
		class_304.method_1416(settingsKey, true);
		class_304.method_1420(settingsKey);
		class_304.method_1416(settingsKey, false);
		client.tick();
		class_437 screen = client.field_1755;
		screen.buttons.stream().filter(b -> b.message().toString().startsWith("shieldoptimizer.config.debug")).findFirst().orElseThrow().press();
		screen.method_25419();

		// Tap the use key while the shield still cools down for 2 ticks.
		player.method_7357().set(class_2960.method_60655("minecraft", "shield"), 2);
		client.field_1690.field_1904.press();
		client.field_1690.field_1904.release();

		String lastFrame = "";
		for (int tick = 1; tick <= 70; tick++) {
			client.tick();
			class_332 hud = client.renderHud();
			String frame = describe(hud.drawn);
			if (!frame.equals(lastFrame)) {
				System.out.println("HUD at tick " + tick + ": " + frame);
				lastFrame = frame;
			}
			Thread.sleep(50);
		}
		client.disconnect();
	}

	private static String describe(List<class_332.Drawn> drawn) {
		long fills = drawn.stream().filter(d -> d.text() == null).count();
		String texts = drawn.stream().filter(d -> d.text() != null).map(class_332.Drawn::text).collect(Collectors.joining(" / "));
		return fills + " fills" + (texts.isEmpty() ? "" : "; panel: " + texts);
	}
}
