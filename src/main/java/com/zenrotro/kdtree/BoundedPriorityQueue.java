/*
 * Keeps at most a fixed number of items, the ones with the smallest distances. DistanceItem's
 * reversed compareTo puts the largest distance at the head, so peek gives the worst item kept and
 * poll evicts it. KdTree's search adds nodes through insertBounded and reads the head as its
 * pruning bound.
 */
package com.zenrotro.kdtree;

import java.util.PriorityQueue;

/**
 * 有界优先级队列
 * 根据自然排序规则对队列项目进行排序。
 */
class BoundedPriorityQueue<T extends DistanceItem>
        extends PriorityQueue<T> {

    private int capacity = 0;

    @Override
    public boolean offer(T element) {
        // Sending offer through the bound means no insert can grow the queue past its capacity.
        return insertBounded(element);
    }

    /**
     * Constructor
     *
     * @param maxSize 队列的最大容量
     */
    public BoundedPriorityQueue(final int maxSize) {
        super(maxSize);

        if (maxSize <= 0) {
            throw new IllegalArgumentException();
        }

        capacity = maxSize;
    }

    /**
     * 仅当队列未满或元素距离不大于队列中最大距离时，才将给定元素插入到队列中。
     * 任何不满足上述准则的元素都会被丢弃。如果元素插入到满的
     * 队列，然后删除距离最大的元素。
     *
     * @param element 要插入的元素
     */
    public boolean insertBounded(final T element) {
        boolean changed = false;

        // 仅当未达到最大容量，或当前元素的距离不大于队首（最大）距离时，才将元素添加到队列中
        if (isFull()) {
            // Example with capacity 2 holding 5 and 3: inserting 4 adds it, and then poll drops 5.
            // Inserting 6 is rejected and returns false.
            if (element.getDistance() > peek().getDistance()) {
                changed = false;
            } else {
                changed = super.offer(element);
                if (changed) {
                    poll();
                }
            }
        } else {
            changed = super.offer(element);
        }

        return changed;
    }

    /**
     * 如果队列达到其最大容量，则返回true;否则返回false
     */
    public boolean isFull() {
        // The constructor requires a capacity of at least 1, so a full queue is never empty and
        // peek on it returns an item.
        return size() >= capacity;
    }
}
