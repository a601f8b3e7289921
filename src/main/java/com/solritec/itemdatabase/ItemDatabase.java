/*
 * Common mod entry point that only logs on initialization and provides the mod id and logger other
 * classes use.
 */
package com.solritec.itemdatabase;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemDatabase implements ModInitializer {
	public static final String MOD_ID = "itemdatabase";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		LOGGER.info("[ItemDatabase] Common mod initialized.");
	}
}
