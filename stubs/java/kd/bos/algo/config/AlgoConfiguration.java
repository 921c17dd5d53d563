/*
 * Plain stand-in of the host platform: settings of the DataSet engine. MM_LIMIT_GLOBALMAXCELLS is
 * the number of cells kept in memory, read from the system property of the same key.
 */
package kd.bos.algo.config;

public class AlgoConfiguration {

    public static final ConfigItem MM_LIMIT_GLOBALMAXCELLS = new ConfigItem("algo.mm.limit.globalmaxcells", 1000000);

    /** One setting: a system property with a default. */
    public static class ConfigItem {

        private final String key;
        private final int defaultValue;

        ConfigItem(String key, int defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public int getInt() {
            return Integer.getInteger(key, defaultValue);
        }
    }
}
