/* Plain stand-in of the host platform: the cache of one app. */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    void put(String key, Object value);

    // The value as the given type; a value stored in another form is converted through JSON.
    <T> T get(String key, Class<T> type);

    void remove(String key);
}
