/*
 * Stand-in for MaterialIntroView's co.mobiwise.materialintro.shape.FocusGravity: where on the
 * target the focus point sits.
 */
package co.mobiwise.materialintro.shape;

public enum FocusGravity {
    LEFT, CENTER, RIGHT
}
