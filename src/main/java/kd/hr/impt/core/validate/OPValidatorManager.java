/*
 * Routes the bills of a serial-mode import to the operation validators that run the operation as a
 * check. Bills whose data holds more than one entity key go together to MultiOPValidator. The rest
 * are grouped by main entity, and each group goes to SingleDelOPValidator for a delete template or
 * to SingleOPValidator otherwise. Every validator gets the shared parameters before validate and
 * writes to the context's import log.
 */
package kd.hr.impt.core.validate;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.dto.DataValidateParams;

/**
 * 操作校验器管理
 *
 */
public class OPValidatorManager {

    /**
     * 分组单据数据，并以不同方式处理校验
     *
     * @param tempBilldatas       临时单据数据
     * @param importStart         导入初始化对象
     * @param dataValidateParams  参数的组装对象
     */
    public static void dealOPValidate(List<ImportBillData> tempBilldatas, ImportStart importStart,
                                      DataValidateParams dataValidateParams) {
        ImportContext importContext = importStart.getImportContext();
        // 非串行模式无需处理
        if (!importContext.isSerialModel()) {
            return;
        }
        if (importContext.issMPartInstore()){
            return;
        }
        // 多单据体
        List<ImportBillData> multiDatas = new LinkedList<>();
        // 单单据体
        List<ImportBillData> singleDatas = new LinkedList<>();
        Iterator<ImportBillData> iterator = tempBilldatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData next = iterator.next();
            // The data map is keyed by entity, so a size above one means the bill carries several
            // entities; an empty map counts as single.
            if (next.getData().size() > 1) {
                multiDatas.add(next);
            } else {
                singleDatas.add(next);
            }
        }

        if (CollectionUtils.isNotEmpty(multiDatas)) {
            MultiOPValidator multiOPValidator = new MultiOPValidator();
            multiOPValidator.setCustomParams(dataValidateParams);
            multiOPValidator.validate(multiDatas, importContext.getImportLog());
        }

        if (CollectionUtils.isNotEmpty(singleDatas)) {
            // 按主实体分组处理
            Map<String, java.util.List<ImportBillData>> groupedDatas = singleDatas.stream().collect(Collectors.groupingBy(item -> item.getMainEntityId(), Collectors.toList()));
            groupedDatas.forEach((key, val) -> {
                // The delete-template flag is the same for every group and only chooses which
                // validator class handles it.
                if (dataValidateParams.isDeleteTemplate()) {
                    SingleDelOPValidator singleDelOPValidator = new SingleDelOPValidator();
                    singleDelOPValidator.setCustomParams(dataValidateParams);
                    singleDelOPValidator.validate(val, importContext.getImportLog());
                } else {
                    SingleOPValidator singleOPValidator = new SingleOPValidator();
                    singleOPValidator.setCustomParams(dataValidateParams);
                    singleOPValidator.validate(val, importContext.getImportLog());
                }
            });
        }
    }
}
