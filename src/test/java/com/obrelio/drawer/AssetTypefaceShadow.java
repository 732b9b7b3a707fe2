package com.obrelio.drawer;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyTypeface;

/**
 * The host's Typeface.createFromAsset: as on a device, a font from the assets is made once per
 * path. Robolectric's own shadow makes a new Typeface on every call, so the drawer's group
 * headers, which set their asset font each time they are laid out, asked for layout again on
 * every frame and the main looper never went idle.
 */
@Implements(Typeface.class)
public class AssetTypefaceShadow extends ShadowLegacyTypeface {

    private static final Map<String, Typeface> FROM_ASSETS = new ConcurrentHashMap<>();

    @Implementation
    protected static Typeface createFromAsset(AssetManager assets, String path) {
        return FROM_ASSETS.computeIfAbsent(path, p -> ShadowLegacyTypeface.createFromAsset(assets, p));
    }
}
