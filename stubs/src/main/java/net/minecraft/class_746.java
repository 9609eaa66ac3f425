// Stand-in for Minecraft's ClientPlayerEntity: hands, health, attack charge and the item in use.
package net.minecraft;

import java.util.UUID;

public class class_746 {
	private final UUID uuid = UUID.randomUUID();
	private final class_1796 cooldowns = new class_1796();
	public class_1799 mainHand = class_1799.field_8037;
	public class_1799 offHand = class_1799.field_8037;
	public float health = 20.0F;
	public float attackCharge = 1.0F;
	private class_1799 activeItem = class_1799.field_8037;
	private int useTime;

	public boolean method_3144() {
		return false;
	}

	public boolean method_7325() {
		return false;
	}

	public UUID method_5667() {
		return uuid;
	}

	public float method_6032() {
		return health;
	}

	public class_1799 method_6047() {
		return mainHand;
	}

	public class_1799 method_6079() {
		return offHand;
	}

	public class_1799 method_6030() {
		return activeItem;
	}

	public boolean method_6115() {
		return !activeItem.method_7960();
	}

	public int method_6048() {
		return useTime;
	}

	/** A shield blocks once it has been raised for 5 ticks. */
	public boolean method_6039() {
		return activeItem.method_7909() instanceof class_1819 && useTime >= 5;
	}

	public float method_7261(float baseTime) {
		// The base time is ignored and the field is returned as set, while Minecraft computes the
		// charge from the ticks since the last attack.
		return attackCharge;
	}

	public class_1796 method_7357() {
		return cooldowns;
	}

	void startUsing(class_1799 stack) {
		activeItem = stack;
		useTime = 0;
	}

	void stopUsing() {
		activeItem = class_1799.field_8037;
		useTime = 0;
	}

	void tick() {
		cooldowns.tick();
		if (method_6115()) {
			useTime++;
		}
	}
}
