/*
 * Describes one blend effect for display and rendering: icon paths, grouping and sort order, badge
 * flags, an effect type and foreground and background paths. It is Serializable, so instances can
 * be passed whole between components. For bundled effects, icon paths are relative to the assets
 * folder and bitmaps load through the app resources; an online subclass overrides these getters to
 * use extracted files instead.
 */
package com.miribex.blendeffect.effect.spiral;

import android.content.Context;
import android.graphics.Bitmap;

import bitmaps.BitmapUtils;

import java.io.Serializable;

public class EffectRes implements Serializable {
    public String iconPath;
    public boolean isNew;
    public boolean isHot;
    public int groupsort;
    /**
     * Defaults to an empty string, so getGroupname gives "" rather than null until a name is set.
     */
    public String groupname = "";
    public int sort;
    public boolean isRec;
    public String name;
    public String disIconPath;
    /**
     * Every new instance starts as DoubleExposure until setType is called.
     */
    public Type type = Type.DoubleExposure;
    public String fgPath;
    public String bgPath;
    private int width;
    private int height;
    public boolean isOnlineRes;

    public EffectRes() {
    }

    public String getBgPath() {
        return bgPath;
    }

    public Bitmap getBgBitmap(Context context) {
        // The path is passed with the app resources, so it is resolved by the bitmap helper, not
        // read as a plain file path here.
        return BitmapUtils.loadBitmap(context.getResources(), getBgPath());
    }

    public String getDisIconPath() {
        return "file:///android_asset/" + disIconPath;
    }

    public String getFgPath() {
        return fgPath;
    }

    public Bitmap getFgBitmap(Context context) {
        return BitmapUtils.loadBitmap(context.getResources(), getFgPath());
    }

    public String getGroupname() {
        return groupname;
    }

    public int getGroupsort() {
        return groupsort;
    }

    public int getHeight() {
        // Returns a fixed 1080 whatever setHeight stored.
        return 1080;
    }

    public String getIconPath() {
        return "file:///android_asset/" + iconPath;
    }

    public String getName() {
        return name;
    }

    public int getSort() {
        return sort;
    }

    public Type getType() {
        return type;
    }

    public int getWidth() {
        // Returns a fixed 1080 whatever setWidth stored.
        return 1080;
    }

    public boolean isHot() {
        return isHot;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isOnlineRes() {
        return isOnlineRes;
    }

    public boolean isRec() {
        return isRec;
    }

    public void setBgPath(String bgPath) {
        this.bgPath = bgPath;
    }

    public void setDisIconPath(String disIconPath) {
        this.disIconPath = disIconPath;
    }

    public void setFgPath(String fgPath) {
        this.fgPath = fgPath;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public void setGroupsort(int groupsort) {
        this.groupsort = groupsort;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHot(boolean hot) {
        isHot = hot;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setOnlineRes(boolean onlineRes) {
        isOnlineRes = onlineRes;
    }

    public void setRec(boolean rec) {
        isRec = rec;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * DripVideo and DripVideoTA select an mp4 foreground in the online subclass; DripVideo alone
     * is logged there as a video download.
     */
    public enum Type {
        DoubleExposure,
        Drip,
        DripVideo,
        DripVideoTA,
        None,
        Gallery
    }

}
