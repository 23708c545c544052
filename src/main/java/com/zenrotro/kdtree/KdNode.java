/*
 * Tree node that pairs a stored point with its value and two children. Because it extends
 * DistanceItem, KdTree's search can record the node's squared distance to the query on the node
 * itself and rank it in a BoundedPriorityQueue.
 */
package com.zenrotro.kdtree;

public class KdNode<T> extends DistanceItem {
    private Point point;
    private T value;
    private KdNode<T> left;
    private KdNode<T> right;
    private boolean visited;

    KdNode(Point point, T value) {
        this.point = point;
        this.value = value;
        left = null;
        right = null;
        visited = false;
    }

    public Point getPoint() {
        return point;
    }

    public void setLeft(KdNode<T> left) {
        this.left = left;
    }

    public void setRight(KdNode<T> right) {
        this.right = right;
    }

    public T getValue() {
        return value;
    }

    public KdNode<T> getLeft() {
        return left;
    }

    public KdNode<T> getRight() {
        return right;
    }

    public boolean isVisited() {
        return visited;
    }
}
