/*
 * Lets the user choose between two panels as the way to generate a template file, then hands that
 * choice back to the calling form. Clicking a panel gives it a thick themed border, resets the
 * other panel to a thin grey one, and writes the clicked panel's key into the temptype field.
 * After data binding the system panel is selected by default. When the OK operation runs, the
 * temptype value is checked, then returned to the parent together with the isImport value the
 * caller passed in, and the dialog closes.
 */
package kd.hr.impt.formplugin;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 模板文件生成方式
 */
@ExcludeFromJacocoGeneratedReport
public final class TemplateGenTypePlugin extends HRDataBaseEdit implements ClickListener {

    /**
     * The two panel keys double as the temptype values, so the parent always receives one of these
     * two strings.
     */
    private static final String SYS_GEN = "flexpanel_sys";
    private static final String LOC_GEN = "flexpanel_loc";
    private static final String BTN_OK = "btnok";
    private static final String TEMPLATE_TYPE = "temptype";
    /**
     * Key read from the show parameter's custom params and echoed back under the same name.
     */
    private static final String IS_IMPORT = "isImport";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the panels as click targets is what routes panel clicks into click().
        this.addClickListeners(SYS_GEN, LOC_GEN);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Preselects the system panel, which also sets temptype, so an untouched dialog already
        // carries a valid choice.
        changeBGColour((Container) getControl(SYS_GEN), (Container) getControl(LOC_GEN));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        // Only the OK operation is intercepted; every other operation passes through untouched.
        if (BTN_OK.equals(operate.getOperateKey())) {
            String tempType = (String) this.getModel().getValue(TEMPLATE_TYPE);
            if (StringUtils.isEmpty(tempType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择模板生成方式。",
                        "TemplateGenTypePlugin_0", "hrmp-hies-import"));
                // Cancelling the operation keeps the dialog open so the user can pick a panel.
                args.setCancel(true);
                return;
            }
            // Passed back as given; Map.get yields null when the caller supplied no isImport.
            String isImport = (String) this.getView().getFormShowParameter().getCustomParams().get(IS_IMPORT);
            Map<String, String> returnData = Maps.newHashMapWithExpectedSize(2);
            returnData.put(IS_IMPORT, isImport);
            returnData.put(TEMPLATE_TYPE, tempType);
            // Data is handed to the parent before the view is closed.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control container = (Control) evt.getSource();
        String panelKey = container.getKey();
        // Clicks from any other control are ignored.
        if (!SYS_GEN.equals(panelKey) && !LOC_GEN.equals(panelKey)) {
            return;
        }
        Container anotherContainer;
        // Example: clicking flexpanel_loc highlights it and resets flexpanel_sys, and clicking
        // flexpanel_sys does the reverse.
        if (SYS_GEN.equals(panelKey)) {
            anotherContainer = (Container) getControl(LOC_GEN);
        } else {
            anotherContainer = (Container) getControl(SYS_GEN);
        }
        changeBGColour((Container) container, anotherContainer);
    }

    /**
     * 选中的面板边框变为主题色，另一个面板恢复默认边框
     *
     * @param choosePanel 选中的面板
     * @param anotherPanel 非选中面板
     */
    private void changeBGColour(Container choosePanel, Container anotherPanel) {
        // 改变选中的面板的边框
        Map<String, Object> map = new HashMap<>();
        // Builds a nested style map that sets the same themed border value under all four border
        // keys.
        Map<String, Object> borderMap = Maps.newHashMapWithExpectedSize(4);
        borderMap.put("r", "2px_solid_themeColor");
        borderMap.put("b", "2px_solid_themeColor");
        borderMap.put("t", "2px_solid_themeColor");
        borderMap.put("l", "2px_solid_themeColor");
        Map<String, Object> styleMap = Maps.newHashMapWithExpectedSize(1);
        styleMap.put("b", borderMap);
        map.put("s", styleMap);
        // The style is both stored on the control object and pushed to the client through
        // updateControlMetadata.
        choosePanel.setCustomProperties(map);
        this.getView().updateControlMetadata(choosePanel.getKey(), map);
        // The selection lives in the model rather than in a field, so beforeDoOperation reads it
        // back from temptype.
        this.getModel().setValue(TEMPLATE_TYPE, choosePanel.getKey());

        // 另一个面板恢复默认边框
        Map<String, Object> mapAnother = new HashMap<>();
        Map<String, Object> anotherBorderMap = Maps.newHashMapWithExpectedSize(4);
        // Resets the other panel to the thin grey border value.
        anotherBorderMap.put("r", "1px_solid_#d9d9d9");
        anotherBorderMap.put("b", "1px_solid_#d9d9d9");
        anotherBorderMap.put("t", "1px_solid_#d9d9d9");
        anotherBorderMap.put("l", "1px_solid_#d9d9d9");
        Map<String, Object> anotherStyleMap = Maps.newHashMapWithExpectedSize(1);
        anotherStyleMap.put("b", anotherBorderMap);
        mapAnother.put("s", anotherStyleMap);
        anotherPanel.setCustomProperties(mapAnother);
        this.getView().updateControlMetadata(anotherPanel.getKey(), mapAnother);
    }
}
