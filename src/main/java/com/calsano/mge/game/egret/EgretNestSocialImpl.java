package com.calsano.mge.game.egret;

/**
 * Egret Nest "social" plugin (friends, forum): the game centre offers none of these features, so the plugin
 * tells the game so (result -2) for every query, as {@link EgretNestAppImpl} does.
 */
public class EgretNestSocialImpl extends EgretNestAppImpl {
}
