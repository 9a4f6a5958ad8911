/*
 * Returns the file-effect builder for a type number, indexed by Effect's BASE, LIGHT and BORDER
 * constants.
 */
package com.calridor.Effects;

public class EffectBuilders {

	private static
	FileEffect.Builder[] sBuilders = new FileEffect.Builder[] {
		new Base.BaseBuilder(),
		new Light.LightBuilder(),
		new Border.BorderBuilder(),
	};

	public static FileEffect.Builder getBuilder(int type) {
		return sBuilders[type];
	}
}
