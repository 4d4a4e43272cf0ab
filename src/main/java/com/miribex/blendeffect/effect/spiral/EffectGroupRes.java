package com.miribex.blendeffect.effect.spiral;

import java.util.List;

/**
 * One named group of effects: a home tab / editor tab and its items.
 */
public class EffectGroupRes {
    private final String name;
    private final List<EffectRes> effectResList;

    public EffectGroupRes(String name, List<EffectRes> effectResList) {
        this.name = name;
        this.effectResList = effectResList;
    }

    public String getName() {
        return name;
    }

    public List<EffectRes> getEffectResList() {
        return effectResList;
    }
}
