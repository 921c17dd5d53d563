/*
 * Extends the New operation so that a new import template is bound to a business object.
 * createNewData copies the number of the selected bizobject into the parent view's show parameters
 * under bindEntityId. initListShowParameter reads that value back from the current view's show
 * parameters, falling back to the page cache, and passes it to the form about to be shown.
 */
package kd.hr.impt.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.operate.New;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 导入模板 菜单下列表界面的新增插件
 */
@ExcludeFromJacocoGeneratedReport
public final class DiaeNewImportTemplate extends New {

    private static final String BINDENTITYID = "bindEntityId";

    @Override
    protected void createNewData(IFormView parentView) {

        IDataModel model = parentView.getService(IDataModel.class);

        DynamicObject bizObj = (DynamicObject) model.getValue("bizobject");
        // The value is set only when a business object is selected; otherwise the earlier
        // parameter value stays as it is.
        if (bizObj != null) {
            // 绑定业务对象
            parentView.getFormShowParameter().setCustomParam(BINDENTITYID,
                bizObj.get("number"));
        }
        super.createNewData(parentView);
    }

    @Override
    protected void initListShowParameter(final FormShowParameter showParameter) {
        super.initListShowParameter(showParameter);
        String bindEntityId = getView().getFormShowParameter().getCustomParam(BINDENTITYID);
        // A null or whitespace-only parameter, such as "  ", falls back to the page cache value.
        if (StringUtils.isBlank(bindEntityId)) {
            // 从页面缓存获取
            IPageCache pageCache = this.getView().getService(IPageCache.class);
            bindEntityId = pageCache.get("_IMPORTTEMPLATETREELIST_BIZOBJID_");
        }
        // If neither source gives a non-blank value, the new show parameter gets no bindEntityId.
        if (StringUtils.isNotBlank(bindEntityId)) {
            showParameter.setCustomParam(BINDENTITYID, bindEntityId);
        }
    }

}
