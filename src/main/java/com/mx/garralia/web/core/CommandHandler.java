package com.mx.garralia.web.core;

import android.view.View;

/**
 * Interface used to handle ui commands.
 */
public interface CommandHandler {

	/**
	 * Handle a command from the ui.
	 */
	boolean handleCommand(int commandId, View cmdView);
}
