/* Plain stand-in of the host platform: the enabled languages are simplified Chinese and English. */
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

public class InteService implements IInteService {

    @Override
    public List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        langs.add(new EnabledLang("zh_CN", "简体中文"));
        langs.add(new EnabledLang("en_US", "English"));
        return langs;
    }
}
