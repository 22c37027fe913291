// Stand-in for Minecraft's Transformation: only what this project calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation == null ? new Vector3f() : translation;
        this.leftRotation = leftRotation == null ? new Quaternionf() : leftRotation;
        this.scale = scale == null ? new Vector3f(1) : scale;
        this.rightRotation = rightRotation == null ? new Quaternionf() : rightRotation;
    }

    @Override public String toString() {
        return "Transformation[translation=" + translation + ", left=" + leftRotation + ", scale=" + scale + ", right=" + rightRotation + "]";
    }
}
