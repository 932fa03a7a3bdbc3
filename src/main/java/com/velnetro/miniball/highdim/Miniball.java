package com.velnetro.miniball.highdim;

import com.velnetro.miniball.model.PointSet;

/**
 * The smallest enclosing ball of a point set, computed by com.dreizak.miniball.
 */
public class Miniball {
    private final com.dreizak.miniball.highdim.Miniball ball;

    public Miniball(final PointSet points) {
        ball = new com.dreizak.miniball.highdim.Miniball(new com.dreizak.miniball.model.PointSet() {
            public int size() {
                return points.size();
            }

            public int dimension() {
                return points.dimension();
            }

            public double coord(int point, int axis) {
                return points.coord(point, axis);
            }
        });
    }

    public double[] center() {
        return ball.center();
    }

    public double radius() {
        return ball.radius();
    }
}
