/*
 * Holds two fixed Russian text labels, one public, one private.
 */
package app.main;

public class VisibilityLabels {
    public String visibleText = "Видно всем";
    private String hiddenText = "Не видно всем";
}
