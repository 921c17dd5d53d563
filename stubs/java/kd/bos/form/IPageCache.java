/* Plain stand-in of the host platform: string key/value cache that lives as long as one page. */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
