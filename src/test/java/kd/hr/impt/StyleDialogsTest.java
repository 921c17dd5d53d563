/*
 * The style dialogs in the form runtime, opened and used as the example host does: the field style
 * editor returns the styles, field order and merge groups of its entity tabs, the group naming
 * dialog returns its prefilled name with the index and fields it was given, and the colour palette
 * returns the clicked swatch's colour with the transparency.
 */
package kd.hr.impt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.hr.impt.example.ExampleHost;
import kd.hr.impt.example.StyleCommands;

class StyleDialogsTest {

    @BeforeEach
    void context() {
        RequestContext.set(ExampleHost.demoContext());
    }

    @Test
    void fieldStyleEditorReturnsEachTabsStyleOrderAndMerge() {
        JSONObject returned = (JSONObject) StyleCommands.fieldStyle(Arrays.asList("demo_person", "demo_dept"),
            "name=#ff0000", "Identity=number,name");

        assertEquals("#ff0000", returned.getJSONObject("fieldstyle").getJSONObject("demo_person")
            .getJSONObject("name").getString("colorvalue"));
        assertEquals(new JSONObject(), returned.getJSONObject("fieldstyle").getJSONObject("demo_dept"));
        assertEquals("[\"number\",\"name\",\"birthday\",\"gender\",\"dept\"]",
            returned.getJSONObject("fieldorder").getString("demo_person"));
        assertEquals("[\"number\",\"name\",\"parent\",\"enable\"]", returned.getJSONObject("fieldorder").getString("demo_dept"));
        assertEquals("{\"Identity\":[\"number\",\"name\"]}", returned.getJSONObject("fieldmerge").getString("demo_person"));
        assertNull(returned.getJSONObject("fieldmerge").get("demo_dept"));
    }

    @Test
    void groupNamingReturnsThePrefilledNameWithIndexAndFields() {
        Map<?, ?> returned = (Map<?, ?>) StyleCommands.groupName("Contact", "2", "number,name", null);

        assertEquals("Contact", returned.get("data"));
        assertEquals("2", returned.get("index"));
        assertEquals("number,name", returned.get("mergeFields"));
    }

    @Test
    void colourPaletteReturnsTheClickedSwatchAndTransparency() {
        Map<?, ?> returned = (Map<?, ?>) StyleCommands.colorPalette("buttonap13", null);

        assertEquals("#0000ff", returned.get("colorvalue"));
        assertEquals("0", returned.get("transparency"));
    }
}
