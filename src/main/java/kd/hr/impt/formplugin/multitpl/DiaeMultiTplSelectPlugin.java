/*
 * Narrows an import template selection list to templates of type IMPT for one or several entities.
 * afterBindData runs a direct query with the same kind of filters and hands the matching templates
 * to the inherited processImportType, falling back to full-source templates when none match.
 * setFilter builds the list filters and fixes the import type from the page cache or from the
 * inherited default choice. hasPermEntity limits the entities to those the current user may use
 * when permission items are given.
 */
package kd.hr.impt.formplugin.multitpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.TemplateApplyScopeServiceHelper;
import kd.hr.impt.formplugin.DiaeTplSelectPlugin;

@ExcludeFromJacocoGeneratedReport
public final class DiaeMultiTplSelectPlugin extends DiaeTplSelectPlugin {

    private static final Log log = LogFactory.getLog(DiaeMultiTplSelectPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        Object formId = this.getView().getFormShowParameter().getCustomParam("formId");
        Object multiEntities = getView().getFormShowParameter().getCustomParam("multiEntities");
        BillList billList =  this.getView().getControl("billlistap");
        // Filters are gathered from the bill list's query filters and the show parameter's list
        // filters before the template conditions are added.
        List<QFilter> list = billList.getQueryFilterParameter().getQFilters();
        ListShowParameter listShowParameter=(ListShowParameter)getView().getFormShowParameter();
        list.addAll(listShowParameter.getListFilterParameter().getQFilters());

        QFilter currentUserRightTpt = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
        if(currentUserRightTpt != null){
            list.add(currentUserRightTpt);
        }


        List<String> formIds = new LinkedList<>();
        // A non-empty multiEntities parameter is split on commas into entity ids, so a,b gives [a,
        // b]; otherwise the single formId parameter is used. Unlike setFilter, no permission check
        // is applied here.
        if(!ObjectUtils.isEmpty(multiEntities)){
            final String[] multiEntitiesArray = HRStringUtils.split((String)multiEntities, true, new char[]{','});
            final List<String> multiEntitiesList = Arrays.asList(multiEntitiesArray);
            formIds.addAll(multiEntitiesList);
        }else{
            formIds.add((String)formId);
        }
        final QFilter multiEntitiesQFilter = new QFilter("entity.id", "in", formIds);
        multiEntitiesQFilter.and("tmpltype","=","IMPT");
        list.add(multiEntitiesQFilter);

        // The empty string in the source list also admits templates with a blank source.
        list.add(new QFilter("source","in",Arrays.asList("normal","external","")));
        list.add(HRQFilterHelper.buildEnable());
        final HRBaseServiceHelper tplHelper = new HRBaseServiceHelper("hies_diaetplseleenti");
        log.info("QFilter_list={}",list.toString());
        DynamicObject[] tplSeArray = tplHelper.query("id,number,importtype", list.toArray(new QFilter[list.size()]));
        // When nothing matches, a second query asks for source full together with the entity
        // filter and the bill list's query filters.
        if(tplSeArray == null || tplSeArray.length == 0){
            List<QFilter> list2 = new ArrayList<>(10);
            list2.add(multiEntitiesQFilter);
            list2.addAll(billList.getQueryFilterParameter().getQFilters());
            list2.add(new QFilter("source","in", Collections.singletonList("full")));
            log.info("QFilter_list2={}",list2.toString());
            tplSeArray = tplHelper.query("id,number,importtype", list2.toArray(new QFilter[list2.size()]));
        }
       processImportType(tplSeArray);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        Object formId = this.getView().getFormShowParameter().getCustomParam("formId");
        Object multiEntities = getView().getFormShowParameter().getCustomParam("multiEntities");

        List<QFilter> list = new LinkedList<>();
        list.addAll(e.getQFilters());

        List<String> formIds = new LinkedList<>();
        if(!ObjectUtils.isEmpty(multiEntities)){
            List<String> hasPermEntity = hasPermEntity();
            formIds.addAll(hasPermEntity);
        }else{
            formIds.add((String)formId);
        }
        final QFilter multiEntitiesQFilter = new QFilter("entity.id", "in", formIds);
        multiEntitiesQFilter.and("tmpltype","=","IMPT");
        list.add(multiEntitiesQFilter);

        // An import type already held in the page cache is reused. Otherwise the inherited default
        // is chosen from the filters so far, with the flag telling whether the event brought
        // filters of its own, and the chosen type is written to the model before the view is
        // refreshed.
        String importtype = this.getPageCache().get("importtype");
        if(StringUtils.isEmpty(importtype)){

            importtype = getDefaultSelected(list,!ObjectUtils.isEmpty(e.getQFilters()));

            getModel().setValue("importtype",importtype);
            getView().updateView("importtype");
        }
        list.add(new QFilter("importtype","=",importtype));

        list.add(new QFilter("source","in",Arrays.asList("normal","external","")));
        list.add(HRQFilterHelper.buildEnable());

        log.info("setFilter,QFilters_list:{}",list);
        QFilter currentUserRightTpt = TemplateApplyScopeServiceHelper.getCurrentUserTemplate();
        if(currentUserRightTpt != null){
            list.add(currentUserRightTpt);
        }

        // The built list replaces the event's custom filters, and descending order puts the
        // highest numbers first.
        e.setCustomQFilters(list);
        e.setOrderBy("number desc");
    }

    /**
     * Returns the entity ids the list may show: all of multiEntities when multiEntiPermit is
     * empty, otherwise only the entities whose permission item the current user holds in the show
     * parameter's app.
     */
    private List<String> hasPermEntity(){
        FormShowParameter parentP = this.getView().getFormShowParameter();
        String multiEntities = (String) parentP.getCustomParam("multiEntities");
        String multiEntiPermit = (String) parentP.getCustomParam("multiEntiPermit");
        log.info("hasPermEntity_multiEntiPermit:{}",multiEntiPermit);
        if(HRStringUtils.isEmpty(multiEntiPermit)){
            String[] items = HRStringUtils.split(multiEntities, true, new char[]{','});
            return Arrays.asList(items);
        }
        String[] items = HRStringUtils.split(multiEntiPermit, true, new char[]{','});
        List<String> result=new ArrayList<>(items.length);
        for(String item:items){
            // Each permission entry must read entity id, colon, permission item id; for example
            // a:p1,b:p2 with only p1 granted yields [a].
            String[] split = HRStringUtils.split(item, true, new char[]{':'});
            String permissionItemId=split[1];
            boolean checkPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), parentP.getAppId(), split[0], permissionItemId);
            if(checkPermission){
                result.add(split[0]);
            }
        }
        log.info("hasPermEntity_result:{}",result);
        return result;
    }


}
