package com.calridor.Effects;

public class Light extends OverlayEffect {		
    public Light(Location location, String name) {
        super(location, name);
    }

    @Override
    public int getType() {
        // LIGHT matches the overlays label in EffectPack.getTypeString and the second visit-time
        // preference.
        return Effect.LIGHT;
    }

	public static class LightBuilder implements FileEffect.Builder {
		@Override
		public FileEffect build(Location location, String name) {
			// Never returns null, so every name is kept when a pack is built.
			return new Light(location, name);
		}
	}
}
