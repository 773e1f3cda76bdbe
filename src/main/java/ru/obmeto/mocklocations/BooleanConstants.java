/*
 * Two shared boxed Boolean constants, both false; falseAlias refers to the same object as
 * falseValue.
 */
package ru.obmeto.mocklocations;

public final class BooleanConstants {
    public static final Boolean falseValue = false;
    public static final Boolean falseAlias = falseValue;
}
