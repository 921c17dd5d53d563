/*
 * Orders rows into batches so that each row comes after the rows it depends on. The constructor
 * records every row id from mainField, then buildGraph adds a parent-to-child edge for each
 * dependency field whose value is another row's id, counting in-degrees and keeping a reverse
 * child-to-parent map. Values naming no row in the data only mark the row as having an external
 * dependency. sortWithGrouping runs a level-by-level Kahn sort on a copy of the in-degrees and
 * throws HRException with a traced path for each stuck node when a cycle remains; findCyclePath
 * does that tracing over the reverse map.
 */
package kd.hr.impt.core.preSortStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.exception.HRException;

public class TopologicalSortGrouping {
    // 图的邻接表 key是父节点id，value是其子节点id列表
    private Map<String, List<String>> graph;
    // 每个ID的入度表
    private Map<String, Integer> inDegree;
    // 反向图，用于查找节点的所有父亲
    private Map<String, List<String>> reverseGraph;
    // 所有数据ID的集合
    private Set<String> allDataIds;
    // 依赖于外部单据ID的节点
    private Set<String> externalDependencyNodes;
    private String mainField;

    /**
     * Ids are compared as strings from String.valueOf, so a missing mainField becomes "null" and
     * duplicate ids collapse into one node.
     */
    public TopologicalSortGrouping(List<Map<String, Object>> data, List<String> dependencyFields,String mainField) {
        this.graph = new HashMap<>();
        this.inDegree = new HashMap<>();
        this.reverseGraph = new HashMap<>();
        this.allDataIds = new HashSet<>(16);
        this.externalDependencyNodes = new HashSet<>();
        this.mainField = mainField;
        for (Map<String, Object> item : data) {
            // allDataIds must be complete before buildGraph runs, because it decides whether a
            // parent value is internal.
            this.allDataIds.add(String.valueOf(item.get(mainField)));
        }
        buildGraph(data, dependencyFields);
    }

    /**
     * 构建图结构，同时识别外部依赖
     */
    private void buildGraph(List<Map<String, Object>> data, List<String> dependencyFields) {
        // 初始化入度表
        for (Map<String, Object> item : data) {
            String itemId = String.valueOf(item.get(mainField));
            // Every row starts at zero, so rows without an internal parent land in the first
            // batch.
            inDegree.put(itemId, 0);
        }

        // 构建图并识别外部依赖
        for (Map<String, Object> item : data) {
            String itemId = String.valueOf(item.get(mainField));
            // 依赖字段可有多个
            for (String field : dependencyFields) {
                Object parentIdObj = item.get(field);
                if (parentIdObj != null) {
                    String parentId = String.valueOf(parentIdObj);

                    // 检查父节点是否存在于数据中
                    if (!allDataIds.contains(parentId)) {
                        // 记录依赖于外部单据的节点，但不作为错误
                        externalDependencyNodes.add(itemId);
                        // Skips only this field; the row's other dependency fields are still
                        // checked.
                        continue;
                    }

                    // 添加到图中，使用有向图，parentId -> itemId
                    graph.computeIfAbsent(parentId, k -> new ArrayList<>()).add(itemId);
                    // A row naming the same parent in two fields gets two edges and in-degree 2,
                    // which the sort decrements twice. A row naming itself gets an edge to itself,
                    // never reaches zero and is reported as a cycle.
                    inDegree.put(itemId, inDegree.get(itemId) + 1);

                    // 构建反向图
                    reverseGraph.computeIfAbsent(itemId, k -> new ArrayList<>()).add(parentId);
                }
            }
        }

    }

    /**
     * 返回按批次次分组的排序结果
     *
     * @return 每个元素表示一批次单据 ,List<List:[childrenId],[childrenId01],[childrenId02]>
     */
    public List<List<String>> sortWithGrouping() throws Exception {
        // Works on a copy so this.inDegree keeps the full node count used for the cycle check
        // below.
        Map<String, Integer> inDegreeCopy = new HashMap<>(this.inDegree);
        Queue<String> zeroInDegree = new LinkedList<>();

        // 找出所有入度为0的节点
        for (Map.Entry<String, Integer> entry : inDegreeCopy.entrySet()) {
            if (entry.getValue() == 0) {
                zeroInDegree.offer(entry.getKey());
            }
        }

        List<List<String>> groupedOrder = new ArrayList<>();
        if (!externalDependencyNodes.isEmpty()) {
        }

        // 拓扑排序主循环
        while (!zeroInDegree.isEmpty()) {
            // The queue size is taken before the loop, so nodes freed during this batch wait for
            // the next one. Example: edges A→B, A→C, B→D give [A], [B, C], [D]. Order within a
            // batch follows map iteration and queue order, not input order.
            int levelSize = zeroInDegree.size();
            List<String> currentLevel = new LinkedList<>();

            for (int i = 0; i < levelSize; i++) {
                String node = zeroInDegree.poll();
                currentLevel.add(node);

                // 更新相邻节点的入度
                if (graph.containsKey(node)) {
                    for (String neighbor : graph.get(node)) {
                        inDegreeCopy.put(neighbor, inDegreeCopy.get(neighbor) - 1);

                        // 如果相邻节点的入度变为0，加入队列
                        if (inDegreeCopy.get(neighbor) == 0) {
                            zeroInDegree.offer(neighbor);
                        }
                    }
                }
            }

            if (!currentLevel.isEmpty()) {
                groupedOrder.add(currentLevel);
            }
        }

        // 检查是否存在循环依赖
        Set<String> processedNodes = new HashSet<>();
        for (List<String> group : groupedOrder) {
            for (String nodeId : group) {
                processedNodes.add(nodeId);
            }
        }

        // 检查是否有未处理的节点（这些节点形成了循环依赖），预期处理的节点数量应该等于排序算法初始化时的所有节点数量
        //这已经包括了 所有 ID，无论是正常的还是外部依赖的。因此，它可以作为检测循环依赖的合理基准
        int expectedProcessed = inDegree.size();
        if (processedNodes.size() != expectedProcessed) {
            // 找出未处理的节点
            List<String> unprocessedNodes = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : inDegreeCopy.entrySet()) {
                if (entry.getValue() > 0) {
                    unprocessedNodes.add(entry.getKey());
                }
            }

            // 详细记录每个循环依赖节点及其依赖路径
            StringBuilder cycleInfo = new StringBuilder(ResManager.loadKDString("存在循环依赖关系，无法排序", "PreSortStoreManager_2",
                "hrmp-hies-import", new Object[] {}));
            cycleInfo.append("\n");
            cycleInfo.append(ResManager.loadKDString("循环依赖检测结果:", "PreSortStoreManager_6", "hrmp-hies-import", new Object[] {}));
            cycleInfo.append("\n");

            for (String node : unprocessedNodes) {
                cycleInfo.append(ResManager.loadKDString("节点", "PreSortStoreManager_4", "hrmp-hies-import", new Object[] {})).append(" ").append(node).append(" ")
                    .append(ResManager.loadKDString("存在循环依赖，依赖路径:", "PreSortStoreManager_5", "hrmp-hies-import", new Object[] {}));
                // A fresh visited set and path are passed for each node, so every reported node is
                // traced independently.
                List<String> path = findCyclePath(node, new HashSet<>(), new ArrayList<>());
                if (!path.isEmpty()) {
                    cycleInfo.append(path.toString());
                } else {
                    cycleInfo.append(
                        ResManager.loadKDString("无法确定具体路径", "PreSortStoreManager_3", "hrmp-hies-import", new Object[] {}));
                }
                cycleInfo.append("\n");
            }

            throw new HRException(cycleInfo.toString());
        }

        return groupedOrder;
    }

    /**
     * 找到形成循环的具体路径
     */
    private List<String> findCyclePath(String startNode, Set<String> visited, List<String> path) {
        // Example: A's parent is B and B's parent is A. Starting at A gives path [A], then [A, B];
        // A is found at index 0, so [A, B, A] is returned.
        if (path.contains(startNode)) {
            // 找到循环，返回循环路径
            List<String> cyclePath = new LinkedList<>();
            int startIndex = path.indexOf(startNode);
            for (int i = startIndex; i < path.size(); i++) {
                cyclePath.add(path.get(i));
            }
            cyclePath.add(startNode); // 闭合循环
            return cyclePath;
        }

        // visited is shared by all branches of one trace, so a node already reached by a dead-end
        // branch is not explored again.
        if (visited.contains(startNode)) {
            return new ArrayList<>();
        }

        visited.add(startNode);
        path.add(startNode);

        // 使用反向图沿父节点查找循环
        if (reverseGraph.containsKey(startNode)) {
            for (String parent : reverseGraph.get(startNode)) {
                // 只检查内部节点的循环依赖，跳过外部依赖
                if (allDataIds.contains(parent)) {
                    // Each branch gets its own copy of path, so sibling branches do not see each
                    // other's nodes.
                    List<String> subPath = findCyclePath(parent, visited, new ArrayList<>(path));
                    if (!subPath.isEmpty()) {
                        return subPath;
                    }
                }
            }
        }

        return new ArrayList<>();
    }
}
