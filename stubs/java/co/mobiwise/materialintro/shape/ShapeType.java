/*
 * Stand-in for MaterialIntroView's co.mobiwise.materialintro.shape.ShapeType: the built-in focus
 * shapes.
 */
package co.mobiwise.materialintro.shape;

public enum ShapeType {
    CIRCLE, RECTANGLE
}
