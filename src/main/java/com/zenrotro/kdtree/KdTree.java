/*
 * Builds a static k-d tree from a map of coordinate arrays to values and answers
 * k-nearest-neighbour queries over it. buildTree splits each level at the median along an axis
 * that cycles with depth, sorting with one shared AxisComparator and counting nodes in size.
 * nearest runs the recursive search, which narrows a HyperRect for each branch and collects
 * candidates in a BoundedPriorityQueue whose head is the farthest node kept so far.
 */
package com.zenrotro.kdtree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Kd-tree 是一种存储点的轴对齐二叉树，在构造过程中按中位数一次性构建结构。
 */

public class KdTree<T> {

    /**
     * Number of nodes made by buildTree; when it is zero, nearest returns an empty list.
     */
    private int size;

    final private int dimensions;

    /**
     * One instance serves every buildTree level. It is set to null after construction, so
     * buildTree can run only inside the constructor.
     */
    private AxisComparator comparator;

    KdNode<T> root;

    /**
     * 构造一个给定维度的 Kd 树并初始化内容，注意，KdTree 是一个静态容器，如果需要改变，需要重新构建一棵树
     * 添加n维点，即n个实数，dimensions是double[]的长度；
     *
     * @param dimensions 节点维度
     * @param itemMap    一个含有itemkey和itemvalue的map
     */
    public KdTree(int dimensions, Map<double[], T> itemMap) {
        this.dimensions = dimensions;
        this.comparator = new AxisComparator();
        // Map keys that are double[] compare by identity, so two arrays with equal contents both
        // become nodes. Each key needs at least dimensions entries, and dimensions must be
        // positive when the map is not empty, because buildTree takes the depth modulo it.
        Set<Map.Entry<double[], T>> entrySet = itemMap.entrySet();
        ArrayList<Map.Entry<double[], T>> nodeList =
                new ArrayList<Map.Entry<double[], T>>(entrySet);
        //构建kdtree
        this.root = buildTree(nodeList, 0);
        //销毁比较器
        this.comparator = null;
    }

    private KdNode<T> buildTree(ArrayList<Map.Entry<double[], T>> nodeList, int depth) {
        KdNode<T> node = null;
        if (nodeList.size() != 0) {
            comparator.setAxis(depth);
            // The sort must finish before the recursive calls below, because they reset the shared
            // comparator's axis. Collections.sort is stable, so entries tied on this axis keep
            // their earlier order.
            Collections.sort(nodeList, comparator);
            int median;
            // For even sizes the lower middle is taken: 4 entries give index 1 and 5 entries give
            // index 2. Entries before it, which are not above the pivot on this axis, form the
            // left subtree, and entries after it form the right.
            if (nodeList.size() % 2 == 0) {
                median = nodeList.size() / 2 - 1;
            } else {
                median = (nodeList.size() + 1) / 2 - 1;
            }
            // The Point constructor copies the key array, so changing the array after construction
            // does not move the node.
            node = new KdNode<T>(new Point(nodeList.get(median).getKey()),
                    nodeList.get(median).getValue());
            size++;
            // The axis passed down is already wrapped: with 3 dimensions it goes 0,1,2,0. search
            // gets the same axis from its unwrapped depth by taking depth % dimensions.
            node.setLeft(this.buildTree(
                    new ArrayList<Map.Entry<double[], T>>(
                            nodeList.subList(0, median)),
                    (depth + 1) % dimensions));
            node.setRight(this.buildTree(
                    new ArrayList<Map.Entry<double[], T>>(
                            nodeList.subList(median + 1, nodeList.size())),
                    (depth + 1) % dimensions));
        }
        return node;
    }

    /**
     * 给出点的k个最近邻居
     *
     * @param key   必须含有正确的维度
     * @param count 找到最近邻居的数量
     * @throws KdTreeException 维度不符时
     */
    public List<T> nearest(double[] key, int count) throws KdTreeException {
        List<T> nearest;
        // The dimension check runs only after these cases, so a key of the wrong length with count
        // 0, or on an empty tree, returns the immutable empty list without an exception.
        if (count <= 0 || size == 0) {
            nearest = Collections.emptyList();
        } else {
            if (key.length != this.dimensions) {
                throw new KdTreeException("invalid parameter");
            }
            BoundedPriorityQueue<KdNode<T>> nearestQueue =
                    new BoundedPriorityQueue<KdNode<T>>(count);
            // The search starts from an unbounded box and a bound of Double.MAX_VALUE, so nothing
            // is pruned until the queue fills.
            HyperRect hyperRect = HyperRect.unbounded(key.length);
            Point keyPoint = new Point(key);
            //search target
            this.search(this.root, keyPoint, hyperRect, Double.MAX_VALUE, 0, nearestQueue);
            int resultSize = nearestQueue.size();
            ArrayList<T> resultArrayList = new ArrayList<T>();
            // poll returns the largest distance first, so the list runs from farthest to nearest:
            // items at squared distances 9, 4 and 1 come out in that order. The list holds at most
            // count items.
            for (int i = 0; i < resultSize; i++) {
                resultArrayList.add(nearestQueue.poll().getValue());
            }
            nearest = resultArrayList;
        }
        return nearest;
    }


    public int getSize() {
        return size;
    }

    // 递归算法用于执行 k 最近邻搜索
    private void search(KdNode<T> node, Point key, HyperRect hyperRect, double max_dist_sqd,
                        int depth, BoundedPriorityQueue<KdNode<T>> nearestQueue) {
        if (node == null) {
            // canNOT search nullnode;
        } else {
            // 获取当前节点的划分
            int sdim = depth % this.dimensions;
            //获取当前节点上的点
            Point pivot = node.getPoint();

            //根据欧几里德距离公式获取pivot和key之间的距离
            double pivot_to_target = Point.squaredDistance(pivot, key);

            // 现在我们检查是否需要递归到枢轴点的任一侧。
            // 如果 key[sdim] < pivot[sdim]，先查找左侧（较低）子树，否则先查找右侧（较高）子树。
            HyperRect nearerHyperRect;
            HyperRect furtherHyperRect;
            KdNode<T> nearerNode;
            KdNode<T> furtherNode;
            // Ties go right: a key equal to the pivot on this axis searches the right subtree
            // first.
            boolean leftFirst = key.coords[sdim] < pivot.coords[sdim];
            // leftFirst为true，说明距离最近的左侧区域最优先查找
            if (leftFirst) {
                nearerNode = node.getLeft();
                furtherNode = node.getRight();

                // One side reuses the incoming box and the other gets a copy. The copy is made
                // before either box is narrowed and before the nearer recursion, which narrows the
                // reused box further in place.
                nearerHyperRect = hyperRect;
                furtherHyperRect = hyperRect.copy();

                nearerHyperRect.max.coords[sdim] = pivot.coords[sdim];
                furtherHyperRect.min.coords[sdim] = pivot.coords[sdim];
            } else {
                nearerNode = node.getRight();
                furtherNode = node.getLeft();

                nearerHyperRect = hyperRect.copy();
                furtherHyperRect = hyperRect;

                nearerHyperRect.min.coords[sdim] = pivot.coords[sdim];
                furtherHyperRect.max.coords[sdim] = pivot.coords[sdim];
            }

            // 首先调用 nearer 方子树
            this.search(nearerNode, key, nearerHyperRect, max_dist_sqd, depth + 1, nearestQueue);
            // 队列满时以堆顶（当前最远）的距离作为上界
            double current_dist;
            // Once the queue is full, the head's distance is the worst squared distance kept,
            // which a candidate must beat. Before that, any finite distance qualifies.
            if (nearestQueue.isFull()) {
                current_dist = nearestQueue.peek().getDistance();
            } else {
                current_dist = Double.MAX_VALUE;
            }
            double max_dist_sqd1 = Math.min(max_dist_sqd, current_dist);

            // 远侧超矩形中离 key 最近的点
            Point closest = furtherHyperRect.clamp(key);

            //远侧超矩形可能含有更近的点时，进入远方子树查找
            if (Point.squaredDistance(closest, key) < max_dist_sqd1) {
                // The pivot lies in the further box, on its boundary along sdim, so it is never
                // nearer than the clamped point and is tested only when that box passes the bound.
                // Because the test is strict, a pivot that ties the current worst distance in a
                // full queue is not added.
                if (pivot_to_target < current_dist) {
                    if (!node.isVisited()) {
                        // The distance is stored on the shared tree node, so each query overwrites
                        // the value left by the previous one.
                        node.setDistance(pivot_to_target);
                        nearestQueue.insertBounded(node);
                    }

                    if (nearestQueue.isFull()) {
                        current_dist = nearestQueue.peek().getDistance();
                    } else {
                        current_dist = Double.MAX_VALUE;
                    }
                    max_dist_sqd1 = current_dist;
                }
                this.search(furtherNode, key, furtherHyperRect, max_dist_sqd1, depth + 1,
                        nearestQueue);
            }
        }
    }

    private class AxisComparator implements Comparator {
        private int axis = 0;

        @Override
        public int compare(Object arg0, Object arg1) {
            // This is a raw Comparator, so the casts assume the list holds map entries with
            // double[] keys, as buildTree supplies.
            return this.compareEntries((Map.Entry<double[], T>) arg0, (Map.Entry<double[], T>) arg1);
        }

        public void setAxis(int axis) {
            this.axis = axis;
        }

        public int compareEntries(Map.Entry<double[], T> entry1, Map.Entry<double[], T> entry2) {
            // Example on axis 1: keys (5,2) and (1,7) compare as 2 against 7, so (5,2) sorts
            // first.
            return Double.compare(entry1.getKey()[this.axis], entry2.getKey()[this.axis]);
        }
    }
}
