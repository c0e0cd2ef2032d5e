/*
 * Stand-in for MaterialIntroView's co.mobiwise.materialintro.shape.Focus: a round focus spans the
 * target's longer side (ALL) or its shorter side (MINIMUM).
 */
package co.mobiwise.materialintro.shape;

public enum Focus {
    ALL, MINIMUM
}
