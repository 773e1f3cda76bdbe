/*
 * A layout helper whose edge follows the extreme edge of the widgets it references: the smallest
 * left or top, or the largest right or bottom, chosen by barrierType. It works in two ways.
 * analyze gathers the referenced widgets' edge anchors into referencedWidgets and registers the
 * barrier's edge as their dependent, and resolve later picks the extreme offset directly once all
 * of them are resolved. addToSolver instead states the same rule as barrier constraints and
 * equalities in a LinearSystem. reset clears the gathered anchors.
 */
package app.layout;

import java.util.ArrayList;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.SolverVariable;

/**
 * Helper that places a barrier on one side of a set of widgets.
 * Barrier types: 0 and 1 are horizontal (left, right), 2 and 3 are vertical (top, bottom).
 */

public class Barrier extends HelperWidget {
    /**
     * Values outside 0 to 3 make resolve and analyze return at once, and make addToSolver stop
     * after creating the four edge variables.
     */
    private int barrierType = 0;
    /**
     * Filled only by analyze and read only by resolve; it holds each widget's edge anchor on the
     * barrier's side, not the widgets themselves.
     */
    private ArrayList<Anchor> referencedWidgets = new ArrayList<>(4);
    /**
     * When false, widgets whose allowedInBarrier returns false are skipped in both analyze and
     * addToSolver.
     */
    private boolean allowsGoneWidgets = true;

    public Barrier() {
    }


    public void setAllowsGoneWidgets(boolean allowsGoneWidgets) {
        this.allowsGoneWidgets = allowsGoneWidgets;
    }

    public void setBarrierType(int barrierType) {
        this.barrierType = barrierType;
    }

    @Override
    public void reset() {
        super.reset();
        referencedWidgets.clear();
    }


    @Override
    public void resolve() {
        Anchor anchor;
        Anchor target = null;
        // The minimum search for left or top starts at Float.MAX_VALUE; the maximum search for
        // right or bottom starts at 0, so only a positive offset replaces it, and otherwise the
        // target stays null with offset 0.
        float value = 0;
        switch (barrierType) {
            case 0: {
                anchor = left.getNode();
                value = Float.MAX_VALUE;
                break;
            }
            case 1: {
                anchor = right.getNode();
                value = 0;
                break;
            }
            case 2: {
                anchor = top.getNode();
                value = Float.MAX_VALUE;
                break;
            }
            case 3: {
                anchor = bottom.getNode();
                value = 0;
                break;
            }
            default:
                return;
        }
        // Walk through the anchors to extract the extreme point based on the
        // barrier type.
        int size = referencedWidgets.size();
        for (int i = 0; i < size; i++) {
            Anchor candidateAnchor = referencedWidgets.get(i);
            // every referenced anchor must already be resolved (state 1)
            if (candidateAnchor.state != 1) {
                return;
            }
            if (barrierType == 0 || barrierType == 2) {
                // The comparison is strict, so on a tie the earlier anchor keeps its target; for
                // example, left offsets 40, 12, 12 give 12 and the second anchor's target.
                if (candidateAnchor.offset < value) {
                    value = candidateAnchor.offset;
                    target = candidateAnchor.target;
                }
            } else {
                if (candidateAnchor.offset > value) {
                    value = candidateAnchor.offset;
                    target = candidateAnchor.target;
                }
            }
        }

        LinearSystem.onBarrierResolved();
        // The barrier's own edge takes the winning target and offset and is marked resolved.
        anchor.target = target;
        anchor.offset = value;
        anchor.markResolved();
        // The opposite edge resolves to the same target and offset, so the barrier has no extent
        // in its direction; a left barrier at 12 puts its right edge at 12 too.
        switch (barrierType) {
            case 0: {
                right.getNode().resolve(target, value);
                break;
            }
            case 1: {
                left.getNode().resolve(target, value);
                break;
            }
            case 2: {
                bottom.getNode().resolve(target, value);
                break;
            }
            case 3: {
                top.getNode().resolve(target, value);
                break;
            }
        }
    }

    @Override
    public boolean allowedInBarrier() {
        return true;
    }

    @Override
    public void addToSolver(LinearSystem system) {
        // Register the barrier's anchors with the solver
        anchors[0] = left;
        anchors[2] = top;
        anchors[1] = right;
        anchors[3] = bottom;
        for (int i = 0; i < anchors.length; i++) {
            anchors[i].variable = system.createVariable(anchors[i]);
        }
        if (barrierType < 0 || barrierType >= 4) {
            return;
        }
        final AnchorPoint opposite = anchors[barrierType];
        boolean needsResolution = false;
        // Scan through all the widgets in the barrier
        // if one can resize, then the barrier should resolve its size

        // First look for a resizable dimension
        for (int j = 0; j < widgetsCount; j++) {
            Widget widget = widgets[j];
            if (!allowsGoneWidgets && !widget.allowedInBarrier()) {
                continue;
            }
            if ((barrierType == 0 || barrierType == 1)
                    && widget.getHorizontalBehaviour() == Widget.SizeBehaviour.MATCH_CONSTRAINT) {
                needsResolution = true;
                break;
            }
            if ((barrierType == 2 || barrierType == 3)
                    && widget.getVerticalBehaviour() == Widget.SizeBehaviour.MATCH_CONSTRAINT) {
                needsResolution = true;
                break;
            }
        }

        // If the parent dimension is based on wrap_content we keep constant.
        if (barrierType == 0 || barrierType == 1) {
            if (getParent().getHorizontalBehaviour() == Widget.SizeBehaviour.WRAP_CONTENT) {
                needsResolution = false;
            }
        } else {
            if (getParent().getVerticalBehaviour() == Widget.SizeBehaviour.WRAP_CONTENT) {
                needsResolution = false;
            }
        }
        for (int j = 0; j < widgetsCount; j++) {
            Widget widget = widgets[j];
            if (!allowsGoneWidgets && !widget.allowedInBarrier()) {
                continue;
            }
            // Each included widget's edge on the barrier's side gets a solver variable, linked to
            // the barrier edge with addLowerBarrier for left or top and addGreaterBarrier for
            // right or bottom.
            SolverVariable solverVariable = system.createVariable(widget.anchors[barrierType]);
            widget.anchors[barrierType].variable = solverVariable;
            if (barrierType == 0 || barrierType == 2) {
                system.addLowerBarrier(opposite.variable, solverVariable, needsResolution);
            } else {
                system.addGreaterBarrier(opposite.variable, solverVariable, needsResolution);
            }
        }
        // Lastly we make sure the barrier resolve the dimension (if needed)
        if (barrierType == 0) {
            // Ties the barrier's two edges together with margin 0; when no resolution is needed, a
            // second equality with a different strength argument also ties the barrier's edge to
            // the parent's far side.
            system.addEquality(right.variable, left.variable, 0, 6);
            if (!needsResolution) {
                system.addEquality(left.variable, parent.right.variable, 0, 5);
            }
        } else if (barrierType == 1) {
            system.addEquality(left.variable, right.variable, 0, 6);
            if (!needsResolution) {
                system.addEquality(left.variable, parent.left.variable, 0, 5);
            }
        } else if (barrierType == 2) {
            system.addEquality(bottom.variable, top.variable, 0, 6);
            if (!needsResolution) {
                system.addEquality(top.variable, parent.bottom.variable, 0, 5);
            }
        } else if (barrierType == 3) {
            system.addEquality(top.variable, bottom.variable, 0, 6);
            if (!needsResolution) {
                system.addEquality(top.variable, parent.top.variable, 0, 5);
            }
        }
    }


    @Override
    public void analyze(int orientation) {
        // Needs a parent that is a WidgetContainer and whose optimizeFor(2) holds; otherwise the
        // anchors are left for addToSolver.
        if (parent == null) {
            return;
        }
        if (!((WidgetContainer) parent).optimizeFor(2)) {
            return;
        }
        Anchor anchor;
        switch (barrierType) {
            case 0: {
                anchor = left.getNode();
                break;
            }
            case 1: {
                anchor = right.getNode();
                break;
            }
            case 2: {
                anchor = top.getNode();
                break;
            }
            case 3: {
                anchor = bottom.getNode();
                break;
            }
            default: {
                return;
            }
        }
        anchor.setType(5);
        // The cross-axis edges are resolved to no target at offset 0, since only the barrier's own
        // axis depends on the widgets.
        if (barrierType == 1 || barrierType == 0) {
            top.getNode().resolve(null, 0);
            bottom.getNode().resolve(null, 0);
        } else {
            left.getNode().resolve(null, 0);
            right.getNode().resolve(null, 0);
        }
        // Rebuilt from scratch on every call, so repeated analysis does not duplicate anchors or
        // keep those of removed widgets.
        referencedWidgets.clear();
        for (int i = 0; i < widgetsCount; i++) {
            Widget widget = widgets[i];
            if (!allowsGoneWidgets && !widget.allowedInBarrier()) {
                continue;
            }
            Anchor widgetAnchor;
            switch (barrierType) {
                case 0: {
                    widgetAnchor = widget.left.getNode();
                    break;
                }
                case 1: {
                    widgetAnchor = widget.right.getNode();
                    break;
                }
                case 2: {
                    widgetAnchor = widget.top.getNode();
                    break;
                }
                case 3: {
                    widgetAnchor = widget.bottom.getNode();
                    break;
                }
                default:
                    widgetAnchor = null;
                    break;
            }
            if (widgetAnchor != null) {
                referencedWidgets.add(widgetAnchor);
                // Registers the barrier edge as a dependent of each widget edge, linking the two
                // for resolution.
                widgetAnchor.addDependent(anchor);
            }
        }
    }
}
