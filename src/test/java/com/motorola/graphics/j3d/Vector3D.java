package com.motorola.graphics.j3d;

/** Test data: a class by this name is how the suite tells a Motorola phone (PlainCanvasTest). */
public class Vector3D {
}
