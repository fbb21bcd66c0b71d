package com.calsano.mge.game.egret;

/**
 * Egret Nest "share" plugin: the game centre offers none of these features, so the plugin
 * tells the game so (result -2) for every query, as {@link EgretNestAppImpl} does.
 */
public class EgretNestShareImpl extends EgretNestAppImpl {
}
