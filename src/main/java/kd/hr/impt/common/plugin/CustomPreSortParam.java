/*
 * Plain holder for custom pre-sort settings: a map from a string key to a set of column names,
 * plus two string sets. The sets start as empty HashSets, so callers can add to them directly,
 * while preSortColumns stays null until set. Setters replace references without copying.
 */
package kd.hr.impt.common.plugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @description 自定义预排序参数包
 */
public class CustomPreSortParam {

    private Map<String, Set<String>> preSortColumns;

    /**
     * The capacity of 8 is only a starting size; the set grows as entries are added.
     */
    private Set<String> analysisBillDataIsNewOrUpdateEntity = new HashSet<>(8);

    private Set<String> excludeEntity = new HashSet<>(8);

    public Map<String, Set<String>> getPreSortColumns() {
        return preSortColumns;
    }

    public void setPreSortColumns(Map<String, Set<String>> preSortColumns) {
        this.preSortColumns = preSortColumns;
    }

    public Set<String> getAnalysisBillDataIsNewOrUpdateEntity() {
        return analysisBillDataIsNewOrUpdateEntity;
    }

    public void setAnalysisBillDataIsNewOrUpdateEntity(Set<String> analysisBillDataIsNewOrUpdateEntity) {
        this.analysisBillDataIsNewOrUpdateEntity = analysisBillDataIsNewOrUpdateEntity;
    }

    public Set<String> getExcludeEntity() {
        return excludeEntity;
    }

    public void setExcludeEntity(Set<String> excludeEntity) {
        this.excludeEntity = excludeEntity;
    }
}
