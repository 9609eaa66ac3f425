/*
 * Shared mod id and an SLF4J logger named after it; the class cannot be instantiated.
 */
package com.dormevo.shieldqol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShieldQoL {
	public static final String MOD_ID = "shieldoptimizer";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private ShieldQoL() {
	}
}
