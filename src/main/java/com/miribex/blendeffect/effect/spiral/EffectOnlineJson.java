/*
 * Mirrors the content server's effect list as plain beans that fastjson fills through their
 * setters, so field names such as sort_num and data_zip have to match the JSON keys.
 * EffectManagerNew parses a body into this type, walks data and then each group's conf, and turns
 * every entry into one EffectOnlineRes. The beans hold raw values only: flags stay ints and
 * version bounds stay strings until EffectManagerNew interprets them.
 */
package com.miribex.blendeffect.effect.spiral;

import java.util.List;

/**
 * The effect list answer of the content server, as parsed by fastjson.
 */
public class EffectOnlineJson {
    /**
     * Null when the body has no data key, which makes the manager's loop throw and the load fail.
     */
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /** One group: its name, order, type hint (desc) and effects. */
    public static class DataBean {
        private String name;
        /**
         * Group order; copied into each effect's groupsort and sorted ascending.
         */
        private int sort_num;
        /**
         * When non-empty and equal to DoubleExposure, Drip, DripVideo or DripVideoTA, it overrides
         * the type derived from name; any other value leaves that type.
         */
        private String desc;
        /**
         * The group's effects; each becomes one online effect unless the version or device checks
         * filter it out.
         */
        private List<ConfBean> conf;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSort_num() {
            return sort_num;
        }

        public void setSort_num(int sort_num) {
            this.sort_num = sort_num;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public List<ConfBean> getConf() {
            return conf;
        }

        public void setConf(List<ConfBean> conf) {
            this.conf = conf;
        }

        /** One effect of a group: its material, order, flags and version range. */
        public static class ConfBean {
            private MaterialBean material;
            /**
             * Order within the group, copied to the effect's sort.
             */
            private int sort_num;
            /**
             * Flags kept as ints: 0 becomes false and any other value true when copied.
             */
            private int is_hot;
            private int is_new;
            private int is_rec;
            /**
             * Inclusive app version-code bounds as decimal strings; null or empty means no bound,
             * and a value that is not an integer leaves the effect in.
             */
            private String min_version;
            private String max_version;

            public MaterialBean getMaterial() {
                return material;
            }

            public void setMaterial(MaterialBean material) {
                this.material = material;
            }

            public int getSort_num() {
                return sort_num;
            }

            public void setSort_num(int sort_num) {
                this.sort_num = sort_num;
            }

            public int getIs_hot() {
                return is_hot;
            }

            public void setIs_hot(int is_hot) {
                this.is_hot = is_hot;
            }

            public int getIs_new() {
                return is_new;
            }

            public void setIs_new(int is_new) {
                this.is_new = is_new;
            }

            public int getIs_rec() {
                return is_rec;
            }

            public void setIs_rec(int is_rec) {
                this.is_rec = is_rec;
            }

            public String getMin_version() {
                return min_version;
            }

            public void setMin_version(String min_version) {
                this.min_version = min_version;
            }

            public String getMax_version() {
                return max_version;
            }

            public void setMax_version(String max_version) {
                this.max_version = max_version;
            }
        }

        /** The effect's name, thumbnail (image), list icon (icon) and zip URL. */
        public static class MaterialBean {
            private String name;
            /**
             * image becomes the effect's disIconPath, and icon becomes its iconPath.
             */
            private String image;
            private String icon;
            /**
             * Copied to the effect's zipUri.
             */
            private String data_zip;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getImage() {
                return image;
            }

            public void setImage(String image) {
                this.image = image;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            public String getData_zip() {
                return data_zip;
            }

            public void setData_zip(String data_zip) {
                this.data_zip = data_zip;
            }
        }
    }
}
