/*
 * Serves a color picker dialog. Each swatch button carries its color inside Base64-encoded JSON
 * custom styles, and clicking a swatch copies that color's content into the colorvalue field.
 * Pressing the confirm button sends colorvalue and transparency back to the opener as a string
 * map, so the chosen value must already be in the model before confirming.
 */
package kd.hr.impt.formplugin.fieldstyle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public final class ColorPaletteFormPlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"buttonap", "buttonap1", "buttonap2", "buttonap3", "buttonap4", "buttonap5", "buttonap6", "buttonap7", "buttonap8", "buttonap9", "buttonap10", "buttonap11", "buttonap12", "buttonap13", "buttonap14", "buttonap15", "buttonap16", "buttonap17", "buttonap18", "buttonap19", "buttonap20", "buttonap21", "buttonap22", "buttonap23", "buttonap24", "buttonap25", "buttonap26", "buttonap27", "buttonap28", "buttonap29", "buttonap30", "buttonap31", "buttonap32", "buttonap33", "buttonap34", "buttonap35", "buttonap36", "buttonap37", "buttonap38", "buttonap39", "buttonap40", "buttonap41","btnok"});
    }

    @Override
    public void click(EventObject eventObject) {
        // Only buttons without an operation key are treated as swatches; the confirm button has
        // one and is handled in beforeClick instead.
        final String operationKey = ((Button) eventObject.getSource()).getOperationKey();
        if(operationKey != null){
            return;
        }
        String customeStyles = ((Button) eventObject.getSource()).getCustomeStyles();
        // Custom styles are Base64 text of a JSON object, and its content entry is the color
        // written to the model.
        JSONObject bg = (JSONObject) JSON.parse(new String(Base64.getDecoder().decode(customeStyles)));
        String content = bg.getString("content");
        this.getModel().setValue("colorvalue", content);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        final String operationKey = ((Button) evt.getSource()).getOperationKey();
        if(operationKey != null && operationKey.equals("btnok")){
            Map<String,String> map=new HashMap<>();
            // Both fields are read with toString, so each must be non-null when confirming.
            map.put("colorvalue",this.getModel().getValue("colorvalue").toString());
            map.put("transparency",this.getModel().getValue("transparency").toString());
            getView().returnDataToParent(map);
        }
    }
}
