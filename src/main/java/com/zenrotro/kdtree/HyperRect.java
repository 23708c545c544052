/*
 * Axis-aligned box whose bounds narrow as KdTree's search descends. clamp gives the point of the
 * box closest to a query, which the search uses to decide whether a subtree can hold a nearer
 * point.
 */
package com.zenrotro.kdtree;

// HyperRect 存储定义 k 维超矩形的两个点。
class HyperRect {
    Point min;
    Point max;

    HyperRect(final Point min, final Point max) {
        // Both corners are copied, so the box owns its points and narrowing it never changes the
        // caller's points.
        this.min = min.copy();
        this.max = max.copy();
    }

    public HyperRect copy() {
        return new HyperRect(this.min, this.max);
    }

    // 返回钳位到此超矩形的点。每个坐标被限制在该维度的 [min, max] 范围内。
    Point clamp(final Point p) {
        final Point np = new Point(p.coords.length);
        for (int i = 0; i < p.coords.length; ++i) {
            // Example: min (0,0), max (10,10) and p (-3,15) give (0,10). The corners need at least
            // as many coordinates as p.
            if (p.coords[i] <= this.min.coords[i]) {
                np.coords[i] = this.min.coords[i];
            } else if (p.coords[i] >= this.max.coords[i]) {
                np.coords[i] = this.max.coords[i];
            } else {
                np.coords[i] = p.coords[i];
            }
        }
        return np;
    }

    static HyperRect unbounded(final int k) {
        final Point min = new Point(k);
        final Point max = new Point(k);
        for (int i = 0; i < k; ++i) {
            min.coords[i] = Double.NEGATIVE_INFINITY;
            max.coords[i] = Double.POSITIVE_INFINITY;
        }
        return new HyperRect(min, max);
    }
}
