package com.velnetro.miniball.model;

/**
 * A set of points in n-dimensional space
 */
public interface PointSet {
    /**
     * The dimension of the point set
     */
    public abstract int dimension();

    /**
     * The number of points in the point set
     */
    public abstract int size();

    /**
     * Coordinate of the given point along the given axis.
     */
    public abstract double coord(int point, int axis);
}
