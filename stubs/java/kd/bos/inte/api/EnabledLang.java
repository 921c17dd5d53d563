/* Plain stand-in of the host platform: a language enabled for multilingual texts (number e.g. zh_CN, name). */
package kd.bos.inte.api;

public class EnabledLang {

    public String number;
    public String name;

    public EnabledLang(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
