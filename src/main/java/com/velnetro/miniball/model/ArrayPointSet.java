package com.velnetro.miniball.model;

/**
 * A point set kept in an array, backed by com.dreizak.miniball's.
 */
public class ArrayPointSet implements PointSet {
    private final com.dreizak.miniball.model.ArrayPointSet points;

    public ArrayPointSet(int dimension, int size) {
        points = new com.dreizak.miniball.model.ArrayPointSet(dimension, size);
    }

    public int dimension() {
        return points.dimension();
    }

    public int size() {
        return points.size();
    }

    public double coord(int point, int axis) {
        return points.coord(point, axis);
    }

    public void set(int point, int axis, double value) {
        points.set(point, axis, value);
    }
}
