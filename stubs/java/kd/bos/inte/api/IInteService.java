/* Plain stand-in of the host platform: internationalisation settings (implemented by InteService). */
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getMultiLangEnabledLang();
}
