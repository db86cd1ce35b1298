/*
 * Turns one enrichment's JSON into a model: identity, kind, permanence, placement zone, display
 * mode, life cycle, animation effects and a kind-specific properties object. The zone and life
 * cycle are final members filled in place by their own parsers. The effect list is appended to, so
 * a second call adds effects to those already present. The kind is parsed before the properties
 * object is created because it decides which properties class is used. Any JSONException is
 * printed and stops parsing at that key, leaving the remaining fields at their defaults.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enrichment {
    public enum EnrichmentType {
        BUTTON,
        SLIDESHOW,
        WEB,
        AUDIO,
        VIDEO,
        MASK;
    }

    /**
     * DisplayType is used to display the contents of the enrichment on zone, fullscreen or both.
     */
    public enum DisplayType {
        DEFAULT,
        ZONE_ONLY,
        FULLSCREEN_ONLY;
    }

    public enum AnimationEffect {
        ALPHA,
        BUMP,
        ROTATE;
    }

    /**
     * Default for both delays of EnrichmentLifeCycle when the JSON omits them; package-private so
     * only this package reads it.
     */
    static final int DEFAULT_TIME_INTERVAL = -1;

    public String id;

    public String name;

    /**
     * MASK is both the default when Type is absent and the fallback for names not matched in
     * getEnrichmentTypeFromJson.
     */
    public EnrichmentType enrichmentType = EnrichmentType.MASK;
    /**
     * Stays null when DisplayType is absent; only a present but unrecognised name maps to DEFAULT.
     */
    public DisplayType displayType;

    public final PlacementZone placementZone = new PlacementZone();
    public final EnrichmentLifeCycle enrichmentLifeCycle = new EnrichmentLifeCycle();
    public final List<AnimationEffect> animationEffectList = new ArrayList<>();

    public SpecificProperties specificProperties;

    public boolean isPermanent;

    public void fillObjectFromJSON(final JSONObject jsonData) {
        try {
            id = jsonData.optString("Id");
            name = jsonData.optString("Name");
            if (jsonData.has("Type")) {
                enrichmentType = getEnrichmentTypeFromJson(jsonData.getString("Type"));
            }
            // True only when Permanent equals 1; an absent key or 0 gives false.
            isPermanent = jsonData.optInt("Permanent") == 1;
            if (jsonData.has("Zone")) {
                placementZone.fillObjectFromJSON(jsonData.getJSONObject("Zone"));
            }
            if (jsonData.has("DisplayType")) {
                displayType = getDisplayTypeFromName(jsonData.getString("DisplayType"));
            }
            if (jsonData.has("LifeCycle")) {
                enrichmentLifeCycle.fillObjectFromJSON(jsonData
                        .getJSONObject("LifeCycle"));
            }
            // An explicit JSON null for Effects is skipped like an absent key. Each entry must be
            // an object with a Type, or getString throws and the rest of the method, including the
            // properties setup, is skipped.
            if (jsonData.has("Effects") && !jsonData.isNull("Effects")) {
                final JSONArray rawAnimationEffects = jsonData
                        .getJSONArray("Effects");
                JSONObject animationEffectObject;
                for (int animationEffectIndex = 0; animationEffectIndex < rawAnimationEffects
                        .length(); animationEffectIndex++) {
                    animationEffectObject = rawAnimationEffects
                            .getJSONObject(animationEffectIndex);
                    animationEffectList
                            .add(getAnimationEffectFromJson(animationEffectObject
                                    .getString("Type")));
                }
            }
            // Created even without a SpecificProperties key, so callers get a typed object with
            // default fields; for example, Type "Audio" with no properties gives an
            // AudioProperties whose flags are false.
            specificProperties = getSpecificPropertyByEnrichmentType(enrichmentType);
            if (jsonData.has("SpecificProperties")) {
                specificProperties.fillObjectFromJSON(jsonData
                        .getJSONObject("SpecificProperties"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private EnrichmentType getEnrichmentTypeFromJson(final String typeName) {
        if (TextUtils.equals(typeName, "Button")) {
            return EnrichmentType.BUTTON;
        }
        // In the JSON, slideshows are named "Diaporama".
        if (TextUtils.equals(typeName, "Diaporama")) {
            return EnrichmentType.SLIDESHOW;
        }
        if (TextUtils.equals(typeName, "Web")) {
            return EnrichmentType.WEB;
        }
        if (TextUtils.equals(typeName, "Audio")) {
            return EnrichmentType.AUDIO;
        }
        if (TextUtils.equals(typeName, "Video")) {
            return EnrichmentType.VIDEO;
        }
        return EnrichmentType.MASK;
    }

    private DisplayType getDisplayTypeFromName(final String type) {
        if (TextUtils.equals(type, "OnlyFullscreen")) {
            return DisplayType.FULLSCREEN_ONLY;
        }
        if (TextUtils.equals(type, "OnlyZone")) {
            return DisplayType.ZONE_ONLY;
        }
        return DisplayType.DEFAULT;
    }

    private AnimationEffect getAnimationEffectFromJson(final String animationEffectName) {
        if (TextUtils.equals(animationEffectName, "Bump")) {
            return AnimationEffect.BUMP;
        }
        if (TextUtils.equals(animationEffectName, "Rotate")) {
            return AnimationEffect.ROTATE;
        }
        return AnimationEffect.ALPHA;
    }

    private SpecificProperties getSpecificPropertyByEnrichmentType(final EnrichmentType enrichmentType) {
        switch (enrichmentType) {
            case BUTTON:
                return new ButtonProperties();
            case SLIDESHOW:
                return new SlideshowProperties();
            case WEB:
                return new WebProperties();
            case AUDIO:
                return new AudioProperties();
            case VIDEO:
                return new VideoProperties();
            case MASK:
            default:
                return new MaskProperties();
        }
    }
}
